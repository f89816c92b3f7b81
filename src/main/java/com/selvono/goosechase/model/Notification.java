/*
 * Stores server notifications in Realm and turns each one into an icon and a line of display text.
 * parse finds a row by server id or creates one keyed by a random client id. loadData then copies
 * the JSON fields and resolves or stubs the creator, game, team, submission, message and bonus.
 * For released and expired mission types it also rewrites the stored mission URIs and unlinks
 * missions dropped from that list. getNotificationIcon and getNotificationExplainerText both
 * switch on the type code and read the related objects that type needs, so those relations must be
 * loaded before display.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.R;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends RealmObject {

    /**
     * Values of the JSON "type" field; a code not listed here keeps the announcement icon and gets
     * an empty explainer text.
     */
    public static final int NOTIFICATION_TYPE_MISSION_START_COUNTDOWN = 0;
    public static final int NOTIFICATION_TYPE_MISSION_END_COUNTDOWN = 1;
    public static final int NOTIFICATION_TYPE_MISSION_REWARDED = 2;
    public static final int NOTIFICATION_TYPE_MISSION_PENALIZED = 3;
    public static final int NOTIFICATION_TYPE_SUBMISSION_REJECTED = 4;
    public static final int NOTIFICATION_TYPE_MESSAGE = 5;
    public static final int NOTIFICATION_TYPE_RELEASED_MISSIONS = 7;
    public static final int NOTIFICATION_TYPE_EXPIRED_MISSIONS = 8;
    public static final int NOTIFICATION_TYPE_REACTION_LIKE = 9;

    /**
     * Local key, set once to a random UUID when the row is created; lookups driven by server data
     * go through id instead.
     */
    @PrimaryKey
    @Required
    private String clientId;

    private Team team;
    private Submission submission;
    private Message message;
    private Bonus bonus;
    private User creator;
    private Game game;

    private Date timestamp;

    /**
     * Indexed because parse and the mission queries in fetchLinkedMissions search on it.
     */
    @Index
    private String id; // Server ID

    private String resourceUri;

    private int type;

    // Released/expired missions notifications keep the resource URIs of the missions they refer to
    private RealmList<String> missionUris;

    public Date lastUpdated;

    private boolean deleted;

    public Notification() {
    }

    /**
     * Reuses the row whose server id matches, or creates a fresh one; either way loadData then
     * overwrites its fields from the JSON. A null realm falls back to the default instance.
     */
    public static Notification parse(JSONObject object, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String id = object.optString("id");
        Notification notification = null;

        if (id != null) {
            notification = realm.where(Notification.class).equalTo("id", id).findFirst();
        }
        if (notification == null) {
            // Realm needs the primary key at creation, so the random UUID is passed here rather
            // than set afterwards.
            notification = realm.createObject(Notification.class, UUID.randomUUID().toString());
            notification.init();
        }
        notification.loadData(object, realm);

        return notification;
    }

    /**
     * This method creates a Notification object from a given resource URI directly, without loading any JSON
     * @param resourceUri the resourceUri string from which to build the object from
     * @param realm the Realm instance to commit this to
     * @return a Notification object
     */
    public static Notification generateFromResourceUri(String resourceUri, Realm realm) {
        Notification notification = realm.createObject(Notification.class, UUID.randomUUID().toString());
        notification.init();
        // Only id and resourceUri are filled; a later parse whose "id" equals this string finds
        // this same row and completes it.
        notification.id = String.valueOf(Util.getId(resourceUri));
        notification.resourceUri = resourceUri;

        return notification;
    }

    public void init() {
        deleted = false;
    }

    public String getId() { return id; /* Server ID */}

    public String getResourceUri() {
        return resourceUri;
    }

    public User getCreator() {
        return creator;
    }

    public Game getGame() {
        return game;
    }

    public Team getTeam() {
        return team;
    }

    public Submission getSubmission() {
        return submission;
    }

    public Message getMessage() {
        return message;
    }

    public Bonus getBonus() {
        return bonus;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public RealmList<String> getMissionUris() {
        return missionUris;
    }

    public void setMissionUris(RealmList<String> missionUris) {
        this.missionUris = missionUris;
    }

    /**
     * Feeds the not-in query in parseLinkedMissionResourceUris, which takes an array rather than a
     * list.
     */
    public String[] getMissionUrisStringArray() {
        return missionUris.toArray(new String[0]);
    }

    /**
     * Keys read with getString or getBoolean are required. If id, resource_uri, timestamp,
     * deleted, creator or game is missing, the JSONException is logged, fields already assigned
     * stay changed and the save at the end is skipped. Team, submission, message and bonus are
     * replaced only when present, so an absent team keeps its previous value.
     */
    public void loadData(JSONObject obj, Realm realm) {

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            id = obj.getString("id");
            resourceUri = obj.getString("resource_uri");
            lastUpdated = DateUtil.getDate(obj.optString("last_updated"));
            type = obj.optInt("type");
            timestamp = DateUtil.getDate(obj.getString("timestamp"));
            deleted = obj.getBoolean("deleted");

            // Creator
            creator = User.parse(obj.getJSONObject("creator"), realm);

            // Game
            final String gameResourceUri = obj.getString("game");
            // A game not yet stored gets a stub built from its URI, so the relation is filled even
            // when the game row does not exist yet.
            game = realm.where(Game.class).equalTo("resourceUri", gameResourceUri).findFirst();
            if (getGame() == null) {
                game = Game.generateFromResourceUri(gameResourceUri, realm);
            }

            // Optional relationships
            JSONObject teamObj = obj.optJSONObject("team");
            if (teamObj != null) {
                team = Team.parse(teamObj, realm);
            }

            JSONObject submissionObj = obj.optJSONObject("submission");
            if (submissionObj != null) {
                submission = Submission.parse(submissionObj, realm);
            }

            JSONObject messageObj = obj.optJSONObject("message");
            if (messageObj != null) {
                message = Message.parse(messageObj, realm);
            }

            JSONObject bonusObj = obj.optJSONObject("bonus");
            if (bonusObj != null) {
                bonus = Bonus.parse(bonusObj, realm);
            }

            // Read before parseLinkedMissionResourceUris replaces the list, so it holds the
            // missions that still point at this notification by server id. It is null for other
            // types, which never reach the code that uses it.
            RealmResults<Mission> linkedMissions = fetchLinkedMissions(realm);

            // Type-specific handling
            if (getType() == NOTIFICATION_TYPE_RELEASED_MISSIONS) {
                parseLinkedMissionResourceUris(obj.optJSONArray("release_missions"), linkedMissions);
            } else if (getType() == NOTIFICATION_TYPE_EXPIRED_MISSIONS) {
                parseLinkedMissionResourceUris(obj.optJSONArray("expiry_missions"), linkedMissions);
            }

            // Save notification to Realm
            realm.copyToRealmOrUpdate(this);
        } catch (JSONException e) {
            Util.logCaughtException(e);
        }
    }

    /**
     * Replaces missionUris with the JSON array and unlinks each previously linked mission whose
     * URI is gone. Example: missions A, B and C point here and the array holds A and C, so only B
     * has its link cleared; a null or empty array clears all three.
     */
    private void parseLinkedMissionResourceUris(JSONArray jsonArray, RealmResults<Mission> linkedMissions) throws JSONException {
        // Disassociate missions that no longer belong to this Notification
        // First clear existing list
        setMissionUris(new RealmList<String>());

        // Populate the list with the JSON input
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                getMissionUris().add(jsonArray.getString(i));
            }
        }

        // Query linked missions that are no longer in the list and null their association
        RealmResults<Mission> missionsToDisassociate;

        // The empty case takes every linked mission directly instead of running the query with an
        // empty in-list.
        if (getMissionUris().size() > 0) {
            missionsToDisassociate = linkedMissions.where().not().in("resourceUri", getMissionUrisStringArray(), Case.SENSITIVE).findAll();
        } else {
            // With an empty list, every mission linked to this notification is disassociated
            missionsToDisassociate = linkedMissions;
        }

        for (Mission mission : missionsToDisassociate) {
            Notification notification = mission.getReleaseNotification();
            // Both links are checked whatever the type, and a link is cleared only when it points
            // at a notification with this resource URI.
            if (notification != null && this.getResourceUri().equals(notification.getResourceUri())) {
                mission.setReleaseNotification(null);
            }

            notification = mission.getExpiryNotification();
            if (notification != null && this.getResourceUri().equals(notification.getResourceUri())) {
                mission.setExpiryNotification(null);
            }
        }
    }

    /**
     * Finds missions whose release or expiry link, chosen by type, has this server id; returns
     * null for every other type.
     */
    public RealmResults<Mission> fetchLinkedMissions(Realm realm) {
        RealmResults<Mission> linkedMissions = null;

        if (getType() == NOTIFICATION_TYPE_RELEASED_MISSIONS) {
            linkedMissions = realm.where(Mission.class).equalTo("releaseNotification.id", getId()).findAll();
        } else if (getType() == NOTIFICATION_TYPE_EXPIRED_MISSIONS) {
            linkedMissions = realm.where(Mission.class).equalTo("expiryNotification.id", getId()).findAll();
        }

        return linkedMissions;
    }

    /**
     * Types 2 and 3 need a bonus and type 5 needs a message, otherwise the call fails on null.
     * Non-negative points, zero included, give the awarded icon, and a message with no recipient
     * shows the announcement icon.
     */
    public int getNotificationIcon() {
        int notificationIcon = R.drawable.ic_notification_announcement;

        switch (getType()) {
            case NOTIFICATION_TYPE_MISSION_START_COUNTDOWN:
            case NOTIFICATION_TYPE_MISSION_END_COUNTDOWN:
                notificationIcon = R.drawable.ic_notification_stopwatch;
                break;
            case NOTIFICATION_TYPE_MISSION_REWARDED:
            case NOTIFICATION_TYPE_MISSION_PENALIZED:
                if (getBonus().getPoints() >= 0) {
                    notificationIcon = R.drawable.ic_notification_points_awarded;
                } else {
                    notificationIcon = R.drawable.ic_notification_points_deducted;
                }
                break;
            case NOTIFICATION_TYPE_SUBMISSION_REJECTED:
                notificationIcon = R.drawable.ic_notification_submission_removed;
                break;
            case NOTIFICATION_TYPE_MESSAGE:
                if (getMessage().getRecipient() == null) {
                    notificationIcon = R.drawable.ic_notification_announcement;
                } else {
                    notificationIcon = R.drawable.ic_notification_message;
                }
                break;
            case NOTIFICATION_TYPE_RELEASED_MISSIONS:
                notificationIcon = R.drawable.ic_notification_mission_released;
                break;
            case NOTIFICATION_TYPE_EXPIRED_MISSIONS:
                notificationIcon = R.drawable.ic_notification_mission_expired;
                break;
            case NOTIFICATION_TYPE_REACTION_LIKE:
                notificationIcon = R.drawable.ic_notification_like;
                break;
        }

        return notificationIcon;
    }

    /**
     * Builds the display text for the type, choosing plural forms from the counts.
     * includeMissionName adds the mission name only when that name is non-empty. Unlisted types
     * return an empty string.
     */
    public String getNotificationExplainerText(boolean includeMissionName) {
        String notificationText = "";

        switch (getType()) {
            // Bonus tied to a submission
            case NOTIFICATION_TYPE_MISSION_REWARDED:
                String mainBodyText;
                String typeSpecificEmoji = "";

                if (getBonus().getPoints() >= 0) {
                    // With 1 point and mission Hunt this gives "Yay! You received 1 bonus point
                    // for your Hunt submission." followed by a space and an emoji. Zero points
                    // counts as a reward and reads "0 bonus points".
                    mainBodyText = String.format("Yay! You received %s bonus point%s for your", getBonus().getPoints(), (getBonus().getPoints() == 1)? "": "s");
                    typeSpecificEmoji = " " + emojiFromUnicode(0x1f389);
                } else {
                    // With -3 points and teams on this gives "Uh oh! 3 points were deducted from
                    // your team for your Hunt submission." Without teams the middle part is empty,
                    // giving "deducted from your Hunt submission."
                    mainBodyText = String.format("Uh oh! %s point%s deducted from your%s", Math.abs(getBonus().getPoints()), (Math.abs(getBonus().getPoints()) == 1)? " was": "s were", (getGame().isTeamsEnabled())? " team for your": "");
                }

                // Needs the bonus, its submission, that submission's mission and a non-null name
                // to be present.
                String missionName = getBonus().getSubmission().getMission().getName();
                if (missionName.length() > 0 && includeMissionName) {
                    mainBodyText += String.format(" %s", missionName);
                }

                mainBodyText += String.format(" submission.%s", typeSpecificEmoji);

                notificationText = mainBodyText;
                break;
            // Bonus not tied to a submission
            case NOTIFICATION_TYPE_MISSION_PENALIZED:
                boolean teamsEnabled = getGame().isTeamsEnabled();

                if (getBonus().getPoints() >= 0) {
                    // With teams on and 5 points this gives "Your team received a bonus of 5
                    // points" plus an emoji; with -1 and no teams it gives "1 point was deducted
                    // from you".
                    notificationText = String.format("You%s received a bonus of %s point%s %s", (teamsEnabled)? "r team": "", getBonus().getPoints(), (getBonus().getPoints() == 1)? "": "s", emojiFromUnicode(0x1f31f));
                } else {
                    notificationText = String.format("%s point%s deducted from you%s", Math.abs(getBonus().getPoints()), (Math.abs(getBonus().getPoints()) == 1)? " was": "s were", (teamsEnabled)? "r team": "");
                }
                break;
            case NOTIFICATION_TYPE_SUBMISSION_REJECTED:
                String missionNameText = getSubmission().getMission().getName();
                // The name carries its own trailing space, so leaving it out gives "Sorry, your
                // submission was rejected" plus an emoji.
                notificationText = String.format("Sorry, your %ssubmission was rejected %s", (missionNameText.length() > 0 && includeMissionName)? String.format("%s ", missionNameText): "", emojiFromUnicode(0x1f615));
                break;
            case NOTIFICATION_TYPE_MESSAGE:
                notificationText = String.format("\"%s\"", (getMessage().getBody().length() > 65) ? Util.trimString(getMessage().getBody(), 65, true) : getMessage().getBody()); // Trim messages longer than 65 characters
                break;
            case NOTIFICATION_TYPE_EXPIRED_MISSIONS:
                int missionsExpiredCount = getMissionUris().size();
                // A count of 1 gives "1 mission has expired" and 3 gives "3 missions have
                // expired"; the count is the URI list kept by loadData.
                notificationText = String.format("%s mission%s expired", missionsExpiredCount, (missionsExpiredCount == 1)? " has": "s have");
                break;
            case NOTIFICATION_TYPE_RELEASED_MISSIONS:
                int missionsReleasedCount = getMissionUris().size();
                // A count of 2 gives "2 new missions released!" plus an emoji.
                notificationText = String.format("%s new mission%s released! %s", missionsReleasedCount, (missionsReleasedCount == 1)? "": "s", emojiFromUnicode(0x1f4ab));
                break;
            case NOTIFICATION_TYPE_REACTION_LIKE:
                // Stays 0 when the submission or its like count is missing, which yields "0 people
                // like your submission" in the branch below, with " for ..." only when the
                // submission is there.
                int reactionCount = 0;

                if (getSubmission() != null && getSubmission().getReactionLikeCount() != null) {
                    reactionCount = getSubmission().getReactionLikeCount().getCount();
                }

                // A count of 1 can only come from a present submission, so this branch
                // dereferences it without a check. Team and game are read through the submission,
                // not from this notification.
                if (reactionCount == 1) {
                    notificationText = String.format("Nice! Your %s%s submission has its first like %s",
                            (getSubmission().getTeam().getGame().isTeamsEnabled())? "team's ": "",
                            getSubmission().getMission().getName(),
                            emojiFromUnicode(128077));
                } else {
                    // With 4 likes, teams on and mission Hunt this gives: 4 people like your
                    // team's submission for "Hunt".
                    notificationText = String.format("%d people like your %ssubmission%s",
                            reactionCount,
                            (getSubmission() != null && getSubmission().getTeam().getGame().isTeamsEnabled())? "team's ": "",
                            (getSubmission() != null)? String.format(" for \"%s\"", getSubmission().getMission().getName()): "");
                }
                break;
        }

        return notificationText;
    }

    /**
     * True for the two types whose loadData fills missionUris.
     */
    public boolean shouldHaveMissionUris() {
        return (getType() == NOTIFICATION_TYPE_RELEASED_MISSIONS || getType() == NOTIFICATION_TYPE_EXPIRED_MISSIONS);
    }

    /**
     * Character.toChars turns a code point above the 16-bit range into a surrogate pair, so the
     * result can be two chars long; an invalid code point throws IllegalArgumentException.
     */
    private String emojiFromUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
