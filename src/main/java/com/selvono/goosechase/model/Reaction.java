/*
 * Stores a user's reaction to a submission in Realm. parse reuses the row with the same server id
 * or creates one with a random client key. loadData then copies the JSON fields and links the
 * submission and user by resource URI, creating stubs for ones not stored yet, before saving the
 * object.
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

public class Reaction extends RealmObject {

    @PrimaryKey
    @Required
    private String clientId;

    @Index
    private String id; // Server ID

    private String resourceUri;

    private int reactionType;

    private Submission submission;
    private User user;

    public Date lastUpdated;

    private boolean deleted;

    public Reaction() {
    }

    /**
     * A null realm falls back to the default instance; the returned row is new or reused and is
     * then refreshed by loadData.
     */
    public static Reaction parse(JSONObject object, Realm realm) {

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String id = object.optString("id");
        Reaction reaction = null;

        if (id != null) {
            reaction = realm.where(Reaction.class).equalTo("id", id).findFirst();
        }
        if (reaction == null) {
            reaction = realm.createObject(Reaction.class, UUID.randomUUID().toString());
            reaction.init();
        }
        reaction.loadData(object, realm);

        return reaction;
    }

    public void init() {
        setDeleted(false);
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public int getReactionType() {
        return reactionType;
    }

    public void setReactionType(int reactionType) {
        this.reactionType = reactionType;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * id, reaction_type, deleted, submission and user are required: a missing one logs a
     * JSONException, leaves earlier assignments in place and skips the save. resource_uri is
     * optional and becomes an empty string when absent.
     */
    public void loadData(JSONObject obj, Realm realm) {

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            id = obj.getString("id");
            resourceUri = obj.optString("resource_uri");
            lastUpdated = DateUtil.getDate(obj.optString("last_updated"));
            setReactionType(obj.getInt("reaction_type"));
            setDeleted(obj.getBoolean("deleted"));

            // Submission
            final String submissionResourceUri = Util.safeParseString(obj.getString("submission"));

            // An empty URI after safeParseString leaves the current submission link as it was
            // rather than clearing it; an unknown URI gets a stub row.
            if (submissionResourceUri.length() > 0) {
                setSubmission(realm.where(Submission.class).equalTo("resourceUri", submissionResourceUri).findFirst());
                if (getSubmission() == null) {
                    setSubmission(Submission.generateFromResourceUri(submissionResourceUri, realm));
                }
            }

            // User
            final String userResourceUri = Util.safeParseString(obj.getString("user"));

            // Same rule for the user: an empty URI keeps the existing link, and an unknown one
            // gets a stub row.
            if (userResourceUri.length() > 0) {
                setUser(realm.where(User.class).equalTo("resourceUri", userResourceUri).findFirst());
                if (getUser() == null) {
                    setUser(User.generateFromResourceUri(userResourceUri, realm));
                }
            }

            // Save to Realm
            realm.copyToRealmOrUpdate(this);
        } catch (JSONException e) {
            Util.logCaughtException(e);
        }
    }
}
