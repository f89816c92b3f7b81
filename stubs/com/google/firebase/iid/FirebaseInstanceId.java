/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid; the served
 * version needs a FirebaseApp and a network). The push service is absent here, so the device's
 * token is made on this device: a random one, made once per install and kept in the app's
 * SharedPreferences, so it is the same after the app starts anew. The app's context is found
 * through the running application, so the app needs no set-up call.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * The device's token, or null while no application is running to keep it in.
     */
    public synchronized String getToken() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /**
     * The running application, as the framework's ActivityThread knows it.
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Application) application;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
