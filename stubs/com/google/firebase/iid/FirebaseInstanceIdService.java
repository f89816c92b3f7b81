/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid; the served
 * versions lack this class and need a FirebaseApp), the service the system tells when the
 * device's push token changes. The push service is absent here, so a run tells it as the system
 * would: it starts the service with an intent whose action is ACTION_TOKEN_REFRESH, and
 * onTokenRefresh runs on the thread that starts it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
