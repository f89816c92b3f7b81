/*
 * Reports the outcome of a mission detail fetch and requests a fetch by mission resource URI.
 */
package com.selvono.goosechase.listeners;

public interface FetchMissionListener {

    void fetchMissionDetailSuccess();
    void fetchMissionDetailFailure();
    void fetchMissionDetail(String missionResourceUri);
}
