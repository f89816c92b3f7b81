/*
 * Stores a game downloaded from the server as a Realm object and derives display and eligibility
 * state from it. parse upserts by server id, creating a record with a random client key when none
 * exists, and then loadData copies the JSON fields in and writes the object back to Realm. The
 * date getters feed the schedule checks, where isDraft, isLive and isEnded read the clock on each
 * call, so their answers change over time. qualifiesForReview chains mission, playtime,
 * membership, submission and install-age gates against the default Realm, and
 * qualifiesForReviewPrompt first checks that the review prompt has not already been shown.
 */
package com.selvono.goosechase.model;

import android.location.Location;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class Game extends RealmObject implements Comparable<Game> {
    /**
     * Local primary key, filled with a random UUID when the record is created; it is separate from
     * the server id below.
     */
    @PrimaryKey @Required private String clientId;
    /**
     * Server id, indexed because parse and the member, mission and submission queries all match on
     * it.
     */
    @Index private String id;
    private String resourceUri;
    private String name;
    private boolean globalRecommended;
    private boolean myGamesFlag;
    private boolean nearbyFlag;
    private Double latitude;
    private Double longitude;
    private String description;
    private String hashtag;
    private String location;
    private Date startDate;
    private Date endDate;
    private String password;
    /**
     * Set from the JSON "password" flag; loadData never fills the password text itself.
     */
    private boolean hasPassword;
    private String gameIconPath;
    private String splashPhotoPath;
    private String gameTOS;
    private boolean teamsEnabled;
    private boolean anyTeamsPrecreated;
    private boolean teamCreationEnabled;
    private boolean reactionsEnabled;
    private boolean pushNotificationsEnabled;
    private boolean emailSharingEnabled;
    private boolean submissionApproval;
    private Integer sortPriority;
    private boolean invited;
    private boolean deleted;

    public Date lastUpdated;

    public void init() {
        this.hasPassword = false;
        this.globalRecommended = false;
    }

    /**
     * Upserts a game from server JSON: an existing record with the same server id is reused,
     * otherwise a new one is created with a random client key and default flags. A null Realm
     * falls back to the default instance, and the caller must hold a write transaction because
     * createObject and the later copyToRealmOrUpdate both write.
     */
    public static Game parse(JSONObject json, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        Game game = null;
        String id = json.optString("id");
        if (id != null) {
            game = realm.where(Game.class).equalTo("id", id).findFirst();
        }
        if (game == null) {
            game = realm.createObject(Game.class, UUID.randomUUID().toString());
            game.init();
        }
        game.loadData(json, realm);

        return game;
    }

    /**
     * Creates a placeholder record holding only the resource URI and the id that Util.getId
     * derives from it; every other field keeps its default until loadData runs. Like parse, it
     * needs an open write transaction.
     */
    public static Game generateFromResourceUri(String resourceUri, Realm realm) {
        Game game = realm.createObject(Game.class, UUID.randomUUID().toString());
        game.init();
        game.id = String.valueOf(Util.getId(resourceUri));
        game.resourceUri = resourceUri;
        return game;
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGlobalRecommended() {
        return this.globalRecommended;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public String getGameIconPath() {
        return gameIconPath;
    }

    public String getSplashPhotoPath() {
        return this.splashPhotoPath;
    }

    public void setSplashPhotoPath(String splashPhotoPath) {
        this.splashPhotoPath = splashPhotoPath;
    }

    public String getGameTOS() {
        return gameTOS;
    }

    public void setGameTOS(String gameTOS) {
        this.gameTOS = gameTOS;
    }

    public void setMyGamesFlag(boolean value){ this.myGamesFlag = value; }

    public boolean isMyGame(){ return myGamesFlag; }

    public void setNearbyFlag(boolean value) { this.nearbyFlag = value; }

    public boolean isTeamCreationEnabled() { return teamCreationEnabled; }

    public boolean areAnyTeamsPrecreated() { return anyTeamsPrecreated; }

    public boolean isTeamsEnabled() { return this.teamsEnabled; }

    public boolean isPushNotificationsEnabled() { return this.pushNotificationsEnabled; }

    public boolean isEmailSharingEnabled() { return this.emailSharingEnabled; }

    public boolean isSubmissionApproval() { return this.submissionApproval; }

    public boolean invited() { return this.invited; }

    /**
     * Treats the game as nearby when its stored coordinates are less than 50,000 metres (50 km)
     * from the given location. A null coordinate or a null location yields false.
     */
    public boolean closeToCurrentLocation(Location currentLocation) {
        if ((getLatitude() != null) && (getLongitude() != null)) {
            Location loc = new Location("");
            loc.setLatitude(getLatitude());
            loc.setLongitude(getLongitude());
            if (currentLocation != null) {
                if (currentLocation.distanceTo(loc) < 50000) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies every field from the JSON, then writes this object through copyToRealmOrUpdate,
     * matched on clientId. Keys read with get* must be present. If any is missing, the
     * JSONException is logged, fields assigned before it keep their new values, and the final
     * write is skipped.
     */
    public void loadData(JSONObject json, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        try {
            this.id = json.getString("id");
            this.resourceUri = json.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(json.optString("last_updated"));
            this.setName(json.getString("name"));
            this.setDescription(json.optString("description"));
            this.hashtag = json.optString("hashtag");
            // A missing or non-numeric coordinate is stored as -999 rather than null.
            this.setLatitude(json.optDouble("latitude", -999));
            this.setLongitude(json.optDouble("longitude", -999));
            this.setStartDate(DateUtil.getDate(json.optString("start_date")));
            this.setEndDate(DateUtil.getDate(json.optString("complete_date")));
            this.hasPassword = json.optBoolean("password");
            this.setLocation(json.optString("location"));
            this.globalRecommended = json.optBoolean("recommended");
            // Media paths arrive relative. A non-empty path is prefixed with the media host, and
            // an empty one stays empty.
            this.gameIconPath = Util.safeParseString(json.optString("asset_path"));
            if (this.gameIconPath.length() > 0) {
                this.gameIconPath = Constants.mediaHost() + this.gameIconPath;
            }
            this.splashPhotoPath = Util.safeParseString(json.optString("cover_photo_path"));
            if (this.splashPhotoPath.length() > 0) {
                this.splashPhotoPath = Constants.mediaHost() + this.splashPhotoPath;
            }
            this.gameTOS = Util.safeParseString(json.optString("game_tos"));
            this.teamsEnabled = json.getBoolean("teams_enabled");
            this.anyTeamsPrecreated = json.getBoolean("any_teams_precreated");
            this.teamCreationEnabled = json.getBoolean("team_creation_enabled");
            this.invited = json.getBoolean("invited");
            this.deleted = json.getBoolean("deleted");
            this.reactionsEnabled = json.getBoolean("reactions_enabled");
            this.pushNotificationsEnabled = json.getBoolean("push_notifications_enabled");
            this.emailSharingEnabled = json.getBoolean("email_sharing_enabled");
            this.submissionApproval = json.getBoolean("submission_approval");
            // Defaults to 0 when the key is absent.
            this.sortPriority = json.optInt("sort_priority", 0);
            realm.copyToRealmOrUpdate(this);
        } catch(Exception ex) {
            Util.logCaughtException(ex);
        }
    }

    @Override
    public int compareTo(Game other) {
        if (this.getEndDate() == null) {
            return (other.getEndDate() == null) ? 0 : -1;
        } else if (other.getEndDate() == null) {
            return 1;
        }
        return this.getEndDate().compareTo(other.getEndDate());
    }

    private String formatDate(Date date) {
        return DateUtil.getPrettyDateString(date, false);
    }

    /**
     * Falls back to "TBD" when no start date is set; endDateText does the same for the end date.
     */
    public String startDateText() {
        return (getStartDate() != null) ? formatDate(getStartDate()) : "TBD";
    }

    public String endDateText() {
        return (getEndDate() != null) ? formatDate(getEndDate()) : "TBD";
    }

    public boolean isScheduled() {
        return (getStartDate() != null) && (getEndDate() != null);
    }

    /**
     * A game with no start date, or with a start in the future, counts as a draft.
     */
    public boolean isDraft() {
        Date now = new Date();
        return (getStartDate() == null) || getStartDate().after(now);
    }

    /**
     * Live means started and with an end date still in the future.
     */
    public boolean isLive() {
        Date now = new Date();
        return !isDraft() && (getEndDate() != null) && getEndDate().after(now);
    }

    /**
     * Anything neither draft nor live counts as ended, including a started game with no end date.
     * For example, a start of yesterday and a null end give isDraft false, isLive false and
     * isEnded true.
     */
    public boolean isEnded() {
        return !isDraft() && !isLive();
    }

    /**
     * Only live games qualify. After that, any one of the global flag, an invitation or being
     * within 50 km is enough.
     */
    public boolean isRecommended(Location current) {
        return isLive() && (isGlobalRecommended() || invited() || closeToCurrentLocation(current));
    }

    /**
     * Unlike isDraft, a missing start date returns false here.
     */
    public boolean isUpcoming() {
        Date now = new Date();
        return (getStartDate() != null) && getStartDate().after(now);
    }

    public boolean isReactionsEnabled() {
        return this.reactionsEnabled;
    }

    /**
     * Finds the current user's non-deleted team membership in this game by following the
     * team-to-game and user links. Returns null when no user is signed in or no membership
     * matches.
     */
    public TeamMember getMyMember() {
        User user = GooseChaseApplication.getInstance().getCurrentUser();
        if (user != null) {
            Realm realm = Realm.getDefaultInstance();
            return realm.where(TeamMember.class)
                    .equalTo("team.game.id", this.getId())
                    .equalTo("user.id", user.getId())
                    .equalTo("deleted", false)
                    .findFirst();
        } else {
            return null;
        }
    }

    /**
     * Applies its gates in order and returns false at the first failure: guest account, fewer than
     * 10 non-deleted missions, too little playtime, no membership, too few valid submissions, or
     * an install less than six hours old. requireEnded and requireAllSubmitted switch the playtime
     * and submission gates to their strict forms.
     */
    public boolean qualifiesForReview(boolean requireEnded, boolean requireAllSubmitted) {
        if (GooseChaseApplication.getInstance().getCurrentUser().guestAccount) {
            return false;
        }

        Realm realm = Realm.getDefaultInstance();

        long missionCount = realm.where(Mission.class).equalTo("game.id", this.getId()).equalTo("deleted", false).count();
        if (missionCount < 10) {
            return false;
        }

        // an ended game always passes; otherwise it must have run for at least six hours
        boolean playedLongEnough = this.isEnded();
        if (!playedLongEnough) {
            // 6 * 60 * 60 * 1000 is 21,600,000 ms, so a game started seven hours ago passes when
            // requireEnded is false.
            if (!requireEnded && (this.getStartDate() != null)
                    && (((new Date()).getTime()) - (this.getStartDate().getTime()) >= (6 * 60 * 60 * 1000))) {
                playedLongEnough = true;
            }
        }

        if (!playedLongEnough) {
            return false;
        }

        // Without a membership in this game there are no submissions of mine to count.
        if (this.getMyMember() == null) {
            return false;
        }

        // Counts the valid submissions of the member's whole team, so teammates' submissions count
        // toward the ratio.
        long myValidCount = Submission.getValidSubmissions(realm).equalTo("team.id", this.getMyMember().getTeam().getId()).count();

        // all missions done always passes; otherwise more than half must be done
        boolean submittedEnough = myValidCount == missionCount;
        if (!submittedEnough) {
            // With 10 missions, 6 submissions gives 0.6 and passes. Five gives exactly 0.5 and
            // fails, because the test is strictly greater than one half.
            if (!requireAllSubmitted && ((double) myValidCount / (double) missionCount) > 0.5) {
                submittedEnough = true;
            }
        }

        if (!submittedEnough) {
            return false;
        }

        Date now = new Date();
        PersistenceController persistence = PersistenceController.getInstance();

        // Install age is measured from the stored APP_INSTALL_DATE and uses the same six-hour
        // threshold as the playtime gate.
        Date lastInstallDate = persistence.getDate(PersistenceController.APP_INSTALL_DATE);
        long sinceInstall = now.getTime()-lastInstallDate.getTime();
        if (sinceInstall < (6 * 60 * 60 * 1000)) {
            return false;
        }

        return true;
    }

    /**
     * Returns false once the review popup is recorded as displayed, which skips the Realm queries.
     * Otherwise it defers to qualifiesForReview with the same arguments.
     */
    public boolean qualifiesForReviewPrompt(boolean requireEnded, boolean requireAllSubmitted) {
        boolean alreadyDisplayed = PersistenceController.getInstance().isEnabled(PersistenceController.APP_REVIEW_POPUP_HAS_BEEN_DISPLAYED);
        if (alreadyDisplayed) {
            return false;
        }

        boolean qualifies = this.qualifiesForReview(requireEnded, requireAllSubmitted);
        if (!qualifies) {
            return false;
        }

        return true;
    }
}
