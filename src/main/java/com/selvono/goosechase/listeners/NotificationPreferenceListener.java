/*
 * Delivers notification preference settings as a JSONObject, or signals failure.
 */
package com.selvono.goosechase.listeners;

import org.json.JSONObject;

public interface NotificationPreferenceListener {
    void notificationPreferenceSuccess(JSONObject settings);
    void notificationPreferenceFailure();
}
