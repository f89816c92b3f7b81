/*
 * Callback contract reporting success or failure of fetching notification missions.
 */
package com.selvono.goosechase.listeners;

public interface FetchNotificationMissionsListener {

    void fetchNotificationMissionsSuccess();
    void fetchNotificationMissionsFailure();
}
