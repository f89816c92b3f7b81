/*
 * Stores, as a Realm object, the link between one team member and one notification, along with
 * that member's displayed, read and deleted flags, and builds it from server JSON. parse looks up
 * an existing row by server id or creates one keyed by a fresh UUID. loadData then fills its
 * fields, parses the nested notification and member, and writes it back with copyToRealmOrUpdate,
 * so both must run inside a write transaction on the given Realm. markAsDisplayed and markAsRead
 * set flags in their own transaction, report the change through AppDataController and clear the
 * matching local notification.
 */
package com.selvono.goosechase.model;

import android.util.Log;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the association between a team member (recipient) and a notification
 */
public class MemberNotification extends RealmObject implements Comparable<MemberNotification> {
    /**
     * Local primary key, set to a random UUID when parse creates the row, and kept separate from
     * the server id.
     */
    @PrimaryKey @Required private String clientId;

    /**
     * Server id; indexed because parse looks rows up by it before deciding whether to create one.
     */
    @Index private String id;
    private String resourceUri;
    public Date lastUpdated;

    private Notification notification;
    private TeamMember member;
    private boolean displayed;
    private boolean read;
    private boolean deleted;

    /**
     * Passing null for realm uses the default instance; JSON whose id matches a stored row updates
     * that row instead of creating a duplicate.
     */
    public static MemberNotification parse(JSONObject jsonObject, Realm realm) {
        if(realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String notificationId = jsonObject.optString("id");
        MemberNotification memberNotification = null;
        if(notificationId != null) {
            memberNotification = realm.where(MemberNotification.class)
                    .equalTo("id", notificationId)
                    .findFirst();
        }

        if(memberNotification == null) {
            // createObject needs an open write transaction on realm; new rows start with all three
            // flags false through init.
            memberNotification = realm.createObject(MemberNotification.class, UUID.randomUUID().toString());
            memberNotification.init();
        }

        memberNotification.loadData(jsonObject, realm);

        return memberNotification;
    }

    public void init() {
        setDisplayed(false);
        setRead(false);
        deleted = false;
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public Notification getNotification() {
        return notification;
    }

    public TeamMember getMember() {
        return member;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * A missing required key makes a get call throw JSONException, which is only logged; fields
     * assigned before that key stay assigned and the copyToRealmOrUpdate write is skipped.
     */
    public void loadData(JSONObject notificationJson, Realm realm) {
        if(realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            this.id = notificationJson.getString("id");
            this.resourceUri = notificationJson.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(notificationJson.optString("last_updated"));

            JSONObject notificationData = notificationJson.getJSONObject("notification");
            this.notification = Notification.parse(notificationData, realm);

            JSONObject memberData = notificationJson.getJSONObject("member");
            this.member = TeamMember.parse(memberData, realm);

            // Local flags only move from false to true here: if read is already true locally and
            // the server still sends read false, read stays true.
            setDisplayed(isDisplayed() || notificationJson.getBoolean("displayed"));
            setRead(isRead() || notificationJson.getBoolean("read"));
            // The deleted state always follows the server
            this.deleted = notificationJson.getBoolean("deleted");

            realm.copyToRealmOrUpdate(this);
        } catch(JSONException jsonException) {
            Util.logCaughtException(jsonException);
        }
    }

    @Override
    public int compareTo(MemberNotification another) {
        // Orders by the linked notification's timestamp, earliest first.
        return getNotification().getTimestamp().compareTo(another.getNotification().getTimestamp());
    }

    /**
     * Only the first call writes and reports to the server, but every call clears the local
     * notification with this id.
     */
    public void markAsDisplayed(GooseChaseApplication app, Realm realm) {
        if (!isDisplayed()) {
            realm.beginTransaction();
            setDisplayed(true);

            final ArrayList<String> notificationIds = new ArrayList<>();
            notificationIds.add(getId());
            AppDataController.getInstance(app).markNotificationsAsDisplayed(notificationIds);
            realm.commitTransaction();
        }

        Log.i("MemberNotification", "Clear Location Notification");
        NotificationController.getInstance().clearLocalNotification(getId());
    }

    public void markAsRead(GooseChaseApplication app, Realm realm) {
        if (!isRead()) {
            realm.beginTransaction();
            // Reading implies having seen it, so displayed is set along with read.
            setDisplayed(true);
            setRead(true);

            AppDataController.getInstance(app).markNotificationAsRead(this);
            realm.commitTransaction();
        }

        Log.i("MemberNotification", "Clear Location Notification");
        NotificationController.getInstance().clearLocalNotification(getId());
    }

    /**
     * Query all non-deleted {@link MemberNotification}s for the given {@link TeamMember}
     * whose notification type is one of 2, 3, 5, 4, 7, 8 or 9.
     */
    public static RealmQuery<MemberNotification> getNotificationsForTeamMember(Realm realm, String memberId) {
        // Both this link row and its notification must be undeleted; the type checks are grouped
        // so their ORs combine by AND with the member and deleted conditions. The query is
        // returned unrun so callers can sort or fetch it.
        return realm.where(MemberNotification.class)
                .equalTo("deleted", false)
                .equalTo("notification.deleted", false)
                .equalTo("member.id", memberId)
                .beginGroup()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_MISSION_REWARDED)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_MISSION_PENALIZED)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_MESSAGE)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_SUBMISSION_REJECTED)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_RELEASED_MISSIONS)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_EXPIRED_MISSIONS)
                .or()
                .equalTo("notification.type", Notification.NOTIFICATION_TYPE_REACTION_LIKE)
                .endGroup();
    }
}
