/*
 * Gives no-op defaults for the mission-fetch callbacks, so subclasses override only those they
 * need.
 */
package com.selvono.goosechase.fragments;

import com.selvono.goosechase.listeners.FetchMissionListener;

public class FetchMissionFragment extends AutoRefreshFragment implements FetchMissionListener {

    @Override
    public void fetchMissionDetail(String missionId) { }

    @Override
    public void fetchMissionDetailSuccess() { }

    @Override
    public void fetchMissionDetailFailure() { }
}
