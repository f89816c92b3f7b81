package com.selvono.goosechase.listeners;

/**
 * Only success is reported, passing the id plus whether it was marked displayed and marked read.
 */
public interface MarkAsReadMemberNotificationListener {

    void memberNotificationMarkAsReadSuccess(String memberNotificationId, boolean markedAsDisplayed, boolean markedAsRead);
}
