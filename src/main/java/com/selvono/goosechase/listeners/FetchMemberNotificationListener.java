package com.selvono.goosechase.listeners;

/**
 * Success passes the notification id along with its read and displayed flags.
 */
public interface FetchMemberNotificationListener {

    void fetchMemberNotificationSuccessAndMarkedAsDisplayed(String memberNotificationId, boolean markAsRead, boolean markAsDisplayed);
    void fetchMemberNotificationFailure();
}
