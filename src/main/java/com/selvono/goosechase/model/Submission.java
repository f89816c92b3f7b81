/*
 * Stores a game submission as a Realm row and fills it from server JSON. parse and the JSON
 * constructor find or create a row, then loadData copies the fields and resolves the team and the
 * mission, creating a placeholder mission when none matches. It also writes bonuses, reaction
 * counts and the user's reaction into the same realm, and attaches whichever media, text or GPS
 * child is present. Static queries filter rows for display, and convertToPostHashmap builds upload
 * parameters. The remaining lookups read related rows from the default realm by the server id.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Submission extends RealmObject implements Comparable<Submission> {
    /**
     * Primary key, a random UUID assigned on creation, so a row can exist before the server has
     * given it an id.
     */
    @PrimaryKey @Required private String clientId;
    /**
     * Server id, which other rows reference through "submission.id"; null until loaded or
     * generated, which is what isNew checks.
     */
    @Index private String id;
    private String resourceUri;
    private int type;
    private Mission mission;
    private Team team;
    private String notes;
    private String deleteReason;
    private String shortUrl;
    private String shareKey;
    private Date timestamp;
    public Date lastUpdated;
    private boolean deleted;
    /**
     * uploaded and submitted are only set from JSON here and drive the filter in
     * getValidSubmissions.
     */
    private boolean uploaded;
    private boolean submitted;
    private boolean uploadFailed;
    private boolean feed;
    private boolean approved;
    /**
     * loadData sets at most one of these three children, choosing media, then text, then GPS; the
     * setters themselves allow more.
     */
    private MediaSubmission mediaSubmission;
    private TextSubmission textSubmission;
    private GPSSubmission gpsSubmission;

    /**
     * Reuses the row whose server id matches json "id", otherwise creates one with a random
     * clientId and defaults, then fills it through loadData; a null realm means the default
     * instance, and the realm must be in a write transaction because createObject and loadData
     * write.
     */
    public static Submission parse(JSONObject json, Realm bgRealm) {
        Realm realm;
        if (bgRealm == null) {
            realm = Realm.getDefaultInstance();
        } else {
            realm = bgRealm;
        }

        Submission submission = null;
        String id = json.optString("id");

        if (id != null) {
            submission = realm.where(Submission.class).equalTo("id", id).findFirst();
        }

        if (submission == null) {
            submission = realm.createObject(Submission.class, UUID.randomUUID().toString());
            submission.init();
        }

        submission.loadData(json, realm);

        return submission;
    }

    /**
     * Creates a placeholder row that knows only its resource URI and the id derived from it, so
     * other rows can link to it before its full data arrives; needs a write transaction.
     */
    public static Submission generateFromResourceUri(String resourceUri, Realm realm) {
        Submission submission = realm.createObject(Submission.class, UUID.randomUUID().toString());
        submission.init();
        submission.id = String.valueOf(Util.getId(resourceUri));
        submission.resourceUri = resourceUri;

        return submission;
    }

    public static RealmQuery<Submission> getValidSubmissions(Realm realm) {
        // non-deleted, submitted submissions that are either uploaded or belong to the current member's team
        TeamMember currentMember = GooseChaseApplication.getInstance().getCurrentMember();
        // The member's team must be non-null, since its id is read for the group below.
        if (currentMember != null) {
            return realm.where(Submission.class)
                    .equalTo("team.deleted", false)
                    .equalTo("deleted", false)
                    .equalTo("submitted", true)
                    .beginGroup()
                        .equalTo("uploaded", true)
                        .or()
                        .equalTo("team.id", currentMember.getTeam().getId())
                    .endGroup();
        }
        // Without a current member the query is unfiltered, so every stored submission matches,
        // deleted ones included.
        return realm.where(Submission.class);
    }

    /**
     * Narrows the valid set to one game's feed; for example, an uploaded submission that is not
     * approved, or whose upload failed, is left out.
     */
    public static RealmQuery<Submission> getFeedQuery(Realm realm, String gameId) {
        return Submission.getValidSubmissions(realm)
                .equalTo("team.game.id", gameId)
                .equalTo("feed", true)
                .equalTo("approved", true)
                .equalTo("uploadFailed", false);
    }

    public Submission() {}

    /**
     * Builds an unmanaged instance against the default realm, which must then be in a write
     * transaction; copyToRealmOrUpdate in loadData stores a managed copy keyed by this clientId,
     * while this object stays unmanaged.
     */
    public Submission(JSONObject json) {
        clientId = UUID.randomUUID().toString();
        init();
        loadData(json, null);
    }

    /**
     * Defaults for fields the JSON may omit: type 0, empty notes and short URL, the current time,
     * and no failed upload.
     */
    public void init() {
        setType(0);
        setNotes("");
        setShortUrl("");
        setTimestamp(new Date());
        setUploadFailed(false);
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Mission getMission() {
        return mission;
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getShareKey() {
        return shareKey;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isUploadFailed() {
        return uploadFailed;
    }

    public void setUploadFailed(boolean uploadFailed) {
        this.uploadFailed = uploadFailed;
    }

    public MediaSubmission getMediaSubmission() {
        return mediaSubmission;
    }

    public void setMediaSubmission(MediaSubmission mediaSubmission) {
        this.mediaSubmission = mediaSubmission;
    }

    public TextSubmission getTextSubmission() {
        return textSubmission;
    }

    public void setTextSubmission(TextSubmission textSubmission) {
        this.textSubmission = textSubmission;
    }

    public GPSSubmission getGPSSubmission() {
        return gpsSubmission;
    }

    public void setGPSSubmission(GPSSubmission gpsSubmission) {
        this.gpsSubmission = gpsSubmission;
    }

    /**
     * id and resourceUri are sent only when known, so a new submission has neither; child
     * submissions go as nested maps, and mission and team must be set because their ids are read
     * unconditionally.
     */
    public HashMap<String, Object> convertToPostHashmap() {
        HashMap<String, Object> params = new HashMap<>();
        if (getId() != null) {
            params.put("id", getId());
        }
        if (getResourceUri() != null) {
            params.put("resourceUri", getResourceUri());
        }
        params.put("type", getType());
        params.put("m_id", getMission().getId());
        params.put("t_id", getTeam().getId());
        params.put("notes", getNotes());

        if (getMediaSubmission() != null) {
            params.put("media_submission", getMediaSubmission().convertToPostHashmap());
        }
        if (getTextSubmission() != null) {
            params.put("text_submission", getTextSubmission().convertToPostHashmap());
        }
        if (getGPSSubmission() != null) {
            params.put("gps_submission", getGPSSubmission().convertToPostHashmap());
        }

        return params;
    }

    /**
     * True until the server has given this row an id, e.g. a submission created locally and not
     * yet loaded back.
     */
    public boolean isNew() {
        return getId() == null;
    }

    /**
     * True when the mission already has a submission recorded as the user's own.
     */
    public boolean isResubmit() {
        return getMission() != null && getMission().getMySubmission() != null;
    }

    /**
     * Copies server fields onto this object and writes it and its related rows into realm; the
     * realm must be in a write transaction.
     */
    public void loadData(JSONObject json, Realm bgRealm) {
        // fall back to the default realm when none is passed in
        Realm realm = bgRealm;
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        setType(json.optInt("type"));

        String missionUri = null;
        JSONObject teamJson = null;
        // getString and getJSONObject throw on a missing key, and the first failure skips the rest
        // of this block; e.g. without "resource_uri", lastUpdated, the team JSON and the mission
        // URI stay null, so the team is parsed from null and the mission lookup uses a null URI.
        try {
            id = json.getString("id");
            resourceUri = json.getString("resource_uri");
            lastUpdated = DateUtil.getDate(json.optString("last_updated"));
            teamJson = json.getJSONObject("team");

            missionUri = json.getString("mission");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTeam(Team.parse(teamJson, realm));

        setMission(realm.where(Mission.class)
                .equalTo("resourceUri", missionUri)
                .findFirst());
        // No stored mission has this URI, so a placeholder built from the URI is created and
        // linked.
        if (getMission() == null) {
            // create a new mission with the resourceUri
            Mission mission = Mission.generateFromResourceUri(missionUri, realm);
            setMission(mission);
        }

        setNotes(Util.safeParseString(json.optString("notes")));
        deleteReason = Util.safeParseString(json.optString("delete_reason"));
        setShortUrl(json.optString("short_url"));
        shareKey = json.optString("share_key");
        setTimestamp(DateUtil.getDate(json.optString("timestamp")));
        // Missing boolean keys read as false, so a payload without "deleted" marks the row as not
        // deleted.
        setDeleted(json.optBoolean("deleted"));
        uploaded = json.optBoolean("uploaded");
        submitted = json.optBoolean("submitted");
        approved = json.optBoolean("approved");

        // copy or update this object in realm
        realm.copyToRealmOrUpdate(this);

        // load bonuses
        // bonuses are only added to realm, not set on the submission
        JSONArray bonusesJson = json.optJSONArray("bonuses");
        if (bonusesJson != null && bonusesJson.length() > 0) {
            for (int i = 0; i < bonusesJson.length(); i++) {
                JSONObject bonusJson = bonusesJson.optJSONObject(i);
                if (bonusJson != null) {
                    Bonus.parse(bonusJson, realm);
                }
            }
        }

        // load reaction counts
        // reaction counts are only added to realm, not set on the submission
        JSONArray reactionCountsJson = json.optJSONArray("reaction_counts");
        if (reactionCountsJson != null && reactionCountsJson.length() > 0) {
            for (int i = 0; i < reactionCountsJson.length(); i++) {
                JSONObject reactionCountJson = reactionCountsJson.optJSONObject(i);
                if (reactionCountJson != null) {
                    ReactionCount.parse(reactionCountJson, realm);
                }
            }
        }

        // check to see if my reaction has been deleted
        Reaction oldReaction = getMyReaction();
        // load my reaction
        JSONObject myReactionJson = json.optJSONObject("my_reaction");
        Reaction newReaction = null;
        if (myReactionJson != null) {
            newReaction = Reaction.parse(myReactionJson, realm);
        }
        if (oldReaction != null && (newReaction == null || !(oldReaction.getId().equals(newReaction.getId())))) {
            oldReaction.deleteFromRealm();
        }

        // Only the first child present is linked, in the order media, text, GPS, and its
        // back-reference is pointed at this row; children of other kinds already set stay as they
        // were.
        JSONObject mediaSubJson = json.optJSONObject("media_submission");
        JSONObject textSubJson = json.optJSONObject("text_submission");
        JSONObject gpsSubJson = json.optJSONObject("gps_submission");

        if (mediaSubJson != null) {
            setMediaSubmission(MediaSubmission.parse(mediaSubJson, realm));
            getMediaSubmission().setSubmission(this);
        } else if (textSubJson != null) {
            setTextSubmission(TextSubmission.parse(textSubJson, realm));
            getTextSubmission().setSubmission(this);
        } else if (gpsSubJson != null) {
            setGPSSubmission(GPSSubmission.parse(gpsSubJson, realm));
            getGPSSubmission().setSubmission(this);
        }
    }

    /**
     * Orders by ascending timestamp with null timestamps last: if this has no timestamp the result
     * is 1, and a null argument, or one with no timestamp, gives -1.
     */
    @Override
    public int compareTo(Submission submission) {
        if (getTimestamp() == null) {
            return 1;
        } else if (submission == null || submission.getTimestamp() == null) {
            return -1;
        }
        return getTimestamp().compareTo(submission.getTimestamp());
    }

    /**
     * Finds the current user's non-deleted reaction to this server id in the default realm, not in
     * the realm passed to loadData.
     */
    public Reaction getMyReaction() {
        User currentUser = GooseChaseApplication.getInstance().getCurrentUser();
        return Realm.getDefaultInstance().where(Reaction.class)
                .equalTo("submission.id", getId())
                .equalTo("user.id", currentUser.getId())
                .equalTo("deleted", false)
                .findFirst();
    }

    /**
     * Non-deleted bonuses linked to this server id in the default realm, oldest first.
     */
    public RealmResults<Bonus> getBonuses() {
        return Realm.getDefaultInstance()
                .where(Bonus.class)
                .equalTo("submission.id", getId())
                .equalTo("deleted", false)
                .findAllSorted("timestamp", Sort.ASCENDING);
    }

    /**
     * The reaction count row with reactionType 1 for this submission, or null when none has been
     * loaded.
     */
    public ReactionCount getReactionLikeCount() {
        return Realm.getDefaultInstance().where(ReactionCount.class)
                .equalTo("submission.id", getId())
                .equalTo("reactionType", 1)
                .findFirst();
    }

    /**
     * Visible when it belongs to the user's team, when the mission's feed visibility is 0, or when
     * it is 1 and the game has ended; any other value leaves it visible only to its own team. Team
     * and mission must be set.
     */
    public boolean shouldBeVisible() {
        return getTeam().isMyTeam()
                || getMission().getFeedVisibility() == 0
                || (getMission().getFeedVisibility() == 1 && getMission().getGame().isEnded());
    }
}
