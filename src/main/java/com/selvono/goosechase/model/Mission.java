/*
 * Stores missions in a Realm database and builds or refreshes them from server JSON. parse and
 * parseUpcomingExpiration look up an existing row by server id or resource URI, create a row with
 * a random local key when none matches, then fill in fields. loadData links each mission to its
 * Game and to its release and expiry Notification rows, making placeholder rows for any it cannot
 * find, then writes the object back. The status checks combine the stored status code with
 * willExpireDate and the current clock to decide whether a mission is hidden, released or expired.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class Mission extends RealmObject {
    /**
     * Status codes as sent in the JSON "status" field and compared in isHidden, isReady and
     * isExpired.
     */
    public static final int STATUS_HIDDEN = 0;
    public static final int STATUS_RELEASED = 1;
    public static final int STATUS_EXPIRED = 2;

    /**
     * Local key, always set to a random UUID when the mission is created in this class; the server
     * id is kept separately in id.
     */
    @PrimaryKey
    @Required
    private String clientId;
    /**
     * Indexed because parse and getMySubmission query missions by this server id.
     */
    @Index
    private String id;

    private String resourceUri;
    public Date lastUpdated;

    private int type;
    private boolean flagged;
    private String name;
    private long points;
    private long order;
    private String description;
    private String hintUrl;
    private String extra;
    private boolean deleted;

    private int status;
    private Date willExpireDate;

    private int feedVisibility;
    private boolean cameraRollUploadsEnabled;

    private Game game;

    private Notification releaseNotification;
    private Notification expiryNotification;

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public Mission() {
        super();
    }

    /**
     * Gives the new object a fresh local key and blank defaults, then fills it from data using the
     * default Realm.
     */
    public Mission(JSONObject data) {
        super();
        this.clientId = UUID.randomUUID().toString();
        init();
        loadData(data, null);
    }

    /**
     * Resets text fields to empty strings, numbers to zero and status to hidden, so a row made by
     * createObject has no null strings before data arrives.
     */
    public void init() {
        this.setName("");
        this.setDescription("");
        this.setPoints(0);
        this.setOrder(0);
        this.setExtra("");
        this.setHint("");
        this.status = STATUS_HIDDEN;
        this.flagged = false;
    }

    public String getId() {
        return this.id;
    }

    public String getResourceUri() {
        return this.resourceUri;
    }

    public long getPoints() {
        return this.points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrder() {
        return this.order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHint() {
        return this.hintUrl;
    }

    public void setHint(String hint) {
        this.hintUrl = hint;
    }

    public boolean getFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isCameraRollUploadsEnabled() {
        return this.cameraRollUploadsEnabled;
    }

    public void setCameraRollUploadsEnabled(boolean cameraRollUploadsEnabled) {
        this.cameraRollUploadsEnabled = cameraRollUploadsEnabled;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFeedVisibility() {
        return this.feedVisibility;
    }

    public Game getGame() {
        return this.game;
    }

    public Date getWillExpireDate() {
        return this.willExpireDate;
    }

    public Notification getReleaseNotification() {
        return this.releaseNotification;
    }

    public void setReleaseNotification(Notification notification) {
        this.releaseNotification = notification;
    }

    public Notification getExpiryNotification() {
        return this.expiryNotification;
    }

    public void setExpiryNotification(Notification notification) {
        this.expiryNotification = notification;
    }

    /**
     * Required keys are read with getString, getInt, getLong and getBoolean, which throw when a
     * key is missing. The catch only logs, so fields assigned before the failing key keep their
     * new values and copyToRealmOrUpdate is not reached.
     */
    public void loadData(JSONObject data, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        try {
            this.id = data.getString("id");
            this.resourceUri = data.getString("resource_uri");

            this.lastUpdated = DateUtil.getDate(data.optString("last_updated"));

            this.type = data.getInt("type");
            this.feedVisibility = data.getInt("feed_visibility");
            this.name = data.getString("name");
            this.points = data.getLong("points");
            // order is read as text with a default of "0" and parsed in base 10, so "12" gives 12;
            // non-numeric text throws and ends up in the catch.
            this.order = Long.parseLong(data.optString("order", "0"), 10);

            this.description = data.getString("description");
            this.deleted = data.getBoolean("deleted");

            // flagged changes only when the key is present, so a payload without it leaves the
            // current flag as it is.
            if (data.has("flagged")) {
                this.flagged = data.getBoolean("flagged");
            }

            this.hintUrl = Util.safeParseString(data.optString("hint"));
            this.extra = Util.safeParseString(data.optString("extra"));

            // The mission links to the Game with this resource URI; if none is stored yet, a
            // placeholder Game is made from the URI.
            String gameResourceUri = data.getString("game");
            Game game = realm.where(Game.class).equalTo("resourceUri", gameResourceUri).findFirst();
            if (game == null) {
                game = Game.generateFromResourceUri(gameResourceUri, realm);
            }
            this.game = game;

            this.status = data.getInt("status");
            this.cameraRollUploadsEnabled = data.getBoolean("camera_roll_uploads_enabled");

            String releaseResourceUri = Util.safeParseString(data.optString("release_notification"));
            String expiryResourceUri = Util.safeParseString(data.optString("expiry_notification"));

            // A link already pointing at the same URI is reused; an empty or missing URI clears
            // the link to null.
            this.releaseNotification = getOrCreateLinkedNotification(this.releaseNotification, releaseResourceUri, realm);
            this.expiryNotification = getOrCreateLinkedNotification(this.expiryNotification, expiryResourceUri, realm);

            // Inserts or overwrites the row whose primary key matches clientId.
            realm.copyToRealmOrUpdate(this);
        } catch (Exception ex) {
            Util.logCaughtException(ex);
        }
    }

    /**
     * Looks for an existing mission by server id so that repeated payloads update one row and do
     * not add duplicates.
     */
    public static Mission parse(JSONObject data, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        // optString returns an empty string, not null, for a missing key, so the lookup then
        // searches for an empty id.
        String id = data.optString("id");
        Mission result = null;
        if (id != null) {
            result = realm.where(Mission.class).equalTo("id", id).findFirst();
        }

        if (result == null) {
            // Realm's createObject must run inside an open write transaction; the new row gets a
            // fresh UUID as its primary key.
            result = realm.createObject(Mission.class, UUID.randomUUID().toString());
            result.init();
        }

        result.loadData(data, realm);
        return result;
    }

    /**
     * Sorts by order, then points, then name, all ascending; two missions with order 0 and points
     * 10 and 5 come out 5 first.
     */
    public static RealmResults<Mission> sortMissions(RealmResults<Mission> missions) {
        return missions.sort(new String[] {"order", "points", "name"},
                new Sort[] {Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING});
    }

    /**
     * Returns the current member's team submission for this mission that is submitted and not
     * deleted, or null when no member is signed in or none matches.
     */
    public Submission getMySubmission() {
        Submission result = null;

        final TeamMember member = GooseChaseApplication.getInstance().getCurrentMember();
        if (member != null) {
            result = Realm.getDefaultInstance()
                    .where(Submission.class)
                    .equalTo("mission.id", this.id)
                    .equalTo("team.id", member.getTeam().getId())
                    .equalTo("deleted", false)
                    .equalTo("submitted", true)
                    .findFirst();
        }

        return result;
    }

    /**
     * Hidden when status is hidden or is any code other than released or expired, such as 3. A
     * released mission whose expiry date has passed is not hidden.
     */
    public boolean isHidden() {
        return (this.status == STATUS_HIDDEN || (!isReady() && !isExpired()));
    }

    public boolean isReleased() {
        return !isHidden();
    }

    public boolean isReady() {
        return this.status == STATUS_RELEASED;
    }

    /**
     * True for a mission that is not expired and has an expiry date; a hidden mission with a date
     * also counts.
     */
    public boolean willExpire() {
        return !isExpired() && this.willExpireDate != null;
    }

    /**
     * Expired by status code, or by the clock: with status released and willExpireDate set to
     * yesterday, this returns true while the stored status stays released.
     */
    public boolean isExpired() {
        return this.status == STATUS_EXPIRED || (isReady() && this.willExpireDate != null && this.willExpireDate.before(new Date()));
    }

    /**
     * Shows the badge only within 15 minutes of the release notification's timestamp: one sent 10
     * minutes ago is after now minus 15 minutes, so the result is true.
     */
    public boolean shouldNewMissionBadgeBeShown() {
        if (isReady() && this.releaseNotification != null &&
                this.releaseNotification.getTimestamp() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, -15);
            return this.releaseNotification.getTimestamp().after(calendar.getTime());
        }

        return false;
    }

    /**
     * Gives "Expired", "Expires" followed by a relative time, or "Expires Soon" when no expiry
     * date is known.
     */
    public String getPrettyTimeStringToExpiry() {
        String pretty;

        if (isExpired()) {
            pretty = "Expired";
        } else if (this.willExpireDate != null) {
            pretty = String.format("Expires %s", DateUtil.getPrettyTimestamp(this.willExpireDate, false));
        } else {
            pretty = "Expires Soon";
        }
        return pretty;
    }

    /**
     * Updates only willExpireDate on an existing mission found by resource URI. If none is found,
     * it creates a placeholder with an id taken from the URI and blank defaults.
     */
    public static Mission parseUpcomingExpiration(JSONObject data, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String resourceUri = data.optString("resource_uri");
        Mission result = null;
        if (resourceUri != null) {
            result = realm.where(Mission.class).equalTo("resourceUri", resourceUri).findFirst();
        }
        if (result == null) {
            result = realm.createObject(Mission.class, UUID.randomUUID().toString());
            result.init();
            result.id = String.valueOf(Util.getId(resourceUri));
            result.resourceUri = resourceUri;
        }
        result.willExpireDate = DateUtil.getDate(data.optString("upcoming_expiry_date"));

        return result;
    }

    /**
     * Creates a placeholder mission with only its id and resource URI set, for rows referenced
     * before their full data arrives; it needs an open write transaction.
     */
    public static Mission generateFromResourceUri(String resourceUri, Realm realm) {
        Mission result = realm.createObject(Mission.class, UUID.randomUUID().toString());
        result.init();
        result.id = String.valueOf(Util.getId(resourceUri));
        result.resourceUri = resourceUri;
        return result;
    }

    /**
     * Returns null for a null or empty URI. Otherwise it reuses previousValue when its URI
     * matches, then tries a stored Notification, then makes a placeholder from the URI.
     */
    private static Notification getOrCreateLinkedNotification(Notification previousValue, String resourceUri, Realm realm) {
        Notification result = null;

        if (resourceUri != null && resourceUri.length() > 0) {
            boolean previousValueIsValid = (previousValue != null && previousValue.getResourceUri().equals(resourceUri));
            result = (previousValueIsValid) ? previousValue : realm.where(Notification.class).equalTo("resourceUri", resourceUri).findFirst();

            if (result == null) {
                result = Notification.generateFromResourceUri(resourceUri, realm);
            }
        }

        return result;
    }
}
