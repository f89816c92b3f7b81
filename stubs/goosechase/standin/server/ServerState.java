// Stand-in for the game service's data and rules (the real service can't be had here): an in-memory
// model of users, games, teams, members, missions, submissions, bonuses, reactions and
// notifications, seeded from seed.json, that answers the app's requests from that state.
package goosechase.standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The stand-in server's state. Every public method is called under the server's lock.
 */
class ServerState {

    static final String API = "/api/v1/";
    private static final long HOUR = 60L * 60L * 1000L;
    private static final int[] LISTED_NOTIFICATION_TYPES = {2, 3, 4, 5, 7, 8, 9};

    /**
     * A reply: HTTP status and JSON body.
     */
    static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Thrown by the rules to answer with an error.
     */
    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static class User {
        String id, username, password, email = "", picture = "", apiKey, organization;
        boolean guest, organizer, deleted;
        final List<String> deviceTokens = new ArrayList<>();
        final Map<String, Boolean> preferences = new LinkedHashMap<>();
    }

    static class Game {
        String id, name, description = "", hashtag = "", code, password = "", location = "", gameTos = "";
        String assetPath = "", coverPhotoPath = "", organizer;
        Date start, end;
        double latitude = -999, longitude = -999;
        boolean recommended, searchable = true, teamsEnabled, teamCreationEnabled, reactionsEnabled, pushEnabled;
        boolean emailSharingEnabled, submissionApproval, deleted;
        int maxMembers, sortPriority;
        final List<String> invited = new ArrayList<>();
    }

    static class Team {
        String id, gameId, name, password = "", picture = "";
        boolean organizerCreated, deleted;
    }

    static class Member {
        String id, teamId, userId, email = "";
        boolean deleted;
    }

    static class Mission {
        String id, gameId, name, description = "", hint = "", extra = "";
        int type, status, feedVisibility, order;
        long points, unlockPoints;
        boolean cameraRoll, deleted;
        Date expiry;
        double latitude, longitude, radius = 100;
        final List<String> answers = new ArrayList<>();
    }

    static class Submission {
        String id, missionId, teamId, userId, notes = "", deleteReason = "";
        String mediaKey, thumbKey = "", answer, mediaId;
        int type, source;
        double latitude, longitude;
        boolean uploaded, approved, deleted;
        Date timestamp;
    }

    static class Bonus {
        String id, gameId, teamId, submissionId, message;
        long points;
        boolean deleted;
        Date timestamp;
    }

    static class Reaction {
        String id, submissionId, userId;
        int type = 1;
        boolean deleted;
    }

    static class Message {
        String id, gameId, senderId, recipientTeamId, body;
        Date timestamp;
    }

    static class Notification {
        String id, gameId, creatorId, teamId, submissionId, messageId, bonusId;
        int type;
        Date timestamp;
        final List<String> missionIds = new ArrayList<>();
    }

    static class MemberNotification {
        String id, notificationId, memberId;
        boolean displayed, read, deleted;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Game> games = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Mission> missions = new LinkedHashMap<>();
    final Map<String, Submission> submissions = new LinkedHashMap<>();
    final Map<String, Bonus> bonuses = new LinkedHashMap<>();
    final Map<String, Reaction> reactions = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    final Map<String, Notification> notifications = new LinkedHashMap<>();
    final Map<String, MemberNotification> memberNotifications = new LinkedHashMap<>();
    final Map<String, byte[]> media = new HashMap<>();

    private final Map<String, Integer> lastIds = new HashMap<>();
    private int receiptCounter;

    //region Seed

    ServerState(JSONObject seed) throws JSONException {
        long now = System.currentTimeMillis();

        JSONArray array = seed.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            User u = new User();
            u.id = seedId("users", o);
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.email = o.optString("email");
            u.picture = o.optString("picture");
            u.organizer = o.optBoolean("organizer");
            u.organization = o.isNull("organization") ? null : o.optString("organization", null);
            users.put(u.id, u);
        }

        array = seed.getJSONArray("games");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Game g = new Game();
            g.id = seedId("games", o);
            g.name = o.getString("name");
            g.description = o.optString("description");
            g.hashtag = o.optString("hashtag");
            g.code = o.getString("code");
            g.password = o.optString("password");
            g.location = o.optString("location");
            g.gameTos = o.optString("game_tos");
            g.assetPath = o.optString("asset_path");
            g.coverPhotoPath = o.optString("cover_photo_path");
            g.organizer = userIdByName(o.optString("organizer"));
            g.start = o.has("start_hours") ? new Date(now + (long) (o.getDouble("start_hours") * HOUR)) : null;
            g.end = o.has("end_hours") ? new Date(now + (long) (o.getDouble("end_hours") * HOUR)) : null;
            g.latitude = o.optDouble("latitude", -999);
            g.longitude = o.optDouble("longitude", -999);
            g.recommended = o.optBoolean("recommended");
            g.searchable = o.optBoolean("searchable", true);
            g.teamsEnabled = o.optBoolean("teams_enabled");
            g.teamCreationEnabled = o.optBoolean("team_creation_enabled");
            g.reactionsEnabled = o.optBoolean("reactions_enabled");
            g.pushEnabled = o.optBoolean("push_notifications_enabled");
            g.emailSharingEnabled = o.optBoolean("email_sharing_enabled");
            g.submissionApproval = o.optBoolean("submission_approval");
            g.deleted = o.optBoolean("deleted");
            g.maxMembers = o.optInt("max_members");
            g.sortPriority = o.optInt("sort_priority");
            JSONArray invited = o.optJSONArray("invited");
            for (int j = 0; invited != null && j < invited.length(); j++) {
                g.invited.add(userIdByName(invited.getString(j)));
            }
            games.put(g.id, g);
        }

        array = seed.getJSONArray("teams");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Team t = new Team();
            t.id = seedId("teams", o);
            t.gameId = o.getString("game");
            t.name = o.getString("name");
            t.password = o.optString("password");
            t.picture = o.optString("picture");
            t.organizerCreated = o.optBoolean("organizer_created");
            t.deleted = o.optBoolean("deleted");
            teams.put(t.id, t);
        }

        array = seed.getJSONArray("members");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Member m = new Member();
            m.id = seedId("members", o);
            m.teamId = o.getString("team");
            m.userId = userIdByName(o.getString("user"));
            m.deleted = o.optBoolean("deleted");
            members.put(m.id, m);
        }

        array = seed.getJSONArray("missions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Mission m = new Mission();
            m.id = seedId("missions", o);
            m.gameId = o.getString("game");
            m.type = o.getInt("type");
            m.name = o.getString("name");
            m.description = o.optString("description");
            m.points = o.getLong("points");
            m.order = o.optInt("order");
            m.status = o.getInt("status");
            m.feedVisibility = o.optInt("feed_visibility");
            m.cameraRoll = o.optBoolean("camera_roll");
            m.hint = o.optString("hint");
            m.extra = o.optString("extra");
            m.unlockPoints = o.optLong("unlock_points");
            m.deleted = o.optBoolean("deleted");
            m.expiry = o.has("expires_in_hours") ? new Date(now + (long) (o.getDouble("expires_in_hours") * HOUR)) : null;
            m.latitude = o.optDouble("latitude", 0);
            m.longitude = o.optDouble("longitude", 0);
            m.radius = o.optDouble("radius_m", 100);
            JSONArray answers = o.optJSONArray("answers");
            for (int j = 0; answers != null && j < answers.length(); j++) {
                m.answers.add(answers.getString(j));
            }
            missions.put(m.id, m);
        }

        array = seed.getJSONArray("submissions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Submission s = new Submission();
            s.id = seedId("submissions", o);
            s.missionId = o.getString("mission");
            s.teamId = o.getString("team");
            s.userId = userIdByName(o.getString("user"));
            s.type = o.getInt("type");
            s.notes = o.optString("notes");
            s.mediaKey = o.isNull("media") ? null : o.optString("media", null);
            s.thumbKey = o.optString("thumb");
            s.answer = o.isNull("answer") ? null : o.optString("answer", null);
            s.latitude = o.optDouble("latitude", 0);
            s.longitude = o.optDouble("longitude", 0);
            s.approved = o.optBoolean("approved", true);
            s.uploaded = o.optBoolean("uploaded", true);
            s.deleted = o.optBoolean("deleted");
            s.deleteReason = o.optString("delete_reason");
            s.timestamp = new Date(now - (long) (o.optDouble("hours_ago", 1) * HOUR));
            s.mediaId = s.mediaKey != null ? s.id : null;
            submissions.put(s.id, s);
        }

        array = seed.getJSONArray("bonuses");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Bonus b = new Bonus();
            b.id = seedId("bonuses", o);
            b.gameId = o.getString("game");
            b.teamId = o.getString("team");
            b.submissionId = o.isNull("submission") ? null : o.optString("submission", null);
            b.message = o.getString("message");
            b.points = o.getLong("points");
            b.timestamp = new Date(now - (long) (o.optDouble("hours_ago", 1) * HOUR));
            bonuses.put(b.id, b);
        }

        array = seed.getJSONArray("reactions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Reaction r = new Reaction();
            r.id = seedId("reactions", o);
            r.submissionId = o.getString("submission");
            r.userId = userIdByName(o.getString("user"));
            reactions.put(r.id, r);
        }

        array = seed.getJSONArray("messages");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Message m = new Message();
            m.id = seedId("messages", o);
            m.gameId = o.getString("game");
            m.senderId = userIdByName(o.getString("sender"));
            m.recipientTeamId = o.isNull("recipient") ? null : o.optString("recipient", null);
            m.body = o.getString("body");
            m.timestamp = new Date(now - (long) (o.optDouble("hours_ago", 1) * HOUR));
            messages.put(m.id, m);
        }

        array = seed.getJSONArray("notifications");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Notification n = new Notification();
            n.id = seedId("notifications", o);
            n.gameId = o.getString("game");
            n.type = o.getInt("type");
            n.creatorId = userIdByName(o.getString("creator"));
            n.teamId = o.isNull("team") ? null : o.optString("team", null);
            n.submissionId = o.isNull("submission") ? null : o.optString("submission", null);
            n.messageId = o.isNull("message") ? null : o.optString("message", null);
            n.bonusId = o.isNull("bonus") ? null : o.optString("bonus", null);
            n.timestamp = new Date(now - (long) (o.optDouble("hours_ago", 1) * HOUR));
            JSONArray missionIds = o.optJSONArray("missions");
            for (int j = 0; missionIds != null && j < missionIds.length(); j++) {
                n.missionIds.add(missionIds.getString(j));
            }
            notifications.put(n.id, n);
            ArrayList<String> readBy = new ArrayList<>();
            JSONArray readJson = o.optJSONArray("read_by");
            for (int j = 0; readJson != null && j < readJson.length(); j++) {
                readBy.add(userIdByName(readJson.getString(j)));
            }
            deliver(n, readBy);
        }

        JSONObject mediaJson = seed.optJSONObject("media");
        if (mediaJson != null) {
            for (java.util.Iterator<String> keys = mediaJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                media.put(key, Base64.getDecoder().decode(mediaJson.getString(key)));
            }
        }
    }

    private String seedId(String kind, JSONObject o) throws JSONException {
        String id = o.getString("id");
        int value = Integer.parseInt(id);
        Integer last = lastIds.get(kind);
        if (last == null || value > last) {
            lastIds.put(kind, value);
        }
        return id;
    }

    private String nextId(String kind) {
        Integer last = lastIds.get(kind);
        int next = (last == null ? 0 : last) + 1;
        lastIds.put(kind, next);
        return String.valueOf(next);
    }

    private String userIdByName(String username) {
        if (username == null || username.length() == 0) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u.id;
            }
        }
        throw new IllegalArgumentException("seed names an unknown user: " + username);
    }

    /**
     * Gives a notification to every current member of its team, or of its game when it has no
     * team (message recipient or bonus team count as its team).
     */
    private void deliver(Notification n, List<String> readBy) {
        String teamId = notificationTeamId(n);
        for (Member m : members.values()) {
            Team t = teams.get(m.teamId);
            if (m.deleted || t == null || !t.gameId.equals(n.gameId) || (teamId != null && !teamId.equals(m.teamId))) {
                continue;
            }
            MemberNotification mn = new MemberNotification();
            mn.id = nextId("member_notifications");
            mn.notificationId = n.id;
            mn.memberId = m.id;
            mn.read = readBy.contains(m.userId);
            mn.displayed = mn.read;
            memberNotifications.put(mn.id, mn);
        }
    }

    private String notificationTeamId(Notification n) {
        if (n.teamId != null) {
            return n.teamId;
        }
        if (n.messageId != null && messages.get(n.messageId) != null) {
            return messages.get(n.messageId).recipientTeamId;
        }
        if (n.bonusId != null && bonuses.get(n.bonusId) != null) {
            return bonuses.get(n.bonusId).teamId;
        }
        if (n.submissionId != null && submissions.get(n.submissionId) != null) {
            return submissions.get(n.submissionId).teamId;
        }
        return null;
    }

    //endregion

    //region Rendering

    static String uri(String kind, String id) {
        return API + kind + "/" + id + "/";
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    JSONObject userJson(User u, boolean self) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("resource_uri", uri("users", u.id));
        o.put("username", u.username);
        o.put("guest_account", u.guest);
        o.put("display_picture", u.picture);
        o.put("email", self ? u.email : "");
        o.put("fb_id", "");
        o.put("access_token", "");
        return o;
    }

    JSONObject signedInUserJson(User u) throws JSONException {
        return userJson(u, true).put("api_key", u.apiKey);
    }

    JSONObject gameJson(Game g, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.id);
        o.put("resource_uri", uri("games", g.id));
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("hashtag", g.hashtag);
        o.put("latitude", g.latitude);
        o.put("longitude", g.longitude);
        if (g.start != null) o.put("start_date", date(g.start));
        if (g.end != null) o.put("complete_date", date(g.end));
        o.put("password", g.password.length() > 0);
        o.put("location", g.location);
        o.put("recommended", g.recommended);
        o.put("asset_path", g.assetPath);
        o.put("cover_photo_path", g.coverPhotoPath);
        o.put("game_tos", g.gameTos);
        o.put("teams_enabled", g.teamsEnabled);
        boolean precreated = false;
        for (Team t : teams.values()) {
            precreated |= t.gameId.equals(g.id) && t.organizerCreated && !t.deleted;
        }
        o.put("any_teams_precreated", precreated);
        o.put("team_creation_enabled", g.teamCreationEnabled);
        o.put("invited", viewer != null && g.invited.contains(viewer.id));
        o.put("deleted", g.deleted);
        o.put("reactions_enabled", g.reactionsEnabled);
        o.put("push_notifications_enabled", g.pushEnabled);
        o.put("email_sharing_enabled", g.emailSharingEnabled);
        o.put("submission_approval", g.submissionApproval);
        o.put("sort_priority", g.sortPriority);
        o.put("is_member", viewer != null && memberOf(viewer, g.id) != null);
        return o;
    }

    JSONObject teamJson(Team t, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("resource_uri", uri("teams", t.id));
        o.put("name", t.name);
        o.put("display_picture", t.picture);
        o.put("points", teamPoints(t.id));
        o.put("num_members", activeMembers(t.id).size());
        o.put("organizer_created", t.organizerCreated);
        o.put("has_password", t.password.length() > 0);
        boolean mine = viewer != null && isOnTeam(viewer, t.id);
        o.put("password", mine ? t.password : "");
        o.put("game", uri("games", t.gameId));
        o.put("deleted", t.deleted);
        return o;
    }

    JSONObject memberJson(Member m, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("resource_uri", uri("members", m.id));
        o.put("team", teamJson(teams.get(m.teamId), viewer));
        User u = users.get(m.userId);
        o.put("user", userJson(u, viewer != null && viewer.id.equals(u.id)));
        o.put("deleted", m.deleted);
        int undisplayed = 0;
        for (MemberNotification mn : memberNotifications.values()) {
            if (mn.memberId.equals(m.id) && !mn.deleted && !mn.displayed && listed(notifications.get(mn.notificationId))) {
                undisplayed++;
            }
        }
        o.put("undisplayed_notifications", undisplayed);
        return o;
    }

    JSONObject missionJson(Mission m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("resource_uri", uri("missions", m.id));
        o.put("type", m.type);
        o.put("feed_visibility", m.feedVisibility);
        o.put("name", m.name);
        o.put("points", m.points);
        o.put("order", m.order);
        o.put("description", m.description);
        o.put("deleted", m.deleted);
        o.put("hint", m.hint);
        o.put("extra", m.extra);
        o.put("game", uri("games", m.gameId));
        o.put("status", missionStatus(m));
        o.put("camera_roll_uploads_enabled", m.cameraRoll);
        for (Notification n : notifications.values()) {
            if (n.missionIds.contains(m.id)) {
                if (n.type == 7) o.put("release_notification", uri("notifications", n.id));
                if (n.type == 8) o.put("expiry_notification", uri("notifications", n.id));
            }
        }
        return o;
    }

    JSONObject submissionJson(Submission s, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", s.id);
        o.put("resource_uri", uri("submissions", s.id));
        o.put("type", s.type);
        o.put("team", teamJson(teams.get(s.teamId), viewer));
        o.put("mission", uri("missions", s.missionId));
        o.put("notes", s.notes);
        o.put("delete_reason", s.deleteReason);
        o.put("short_url", "");
        o.put("share_key", "s" + s.id);
        o.put("timestamp", date(s.timestamp));
        o.put("deleted", s.deleted);
        o.put("uploaded", s.uploaded);
        o.put("submitted", true);
        o.put("approved", s.approved);
        JSONArray bonusArray = new JSONArray();
        for (Bonus b : bonuses.values()) {
            if (s.id.equals(b.submissionId)) bonusArray.put(bonusJson(b));
        }
        o.put("bonuses", bonusArray);
        o.put("reaction_counts", new JSONArray().put(reactionCountJson(s.id)));
        if (viewer != null) {
            for (Reaction r : reactions.values()) {
                if (r.submissionId.equals(s.id) && r.userId.equals(viewer.id) && !r.deleted) {
                    o.put("my_reaction", reactionJson(r));
                }
            }
        }
        if (s.type == 0 || s.type == 1) {
            JSONObject ms = new JSONObject();
            ms.put("id", s.mediaId);
            ms.put("resource_uri", uri("media_submissions", s.mediaId));
            ms.put("s3_url", s.mediaKey);
            ms.put("s3_url_thumb", s.thumbKey);
            ms.put("source", s.source);
            o.put("media_submission", ms);
        } else if (s.type == 3) {
            o.put("text_submission", new JSONObject().put("id", s.id).put("resource_uri", uri("text_submissions", s.id)).put("answer", s.answer));
        } else if (s.type == 4) {
            o.put("gps_submission", new JSONObject().put("id", s.id).put("resource_uri", uri("gps_submissions", s.id))
                    .put("latitude", s.latitude).put("longitude", s.longitude));
        }
        return o;
    }

    JSONObject bonusJson(Bonus b) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", b.id);
        o.put("resource_uri", uri("bonuses", b.id));
        o.put("game", uri("games", b.gameId));
        o.put("team", uri("teams", b.teamId));
        o.put("submission", b.submissionId != null ? uri("submissions", b.submissionId) : "");
        o.put("message", b.message);
        o.put("points", b.points);
        o.put("deleted", b.deleted);
        o.put("timestamp", date(b.timestamp));
        return o;
    }

    JSONObject reactionJson(Reaction r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        o.put("resource_uri", uri("reactions", r.id));
        o.put("reaction_type", r.type);
        o.put("deleted", r.deleted);
        o.put("submission", uri("submissions", r.submissionId));
        o.put("user", uri("users", r.userId));
        return o;
    }

    JSONObject reactionCountJson(String submissionId) throws JSONException {
        int count = 0;
        for (Reaction r : reactions.values()) {
            if (r.submissionId.equals(submissionId) && !r.deleted && r.type == 1) count++;
        }
        JSONObject o = new JSONObject();
        o.put("id", submissionId);
        o.put("resource_uri", uri("reaction_counts", submissionId));
        o.put("reaction_type", 1);
        o.put("count", count);
        o.put("submission", uri("submissions", submissionId));
        return o;
    }

    JSONObject messageJson(Message m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("resource_uri", uri("messages", m.id));
        o.put("sender", userJson(users.get(m.senderId), false));
        if (m.recipientTeamId != null) o.put("recipient", uri("teams", m.recipientTeamId));
        o.put("body", m.body);
        o.put("timestamp", date(m.timestamp));
        o.put("deleted", false);
        return o;
    }

    JSONObject notificationJson(Notification n, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", n.id);
        o.put("resource_uri", uri("notifications", n.id));
        o.put("type", n.type);
        o.put("timestamp", date(n.timestamp));
        o.put("deleted", false);
        User creator = users.get(n.creatorId);
        o.put("creator", userJson(creator, false));
        o.put("game", uri("games", n.gameId));
        // The team a notification concerns: its own, or that of its message, bonus or submission.
        String teamId = notificationTeamId(n);
        if (teamId != null) o.put("team", teamJson(teams.get(teamId), viewer));
        if (n.submissionId != null) o.put("submission", submissionJson(submissions.get(n.submissionId), viewer));
        if (n.messageId != null) o.put("message", messageJson(messages.get(n.messageId)));
        if (n.bonusId != null) o.put("bonus", bonusJson(bonuses.get(n.bonusId)));
        if (n.type == 7 || n.type == 8) {
            JSONArray uris = new JSONArray();
            for (String missionId : n.missionIds) uris.put(uri("missions", missionId));
            o.put(n.type == 7 ? "release_missions" : "expiry_missions", uris);
        }
        return o;
    }

    JSONObject memberNotificationJson(MemberNotification mn, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", mn.id);
        o.put("resource_uri", uri("member_notifications", mn.id));
        o.put("notification", notificationJson(notifications.get(mn.notificationId), viewer));
        o.put("member", memberJson(members.get(mn.memberId), viewer));
        o.put("displayed", mn.displayed);
        o.put("read", mn.read);
        o.put("deleted", mn.deleted);
        return o;
    }

    static JSONObject list(JSONArray objects, int offset, int limit) throws JSONException {
        JSONObject meta = new JSONObject().put("total_count", objects.length()).put("offset", offset).put("limit", limit);
        return new JSONObject().put("meta", meta).put("objects", objects);
    }

    static JSONObject list(JSONArray objects) throws JSONException {
        return list(objects, 0, objects.length());
    }

    //endregion

    //region Rules

    boolean listed(Notification n) {
        if (n == null) return false;
        for (int type : LISTED_NOTIFICATION_TYPES) {
            if (type == n.type) return true;
        }
        return false;
    }

    int missionStatus(Mission m) {
        if (m.status == 1 && m.expiry != null && m.expiry.before(new Date())) {
            return 2;
        }
        return m.status;
    }

    boolean gameEnded(Game g) {
        return g.start != null && g.start.before(new Date()) && (g.end == null || g.end.before(new Date()));
    }

    boolean gameStarted(Game g) {
        return g.start != null && g.start.before(new Date());
    }

    List<Member> activeMembers(String teamId) {
        ArrayList<Member> result = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.teamId.equals(teamId) && !m.deleted) result.add(m);
        }
        return result;
    }

    boolean isOnTeam(User u, String teamId) {
        for (Member m : activeMembers(teamId)) {
            if (m.userId.equals(u.id)) return true;
        }
        return false;
    }

    /**
     * The user's current member in a game, or null.
     */
    Member memberOf(User u, String gameId) {
        for (Member m : members.values()) {
            Team t = teams.get(m.teamId);
            if (!m.deleted && m.userId.equals(u.id) && t != null && !t.deleted && t.gameId.equals(gameId)) return m;
        }
        return null;
    }

    /**
     * Points of approved, uploaded submissions plus bonuses and penalties.
     */
    long teamPoints(String teamId) {
        long points = 0;
        for (Submission s : submissions.values()) {
            Mission m = missions.get(s.missionId);
            if (s.teamId.equals(teamId) && !s.deleted && s.uploaded && s.approved && m != null && !m.deleted) {
                points += m.points;
            }
        }
        for (Bonus b : bonuses.values()) {
            if (b.teamId.equals(teamId) && !b.deleted) points += b.points;
        }
        return points;
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    User userByApiKey(String username, String apiKey) {
        for (User u : users.values()) {
            if (!u.deleted && apiKey != null && apiKey.equals(u.apiKey) && u.username.equals(username)) return u;
        }
        return null;
    }

    private User userByName(String username) {
        for (User u : users.values()) {
            if (!u.deleted && u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    private static Failure badRequest(String code, String message) {
        return new Failure(400, code, message);
    }

    private static Failure notFound() {
        return new Failure(404, "not_found", "Not found.");
    }

    private static <T> T found(T value) {
        if (value == null) throw notFound();
        return value;
    }

    //endregion

    //region Account

    Reply login(Params p) throws JSONException {
        User u = userByName(p.string("username"));
        if (u == null || u.guest || !u.password.equals(p.string("password"))) {
            throw new Failure(401, "invalid_credentials", "Incorrect username or password.");
        }
        if (u.apiKey == null) {
            u.apiKey = UUID.randomUUID().toString().replace("-", "");
        }
        return new Reply(200, signedInUserJson(u));
    }

    Reply register(Params p, User viewer) throws JSONException {
        String username = p.string("username").trim();
        String password = p.string("password");
        String email = p.string("email").trim();
        if (username.length() < 4 || !username.matches("[A-Za-z0-9._-]+")) {
            throw badRequest("invalid", "Usernames need 4 or more letters, numbers, periods, dashes or underscores.");
        }
        if (password.length() < 4) {
            throw badRequest("invalid", "Please enter a password that is at least 4 characters long.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw badRequest("invalid", "Please enter a valid email address.");
        }
        User existing = userByName(username);
        String guestId = p.string("guest_id");
        User guest = guestId.length() > 0 && viewer != null && viewer.id.equals(guestId) && viewer.guest ? viewer : null;
        if (existing != null && existing != guest) {
            throw badRequest("username_taken", "That username is already taken.");
        }
        for (User u : users.values()) {
            if (!u.deleted && u != guest && u.email != null && u.email.equalsIgnoreCase(email)) {
                throw badRequest("email_taken", "That email address is already in use.");
            }
        }
        User u = guest;
        if (u == null) {
            u = new User();
            u.id = nextId("users");
            users.put(u.id, u);
        }
        u.username = username;
        u.password = password;
        u.email = email;
        u.guest = false;
        if (p.file("display_picture") != null) {
            u.picture = storeMedia("users/", p.file("display_picture"));
        }
        if (u.apiKey == null) {
            u.apiKey = UUID.randomUUID().toString().replace("-", "");
        }
        return new Reply(201, signedInUserJson(u));
    }

    Reply registerGuest() throws JSONException {
        User u = new User();
        u.id = nextId("users");
        u.username = "guest_" + u.id;
        u.password = "";
        u.guest = true;
        u.apiKey = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return new Reply(201, signedInUserJson(u));
    }

    Reply logout(User viewer) throws JSONException {
        viewer.apiKey = null;
        return new Reply(200, new JSONObject());
    }

    Reply registerDevice(User viewer, Params p) throws JSONException {
        String token = p.string("token");
        for (User u : users.values()) u.deviceTokens.remove(token);
        if (token.length() > 0) viewer.deviceTokens.add(token);
        return new Reply(200, new JSONObject().put("registered", true));
    }

    Reply unregisterDevice(Params p) throws JSONException {
        String token = p.string("token");
        for (User u : users.values()) u.deviceTokens.remove(token);
        return new Reply(200, new JSONObject().put("registered", false));
    }

    Reply userRole(User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("isGameOrganizer", viewer.organizer);
        o.put("nameOfOwnedOrganization", viewer.organization != null ? viewer.organization : JSONObject.NULL);
        return new Reply(200, o);
    }

    Reply deleteAccount(User viewer) throws JSONException {
        if (viewer.organization != null) {
            throw new Failure(403, "organization_owner", "Owners of an organization can't delete their account here.");
        }
        viewer.deleted = true;
        viewer.apiKey = null;
        viewer.deviceTokens.clear();
        for (Member m : members.values()) {
            if (m.userId.equals(viewer.id)) m.deleted = true;
        }
        receiptCounter++;
        return new Reply(200, new JSONObject().put("receiptId", "deletion-" + viewer.id + "-" + receiptCounter));
    }

    //endregion

    //region Games and teams

    Reply listGames(Params p, User viewer) throws JSONException {
        JSONArray result = new JSONArray();
        if (p.has("code")) {
            String code = p.string("code").trim();
            for (Game g : games.values()) {
                if (!g.deleted && g.code.equalsIgnoreCase(code)) result.put(gameJson(g, viewer));
            }
        } else if (p.has("search")) {
            String search = p.string("search").trim().toLowerCase(Locale.US);
            for (Game g : games.values()) {
                if (!g.deleted && g.searchable && g.name.toLowerCase(Locale.US).contains(search)) result.put(gameJson(g, viewer));
            }
        } else if (p.has("latitude") && p.has("longitude")) {
            double latitude = p.number("latitude");
            double longitude = p.number("longitude");
            for (Game g : games.values()) {
                boolean live = gameStarted(g) && !gameEnded(g);
                if (!g.deleted && g.searchable && live && g.latitude != -999
                        && distanceMetres(latitude, longitude, g.latitude, g.longitude) <= 50000) {
                    result.put(gameJson(g, viewer));
                }
            }
        } else if (p.bool("mine")) {
            List<String> ids = p.list("ids");
            for (Game g : games.values()) {
                if ((viewer != null && memberOf(viewer, g.id) != null) || ids.contains(g.id)) result.put(gameJson(g, viewer));
            }
        } else {
            throw badRequest("invalid", "Give search, code, latitude and longitude, or mine.");
        }
        return new Reply(200, list(result));
    }

    Reply game(String id, User viewer) throws JSONException {
        return new Reply(200, gameJson(found(games.get(id)), viewer));
    }

    Reply checkGamePassword(String id, Params p) throws JSONException {
        Game g = found(games.get(id));
        return new Reply(200, new JSONObject().put("valid", g.password.length() == 0 || g.password.equals(p.string("password"))));
    }

    Reply checkTeamPassword(String id, Params p) throws JSONException {
        Team t = found(teams.get(id));
        return new Reply(200, new JSONObject().put("valid", t.password.length() == 0 || t.password.equals(p.string("password"))));
    }

    Reply listTeams(Params p, User viewer) throws JSONException {
        String gameId = p.string("game");
        ArrayList<Team> result = new ArrayList<>();
        for (Team t : teams.values()) {
            if (t.gameId.equals(gameId) && !t.deleted) result.add(t);
        }
        Collections.sort(result, new Comparator<Team>() {
            @Override
            public int compare(Team a, Team b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        JSONArray array = new JSONArray();
        for (Team t : result) array.put(teamJson(t, viewer));
        return new Reply(200, list(array));
    }

    Reply team(String id, User viewer) throws JSONException {
        return new Reply(200, teamJson(found(teams.get(id)), viewer));
    }

    private void checkGameEntry(Game g, User viewer, Params p) {
        if (g.password.length() > 0 && !g.invited.contains(viewer.id) && !g.password.equals(p.string("game_password"))) {
            throw new Failure(403, "wrong_password", "The game password is incorrect.");
        }
    }

    private Member addMember(User viewer, Team t, Params p) {
        Member m = new Member();
        m.id = nextId("members");
        m.teamId = t.id;
        m.userId = viewer.id;
        m.email = p.string("email");
        members.put(m.id, m);
        return m;
    }

    Reply createTeam(User viewer, Params p) throws JSONException {
        Game g = found(games.get(p.string("g_id")));
        if (g.deleted || !g.teamCreationEnabled) {
            throw new Failure(403, "team_creation_disabled", "New teams can't be created in this game.");
        }
        checkGameEntry(g, viewer, p);
        if (memberOf(viewer, g.id) != null) {
            throw badRequest("already_member", "You are already playing this game.");
        }
        String name = p.string("name").trim();
        if (name.length() == 0) {
            throw badRequest("invalid", "A name is required.");
        }
        for (Team other : teams.values()) {
            if (other.gameId.equals(g.id) && !other.deleted && other.name.equalsIgnoreCase(name)) {
                throw badRequest("duplicate_name", "That name is already taken.");
            }
        }
        Team t = new Team();
        t.id = nextId("teams");
        t.gameId = g.id;
        t.name = name;
        t.password = p.string("password");
        if (p.file("display_picture") != null) {
            t.picture = storeMedia("teams/", p.file("display_picture"));
        } else {
            t.picture = p.string("display_picture");
        }
        teams.put(t.id, t);
        return new Reply(201, memberJson(addMember(viewer, t, p), viewer));
    }

    Reply editTeam(String id, User viewer, Params p) throws JSONException {
        Team t = found(teams.get(id));
        if (!isOnTeam(viewer, t.id)) {
            throw new Failure(403, "not_member", "Only members can edit this team.");
        }
        if (p.has("name")) {
            String name = p.string("name").trim();
            if (name.length() == 0) {
                throw badRequest("invalid", "A name is required.");
            }
            for (Team other : teams.values()) {
                if (other != t && other.gameId.equals(t.gameId) && !other.deleted && other.name.equalsIgnoreCase(name)) {
                    throw badRequest("duplicate_name", "That name is already taken.");
                }
            }
            t.name = name;
        }
        if (p.has("password")) {
            t.password = p.string("password");
        }
        if (p.file("display_picture") != null) {
            t.picture = storeMedia("teams/", p.file("display_picture"));
        }
        return new Reply(200, teamJson(t, viewer));
    }

    Reply joinTeam(User viewer, Params p) throws JSONException {
        Team t = found(teams.get(p.string("team_id")));
        if (t.deleted) {
            throw badRequest("team_deleted", "This team was deleted.");
        }
        Game g = games.get(t.gameId);
        Member existing = memberOf(viewer, g.id);
        if (existing != null) {
            if (existing.teamId.equals(t.id)) {
                return new Reply(200, memberJson(existing, viewer));
            }
            throw badRequest("already_member", "You are already playing this game.");
        }
        // The lobby asks for a team's passcode or else the game password: a passcode admits on its own.
        if (t.password.length() == 0) {
            checkGameEntry(g, viewer, p);
        }
        if (t.password.length() > 0 && !t.password.equals(p.string("password"))) {
            throw new Failure(403, "wrong_password", "The team passcode is incorrect.");
        }
        if (g.maxMembers > 0 && activeMembers(t.id).size() >= g.maxMembers) {
            throw badRequest("max_users", "This team is full.");
        }
        return new Reply(201, memberJson(addMember(viewer, t, p), viewer));
    }

    Reply listMembers(Params p, User viewer) throws JSONException {
        JSONArray result = new JSONArray();
        if (p.bool("mine")) {
            JSONArray gameArray = new JSONArray();
            ArrayList<String> gameIds = new ArrayList<>();
            for (Member m : members.values()) {
                if (!m.userId.equals(viewer.id)) continue;
                result.put(memberJson(m, viewer));
                String gameId = teams.get(m.teamId).gameId;
                if (!gameIds.contains(gameId)) {
                    gameIds.add(gameId);
                    gameArray.put(gameJson(games.get(gameId), viewer));
                }
            }
            return new Reply(200, list(result).put("games", gameArray));
        }
        for (Member m : activeMembers(p.string("team"))) {
            result.put(memberJson(m, viewer));
        }
        return new Reply(200, list(result));
    }

    Reply member(String id, User viewer) throws JSONException {
        return new Reply(200, memberJson(found(members.get(id)), viewer));
    }

    Reply updateMember(String id, User viewer, Params p) throws JSONException {
        Member m = found(members.get(id));
        if (!m.userId.equals(viewer.id)) {
            throw new Failure(403, "not_member", "This is not your membership.");
        }
        if (p.bool("deleted")) {
            m.deleted = true;
        }
        return new Reply(200, memberJson(m, viewer));
    }

    Reply listBonuses(Params p) throws JSONException {
        JSONArray result = new JSONArray();
        for (Bonus b : bonuses.values()) {
            if (b.teamId.equals(p.string("team"))) result.put(bonusJson(b));
        }
        return new Reply(200, list(result));
    }

    //endregion

    //region Missions

    Reply listMissions(Params p) throws JSONException {
        JSONArray result = new JSONArray();
        if (p.has("notification")) {
            Notification n = found(notifications.get(p.string("notification")));
            for (String missionId : n.missionIds) {
                Mission m = missions.get(missionId);
                if (m != null && !m.deleted) result.put(missionJson(m));
            }
        } else {
            for (Mission m : missions.values()) {
                if (m.gameId.equals(p.string("game")) && !m.deleted) result.put(missionJson(m));
            }
        }
        return new Reply(200, list(result));
    }

    Reply mission(String id) throws JSONException {
        return new Reply(200, missionJson(found(missions.get(id))));
    }

    Reply upcomingExpirations(Params p) throws JSONException {
        JSONArray result = new JSONArray();
        Date now = new Date();
        for (Mission m : missions.values()) {
            boolean wanted = p.has("mission") ? m.id.equals(p.string("mission")) : m.gameId.equals(p.string("game"));
            if (wanted && !m.deleted && m.status == 1 && m.expiry != null && m.expiry.after(now)) {
                result.put(new JSONObject().put("resource_uri", uri("missions", m.id)).put("upcoming_expiry_date", date(m.expiry)));
            }
        }
        return new Reply(200, list(result));
    }

    //endregion

    //region Submissions

    /**
     * A team's own submissions (deleted ones too, so removals reach the app) or, for other teams,
     * what the feed would show of them.
     */
    Reply listSubmissions(Params p, User viewer) throws JSONException {
        ArrayList<Submission> result = new ArrayList<>();
        int offset = 0;
        int limit = Integer.MAX_VALUE;
        if (p.has("team")) {
            String teamId = p.string("team");
            boolean own = isOnTeam(viewer, teamId);
            for (Submission s : submissions.values()) {
                if (s.teamId.equals(teamId) && (own || (!s.deleted && s.uploaded && s.approved))) result.add(s);
            }
        } else {
            Game g = found(games.get(p.string("game")));
            for (Submission s : submissions.values()) {
                Mission m = missions.get(s.missionId);
                Team t = teams.get(s.teamId);
                boolean visible = m != null && (m.feedVisibility == 0 || (m.feedVisibility == 1 && gameEnded(g)) || isOnTeam(viewer, s.teamId));
                if (m != null && m.gameId.equals(g.id) && !s.deleted && s.uploaded && s.approved && !t.deleted && visible) result.add(s);
            }
            offset = (int) p.number("offset");
            limit = p.has("limit") ? (int) p.number("limit") : 20;
        }
        Collections.sort(result, new Comparator<Submission>() {
            @Override
            public int compare(Submission a, Submission b) {
                return b.timestamp.compareTo(a.timestamp);
            }
        });
        JSONArray array = new JSONArray();
        for (int i = offset; i < result.size() && i - offset < limit; i++) {
            array.put(submissionJson(result.get(i), viewer));
        }
        JSONObject reply = list(array, offset, limit == Integer.MAX_VALUE ? result.size() : limit);
        reply.getJSONObject("meta").put("total_count", result.size());
        return new Reply(200, reply);
    }

    Reply createSubmission(User viewer, Params p) throws JSONException {
        Mission m = missions.get(p.string("m_id"));
        if (m == null || m.deleted) {
            throw new Failure(410, "mission_removed", "This mission was removed.");
        }
        Team t = teams.get(p.string("t_id"));
        if (t == null || t.deleted || !isOnTeam(viewer, t.id) || !t.gameId.equals(m.gameId)) {
            throw new Failure(403, "kicked_out", "You are no longer part of this game.");
        }
        Game g = games.get(m.gameId);
        if (gameEnded(g)) {
            throw new Failure(409, "game_over", "This game is over.");
        }
        int status = missionStatus(m);
        if (status == 2) {
            throw new Failure(409, "mission_expired", "This mission has expired.");
        }
        if (status != 1 || !gameStarted(g)) {
            throw new Failure(409, "mission_hidden", "This mission is not available.");
        }
        if (m.unlockPoints > teamPoints(t.id)) {
            throw new Failure(409, "milestone", "This mission needs more points.");
        }
        int type = (int) p.number("type");
        Submission s = new Submission();
        s.type = type;
        if (type == 3) {
            s.answer = p.object("text_submission").optString("answer").trim();
            if (!answerMatches(m, s.answer)) {
                throw badRequest("incorrect", "That answer is not correct.");
            }
        } else if (type == 4) {
            JSONObject gps = p.object("gps_submission");
            s.latitude = gps.optDouble("latitude", -999);
            s.longitude = gps.optDouble("longitude", -999);
            if (distanceMetres(s.latitude, s.longitude, m.latitude, m.longitude) > m.radius) {
                throw badRequest("incorrect", "That place is too far from the mission's location.");
            }
        } else if (type == 0 || type == 1) {
            JSONObject mediaJson = p.object("media_submission");
            String key = mediaJson.optString("s3_url");
            s.mediaKey = key.substring(key.lastIndexOf('/') + 1);
            if (s.mediaKey.length() == 0) {
                throw badRequest("invalid", "A media key is required.");
            }
            String thumb = mediaJson.optString("s3_url_thumb");
            s.thumbKey = thumb.substring(thumb.lastIndexOf('/') + 1);
            s.source = mediaJson.optInt("source");
        } else {
            throw badRequest("invalid", "Unknown submission type.");
        }
        // A new submission replaces the team's earlier one for the mission.
        for (Submission old : submissions.values()) {
            if (old.teamId.equals(t.id) && old.missionId.equals(m.id) && !old.deleted) {
                old.deleted = true;
                old.deleteReason = "Replaced by a new submission.";
            }
        }
        s.id = nextId("submissions");
        s.mediaId = s.mediaKey != null ? s.id : null;
        s.missionId = m.id;
        s.teamId = t.id;
        s.userId = viewer.id;
        s.notes = p.string("notes");
        s.uploaded = type == 3 || type == 4;
        s.approved = !g.submissionApproval;
        s.timestamp = new Date();
        submissions.put(s.id, s);
        return new Reply(201, submissionJson(s, viewer));
    }

    private static boolean answerMatches(Mission m, String answer) {
        for (String accepted : m.answers) {
            if (accepted.trim().equalsIgnoreCase(answer.trim())) return true;
        }
        return m.answers.isEmpty() && answer.length() > 0;
    }

    Reply updateSubmission(String id, User viewer, Params p) throws JSONException {
        Submission s = found(submissions.get(id));
        if (!isOnTeam(viewer, s.teamId)) {
            throw new Failure(403, "kicked_out", "You are no longer part of this team.");
        }
        if (p.bool("deleted")) {
            s.deleted = true;
            s.deleteReason = "Deleted by the team.";
            return new Reply(200, submissionJson(s, viewer));
        }
        if (p.has("text_submission") && s.type == 3) {
            String answer = p.object("text_submission").optString("answer").trim();
            if (!answerMatches(missions.get(s.missionId), answer)) {
                throw badRequest("incorrect", "That answer is not correct.");
            }
            s.answer = answer;
        }
        if (p.has("notes")) {
            s.notes = p.string("notes");
        }
        return new Reply(200, submissionJson(s, viewer));
    }

    Reply upload(String id, User viewer, Params p) throws JSONException {
        Submission s = found(submissions.get(id));
        if (!isOnTeam(viewer, s.teamId)) {
            throw new Failure(403, "kicked_out", "You are no longer part of this game.");
        }
        Mission m = missions.get(s.missionId);
        if (s.deleted || m == null || m.deleted) {
            throw new Failure(410, "abandoned", "This submission was removed.");
        }
        if (gameEnded(games.get(m.gameId))) {
            throw new Failure(409, "game_over", "This game is over.");
        }
        byte[] file = p.file("media");
        if (file == null || s.mediaKey == null) {
            throw badRequest("invalid", "A media file is required.");
        }
        media.put(s.mediaKey, file);
        if (p.file("thumbnail") != null) {
            if (s.thumbKey.length() == 0) s.thumbKey = "thumb_" + s.mediaKey + ".jpg";
            media.put(s.thumbKey, p.file("thumbnail"));
        }
        s.uploaded = true;
        return new Reply(200, submissionJson(s, viewer));
    }

    private String storeMedia(String folder, byte[] bytes) {
        String key = folder + UUID.randomUUID() + ".jpeg";
        media.put(key, bytes);
        return key;
    }

    //endregion

    //region Reactions

    Reply react(User viewer, Params p) throws JSONException {
        Submission s = found(submissions.get(p.string("submission_id")));
        Reaction r = null;
        for (Reaction existing : reactions.values()) {
            if (existing.submissionId.equals(s.id) && existing.userId.equals(viewer.id)) r = existing;
        }
        boolean fresh = r == null || r.deleted;
        if (r == null) {
            r = new Reaction();
            r.id = nextId("reactions");
            r.submissionId = s.id;
            r.userId = viewer.id;
            reactions.put(r.id, r);
        }
        r.type = p.has("reaction_type") ? (int) p.number("reaction_type") : 1;
        r.deleted = false;
        if (fresh && !isOnTeam(viewer, s.teamId)) {
            Notification n = new Notification();
            n.id = nextId("notifications");
            n.gameId = teams.get(s.teamId).gameId;
            n.type = 9;
            n.creatorId = viewer.id;
            n.submissionId = s.id;
            n.timestamp = new Date();
            notifications.put(n.id, n);
            deliver(n, new ArrayList<String>());
        }
        return new Reply(201, reactionJson(r).put("reaction_count", reactionCountJson(s.id)));
    }

    Reply updateReaction(String id, User viewer, Params p) throws JSONException {
        Reaction r = found(reactions.get(id));
        if (!r.userId.equals(viewer.id)) {
            throw new Failure(403, "forbidden", "This is not your reaction.");
        }
        if (p.has("deleted")) {
            r.deleted = p.bool("deleted");
        }
        return new Reply(200, reactionJson(r).put("reaction_count", reactionCountJson(r.submissionId)));
    }

    //endregion

    //region Notifications

    private MemberNotification ownMemberNotification(String id, User viewer) {
        MemberNotification mn = found(memberNotifications.get(id));
        if (!members.get(mn.memberId).userId.equals(viewer.id)) {
            throw new Failure(403, "forbidden", "This is not your notification.");
        }
        return mn;
    }

    Reply listMemberNotifications(Params p, User viewer) throws JSONException {
        Member m = found(members.get(p.string("member")));
        if (!m.userId.equals(viewer.id)) {
            throw new Failure(403, "forbidden", "This is not your membership.");
        }
        ArrayList<MemberNotification> result = new ArrayList<>();
        for (MemberNotification mn : memberNotifications.values()) {
            if (mn.memberId.equals(m.id)) result.add(mn);
        }
        Collections.sort(result, new Comparator<MemberNotification>() {
            @Override
            public int compare(MemberNotification a, MemberNotification b) {
                return notifications.get(b.notificationId).timestamp.compareTo(notifications.get(a.notificationId).timestamp);
            }
        });
        JSONArray array = new JSONArray();
        for (MemberNotification mn : result) array.put(memberNotificationJson(mn, viewer));
        return new Reply(200, list(array));
    }

    Reply memberNotification(String id, User viewer, Params p) throws JSONException {
        MemberNotification mn = ownMemberNotification(id, viewer);
        boolean markedDisplayed = false;
        if (p.bool("mark_displayed") && !mn.displayed) {
            mn.displayed = true;
            markedDisplayed = true;
        }
        return new Reply(200, memberNotificationJson(mn, viewer).put("marked_displayed", markedDisplayed).put("marked_read", false));
    }

    Reply markDisplayed(User viewer, Params p) throws JSONException {
        JSONArray objects = new JSONArray();
        JSONArray marked = new JSONArray();
        for (String id : p.list("ids")) {
            MemberNotification mn = memberNotifications.get(id);
            if (mn == null || !members.get(mn.memberId).userId.equals(viewer.id)) continue;
            if (!mn.displayed) {
                mn.displayed = true;
                marked.put(mn.id);
            }
            objects.put(memberNotificationJson(mn, viewer));
        }
        return new Reply(200, list(objects).put("marked", marked));
    }

    Reply updateMemberNotification(String id, User viewer, Params p) throws JSONException {
        MemberNotification mn = ownMemberNotification(id, viewer);
        boolean markedDisplayed = false;
        boolean markedRead = false;
        if ((p.bool("displayed") || p.bool("read")) && !mn.displayed) {
            mn.displayed = true;
            markedDisplayed = true;
        }
        if (p.bool("read") && !mn.read) {
            mn.read = true;
            markedRead = true;
        }
        return new Reply(200, memberNotificationJson(mn, viewer).put("marked_displayed", markedDisplayed).put("marked_read", markedRead));
    }

    static final String[] PREFERENCE_KEYS = {
            "game_start_stop_push_enabled", "submission_bonus_push_enabled", "team_bonus_push_enabled",
            "submission_deleted_push_enabled", "message_push_enabled", "announcement_push_enabled",
            "mission_release_push_enabled", "mission_expiry_push_enabled", "reaction_push_enabled"
    };

    private JSONObject preferencesJson(User viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", viewer.id).put("resource_uri", uri("notification_preferences", viewer.id));
        for (String key : PREFERENCE_KEYS) {
            Boolean value = viewer.preferences.get(key);
            o.put(key, value == null || value);
        }
        return o;
    }

    Reply preferences(User viewer) throws JSONException {
        return new Reply(200, preferencesJson(viewer));
    }

    Reply updatePreferences(String id, User viewer, Params p) throws JSONException {
        if (!viewer.id.equals(id)) {
            throw new Failure(403, "forbidden", "These are not your preferences.");
        }
        for (String key : PREFERENCE_KEYS) {
            if (p.has(key)) viewer.preferences.put(key, p.bool(key));
        }
        return new Reply(200, preferencesJson(viewer));
    }

    //endregion

    //region Organizer actions (for tests)

    /**
     * Sends a message to a team (or to the whole game when teamId is null) with its notification.
     */
    String sendMessage(String gameId, String teamId, String senderName, String body) {
        Message m = new Message();
        m.id = nextId("messages");
        m.gameId = gameId;
        m.senderId = userIdByName(senderName);
        m.recipientTeamId = teamId;
        m.body = body;
        m.timestamp = new Date();
        messages.put(m.id, m);
        Notification n = new Notification();
        n.id = nextId("notifications");
        n.gameId = gameId;
        n.type = 5;
        n.creatorId = m.senderId;
        n.messageId = m.id;
        n.timestamp = m.timestamp;
        notifications.put(n.id, n);
        deliver(n, new ArrayList<String>());
        return n.id;
    }

    //endregion

    /**
     * The parameters of a request: query string, JSON body and multipart fields and files.
     */
    static class Params {
        final JSONObject values = new JSONObject();
        final Map<String, byte[]> files = new HashMap<>();

        boolean has(String key) {
            return values.has(key) && !values.isNull(key);
        }

        String string(String key) {
            return has(key) ? values.optString(key) : "";
        }

        double number(String key) {
            Object value = values.opt(key);
            if (value instanceof Number) return ((Number) value).doubleValue();
            try {
                return value != null ? Double.parseDouble(value.toString()) : 0;
            } catch (NumberFormatException e) {
                throw badRequest("invalid", "'" + key + "' must be a number.");
            }
        }

        boolean bool(String key) {
            Object value = values.opt(key);
            return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
        }

        JSONObject object(String key) {
            Object value = values.opt(key);
            if (value instanceof JSONObject) return (JSONObject) value;
            if (value instanceof String) {
                try {
                    return new JSONObject((String) value);
                } catch (JSONException e) {
                    return new JSONObject();
                }
            }
            return new JSONObject();
        }

        /**
         * A JSON array or a comma-separated text, as strings.
         */
        List<String> list(String key) {
            ArrayList<String> result = new ArrayList<>();
            Object value = values.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
            } else if (value != null) {
                for (String part : value.toString().replace("[", "").replace("]", "").split(",")) {
                    if (part.trim().length() > 0) result.add(part.trim());
                }
            }
            return result;
        }

        byte[] file(String key) {
            return files.get(key);
        }
    }
}
