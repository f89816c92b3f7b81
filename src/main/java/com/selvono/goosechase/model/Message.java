/*
 * Stores a message sent by a user to a team as a Realm object and builds it from server JSON.
 * parse finds the stored row with the same server id or creates one with a random UUID primary
 * key. loadData then fills the fields, links sender and recipient team, and saves with
 * copyToRealmOrUpdate, so calls need an open write transaction.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends RealmObject {
    @PrimaryKey @Required private String clientId;

    @Index private String id;
    private String resourceUri;

    public Date lastUpdated;
    private String body;
    private User sender;
    private Team recipient;
    private Date timestamp;
    private boolean deleted;

    /**
     * A null realm falls back to the default instance; matching on server id keeps a repeated
     * message from creating a second row.
     */
    public static Message parse(JSONObject jsonObject, Realm realm) {
        if(realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String messageId = jsonObject.optString("id");
        Message message = null;
        if(messageId != null) {
            message = realm.where(Message.class)
                    .equalTo("id", messageId)
                    .findFirst();
        }

        if(message == null) {
            message = realm.createObject(Message.class, UUID.randomUUID().toString());
            message.init();
        }

        message.loadData(jsonObject, realm);

        return message;
    }

    public void init() {
        deleted = false;
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getBody() {
        return body;
    }

    public Team getRecipient() {
        return recipient;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * sender and recipient keep their previous values when absent from the JSON, while id,
     * resource_uri, timestamp and deleted are required: a missing one throws JSONException, which
     * is logged, and the row is not written back.
     */
    public void loadData(JSONObject messageJson, Realm realm) {
        if(realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            this.id = messageJson.getString("id");
            this.resourceUri = messageJson.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(messageJson.optString("last_updated"));

            JSONObject userData = messageJson.optJSONObject("sender");
            if(userData != null) {
                this.sender = User.parse(userData, realm);
            }
            String recipientUri = Util.safeParseString(messageJson.optString("recipient"));
            // The recipient team is matched by resource URI; if no stored team has it, one is
            // generated from the URI alone.
            if(recipientUri != null && recipientUri.length() > 0) {
                this.recipient = realm.where(Team.class)
                        .equalTo("resourceUri", recipientUri)
                        .findFirst();
                if(this.recipient == null) {
                    this.recipient = Team.generateFromResourceUri(recipientUri, realm);
                }
            }
            // A missing body becomes an empty string, then surrounding whitespace is trimmed.
            this.body = messageJson.optString("body").trim();
            this.timestamp = DateUtil.getDate(messageJson.getString("timestamp"));
            this.deleted = messageJson.getBoolean("deleted");

            realm.copyToRealmOrUpdate(this);
        } catch(JSONException jsonException) {
            Util.logCaughtException(jsonException);
        }
    }
}
