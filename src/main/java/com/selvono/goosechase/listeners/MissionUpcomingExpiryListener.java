/*
 * Reports success or failure of an upcoming mission expiry operation.
 */
package com.selvono.goosechase.listeners;

public interface MissionUpcomingExpiryListener {

    void missionUpcomingExpirySuccess();
    void missionUpcomingExpiryFailure();
}
