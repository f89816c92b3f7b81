/*
 * Keeps one Realm record per received remote notification, keyed by its member notification id.
 * parse looks up an existing record by that id or creates one with a random client key. loadData
 * then copies the ids and type from the remote notification and writes the object back through
 * copyToRealmOrUpdate.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.notifications.RemoteNotification;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.UUID;

public class LocalNotification extends RealmObject {
    @PrimaryKey @Required private String clientId;
    /**
     * Indexed because parse matches on it to find the existing record.
     */
    @Index public String memberNotificationId;
    @Index public String memberId;
    public String gameId;
    public int type;
    /**
     * Set to false only when a record is first created. loadData leaves it untouched, so a
     * notification that arrives again keeps its closed state.
     */
    public boolean closed;

    public void init() {
        this.closed = false;
    }

    /**
     * A null Realm falls back to the default instance. createObject and the later write both need
     * an open write transaction on it.
     */
    public static LocalNotification parse(RemoteNotification remoteNotification, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String memberNotificationId = remoteNotification.getMemberNotificationId();
        LocalNotification notification = realm.where(LocalNotification.class).equalTo("memberNotificationId", memberNotificationId).findFirst();
        if (notification == null) {
            notification = realm.createObject(LocalNotification.class, UUID.randomUUID().toString());
            notification.init();
        }
        notification.loadData(remoteNotification, realm);

        return notification;
    }

    public String getMemberNotificationId() {
        return memberNotificationId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getGameId() {
        return gameId;
    }

    public void loadData(RemoteNotification remoteNotification, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        
        this.memberNotificationId = remoteNotification.getMemberNotificationId();
        this.memberId = remoteNotification.getMemberId();
        this.gameId = remoteNotification.getGameId();
        this.type = remoteNotification.getNotificationType();
        realm.copyToRealmOrUpdate(this);
    }
}
