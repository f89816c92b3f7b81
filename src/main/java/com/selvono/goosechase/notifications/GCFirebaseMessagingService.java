/*
 * Receives Firebase data messages and passes each one to the shared NotificationController, which
 * parses, stores and may display it; deleted-message notices are ignored.
 */
package com.selvono.goosechase.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GCFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ForegroundMessaging";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationController.getInstance().handleRemoteMessage(message);
    }

    @Override
    public void onDeletedMessages() {
    }
}
