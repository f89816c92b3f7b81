/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which Maven Central does not serve; the push service is absent here. A message carries its data
 * map. A run builds one with RemoteMessage.Builder, or lets FirebaseMessagingService make one from
 * the extras of the intent that starts it, as the system delivers a push.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The data entries of a delivered push: every extra except the transport's own keys
     * ("from", "message_type", "collapse_key" and those starting with "google.").
     */
    @SuppressWarnings("deprecation")
    static RemoteMessage fromExtras(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        String from = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if ("from".equals(key)) {
                    from = value != null ? value.toString() : null;
                } else if (!key.startsWith("google.") && !"message_type".equals(key)
                        && !"collapse_key".equals(key) && value != null) {
                    data.put(key, value.toString());
                }
            }
        }
        return new RemoteMessage(from, data);
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
