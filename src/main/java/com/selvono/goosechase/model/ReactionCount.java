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

/**
 * Realm-stored count of one reaction type on a submission. clientId is the local primary key and
 * id is the server ID.
 */
public class ReactionCount extends RealmObject {

    @PrimaryKey
    @Required
    private String clientId;

    @Index
    private String id; // Server ID

    private String resourceUri;

    private int count;

    private int reactionType;

    private Submission submission;

    public Date lastUpdated;

    public ReactionCount() {
    }

    /**
     * Lookup order is server id first, then the like count already linked from the submission with
     * the same URI, then a new row. The second step reuses, for a like payload, a stored like count
     * that lacks the server id rather than creating a second one for that submission.
     */
    public static ReactionCount parse(JSONObject object, Realm realm) {

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String id = object.optString("id");
        ReactionCount reactionCount = null;

        if (id != null) {
            reactionCount = realm.where(ReactionCount.class).equalTo("id", id).findFirst();
        }

        // If there was no existing entry with a matching server ID, try to match by server's submission URI (if present)
        if (reactionCount == null) {
            // optString gives "" when "submission" is absent, which skips this fallback. loadData
            // then requires the key and logs its absence.
            final String submissionResourceUri = Util.safeParseString(object.optString("submission"));

            if (submissionResourceUri.length() > 0) {
                Submission submission = realm.where(Submission.class).equalTo("resourceUri", submissionResourceUri).findFirst();
                ReactionCount likeCount = (submission != null) ? submission.getReactionLikeCount() : null;
                if (likeCount != null && likeCount.getId() == null && object.optInt("reaction_type") == 1) {
                    reactionCount = likeCount;
                }
            }
        }

        // Generate new if could not be found via Realm lookup
        if (reactionCount == null) {
            reactionCount = realm.createObject(ReactionCount.class, UUID.randomUUID().toString());
            reactionCount.init();
        }
        reactionCount.loadData(object, realm);

        return reactionCount;
    }

    /**
     * A new row keeps count 0 if loadData fails before reading "count".
     */
    public void init() {
        setCount(0);
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    /**
     * id, resource_uri, reaction_type, count and submission are all required. A missing key is
     * logged and the save is skipped.
     */
    public void loadData(JSONObject obj, Realm realm) {

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            id = obj.getString("id");
            resourceUri = obj.getString("resource_uri");
            lastUpdated = DateUtil.getDate(obj.optString("last_updated"));
            setReactionType(obj.getInt("reaction_type"));
            setCount(obj.getInt("count"));

            // Submission
            final String submissionResourceUri = Util.safeParseString(obj.getString("submission"));

            // An empty submission URI leaves the existing link untouched. An unknown URI gets a
            // row built from it.
            if (submissionResourceUri.length() > 0) {
                setSubmission(realm.where(Submission.class).equalTo("resourceUri", submissionResourceUri).findFirst());
                if (getSubmission() == null) {
                    setSubmission(Submission.generateFromResourceUri(submissionResourceUri, realm));
                }
            }

            // Save to Realm
            realm.copyToRealmOrUpdate(this);
        } catch (JSONException e) {
            Util.logCaughtException(e);
        }
    }
}
