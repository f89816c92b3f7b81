package com.selvono.goosechase.listeners;

/**
 * Success passes the notification id along with whether it was marked displayed and marked read.
 */
public interface FetchMemberNotificationListener {

    void fetchMemberNotificationSuccessAndMarkedAsDisplayed(String memberNotificationId, boolean markedAsDisplayed, boolean markedAsRead);
    void fetchMemberNotificationFailure();
}
