package com.selvono.goosechase.listeners;

/**
 * Only success is reported, passing the id plus its read and displayed flags.
 */
public interface MarkAsReadMemberNotificationListener {

    void memberNotificationMarkAsReadSuccess(String memberNotificationId, boolean markAsRead, boolean markAsDisplayed);
}
