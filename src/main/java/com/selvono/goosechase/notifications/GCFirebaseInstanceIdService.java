/*
 * Relays Firebase token-refresh callbacks to the shared NotificationController, which sends the
 * new token when a user is logged in.
 */
package com.selvono.goosechase.notifications;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseService";

    @Override
    public void onTokenRefresh() {
        NotificationController.getInstance().persistDeviceTokenOnServer();
    }
}
