/*
 * Single success callback passing a notification id and its displayed flag.
 */
package com.selvono.goosechase.listeners;

public interface MarkAsDisplayedMemberNotificationListener {

    void memberNotificationMarkAsDisplayedSuccess(String memberNotificationId, boolean markedAsDisplayed);
}
