package com.selvono.goosechase.notifications;

import com.selvono.goosechase.util.Util;

import java.util.Map;

// Typed accessors over the data payload of a remote message.
public class RemoteNotification {
    /**
     * Notification id for the per-game summary, posted with the game id as tag.
     */
    public static final int TYPE_STACK = -1000;

    protected Map<String, String> data;

    /**
     * The map is kept, not copied; every accessor reads from it.
     */
    public RemoteNotification(Map<String,String> data) {
        this.data = data;
    }

    // These are for identification / display purposes
    public Integer getNotificationType() { return Integer.parseInt(data.get("type")); }
    public String getGameName() { return data.get("game_name"); }
    public String getTitle() { return data.get("title"); }
    public String getBody() { return data.get("body"); }
    public String getGameId() { return data.get("game_id"); }

    public String getMemberNotificationId() { return data.get("id"); }
    public String getMemberId() { return data.get("member_id"); }

    // Returns null when the payload has no count
    public Integer getUndisplayedNotificationsForGame() {
        String value = data.get("game_undisplayed_notifications");
        // A non-numeric count throws; an absent one gives null.
        return value != null ? Integer.valueOf(value) : null;
    }

    public boolean isNotificationEnabled() { return Util.safeParseBoolean(data.get("is_enabled")); }
}
