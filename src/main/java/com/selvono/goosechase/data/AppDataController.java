/*
 * Sends the app's requests to the service and turns the replies into stored Realm objects and
 * listener calls. A public method builds a ResourceRequest with newRequest, which adds the API
 * base URL and the signed-in user's header. It may park a context such as a listener or an id in
 * requestContexts, then starts the request on the main thread through send. The request calls back
 * requestProgress, requestSuccess or requestFailure on this controller. Those methods switch on
 * the request id, parse the JSON between beginWrite and endWrite, then call a single-slot
 * listener, the per-submission reaction listeners, the mission listeners, or the data listeners
 * chosen by sync type.
 */
package com.selvono.goosechase.data;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.activities.StartActivity;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.DeleteListener;
import com.selvono.goosechase.listeners.FetchMemberNotificationListener;
import com.selvono.goosechase.listeners.FetchMissionListener;
import com.selvono.goosechase.listeners.FetchNotificationMissionsListener;
import com.selvono.goosechase.listeners.GameCodeListener;
import com.selvono.goosechase.listeners.GameJoinListener;
import com.selvono.goosechase.listeners.GameLeaveListener;
import com.selvono.goosechase.listeners.GamePasswordListener;
import com.selvono.goosechase.listeners.GuestRegistrationListener;
import com.selvono.goosechase.listeners.LoginListener;
import com.selvono.goosechase.listeners.MarkAsDisplayedMemberNotificationListener;
import com.selvono.goosechase.listeners.MarkAsReadMemberNotificationListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.listeners.NotificationPreferenceListener;
import com.selvono.goosechase.listeners.ReactionListener;
import com.selvono.goosechase.listeners.ResourceRequestListener;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.listeners.SubmissionListener;
import com.selvono.goosechase.listeners.SubmissionUploadListener;
import com.selvono.goosechase.listeners.TeamPasswordListener;
import com.selvono.goosechase.model.Bonus;
import com.selvono.goosechase.model.GPSSubmission;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.LocalNotification;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.MediaSubmissionComposition;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Message;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.Reaction;
import com.selvono.goosechase.model.ReactionCount;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Sync;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.TextSubmission;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.network.ResourceRequest;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's data layer. Screens call it, it sends ResourceRequests to the service, stores the
 * replies in Realm through the models' parse methods and reports to the registered listeners.
 * Replies arrive on the main thread; every Realm write is committed before a listener hears of it.
 */
public class AppDataController implements ResourceRequestListener {

    // HTTP method codes understood by ResourceAsyncTask
    private static final int GET = 1;
    /**
     * PATCH updates part of a resource. It also carries deletions here, which send a deleted flag
     * instead of using a DELETE.
     */
    private static final int POST = 2;
    private static final int PATCH = 5;

    // Request identifiers (the result code of each ResourceRequest)
    private static final int REQUEST_LOGIN = 1;
    /**
     * Each id is also the request's result code, which is how requestSuccess and requestFailure
     * tell replies apart.
     */
    private static final int REQUEST_REGISTER = 2;
    private static final int REQUEST_GUEST = 3;
    private static final int REQUEST_LOGOUT = 4;
    private static final int REQUEST_REGISTER_DEVICE = 5;
    private static final int REQUEST_UNREGISTER_DEVICE = 6;
    private static final int REQUEST_GAMES_FOR_QUERY = 10;
    private static final int REQUEST_GAME_BY_CODE = 11;
    private static final int REQUEST_GAME_DETAILS = 12;
    private static final int REQUEST_MY_GAMES = 13;
    private static final int REQUEST_MY_TEAM_MEMBERS = 14;
    private static final int REQUEST_NEARBY_GAMES = 15;
    private static final int REQUEST_GAME_PASSWORD = 20;
    private static final int REQUEST_TEAM_PASSWORD = 21;
    private static final int REQUEST_CREATE_TEAM = 22;
    private static final int REQUEST_JOIN_TEAM = 23;
    private static final int REQUEST_EDIT_TEAM = 24;
    private static final int REQUEST_LEAVE_GAME = 25;
    private static final int REQUEST_TEAM_DETAILS = 26;
    private static final int REQUEST_TEAM_BONUSES = 27;
    private static final int REQUEST_TEAM_MEMBERS = 28;
    private static final int REQUEST_RANKING = 29;
    private static final int REQUEST_MISSIONS = 30;
    private static final int REQUEST_MISSION_DETAIL = 31;
    private static final int REQUEST_MISSION_EXPIRATIONS = 32;
    private static final int REQUEST_NOTIFICATION_MISSIONS = 33;
    private static final int REQUEST_SUBMISSIONS = 40;
    private static final int REQUEST_SUBMIT_EVIDENCE = 41;
    private static final int REQUEST_EDIT_ANSWER = 42;
    private static final int REQUEST_DELETE_SUBMISSION = 43;
    private static final int REQUEST_UPLOAD = 44;
    private static final int REQUEST_FEED = 45;
    private static final int REQUEST_REACTION = 50;
    private static final int REQUEST_NOTIFICATIONS = 60;
    private static final int REQUEST_MEMBER_DETAILS = 61;
    private static final int REQUEST_MEMBER_NOTIFICATION = 62;
    private static final int REQUEST_MARK_DISPLAYED = 63;
    private static final int REQUEST_MARK_READ = 64;
    private static final int REQUEST_PREFERENCES = 70;
    private static final int REQUEST_UPDATE_PREFERENCES = 71;

    /**
     * Rows per feed page; fetchFeed asks for this many rows after the ones already stored.
     */
    private static final int FEED_PAGE_SIZE = 20;

    /**
     * Every stored model, cleared on logout.
     */
    private static final List<Class<? extends RealmObject>> MODEL_CLASSES = Arrays.<Class<? extends RealmObject>>asList(
            Bonus.class, GPSSubmission.class, Game.class, LocalNotification.class, MediaSubmission.class,
            MediaSubmissionComposition.class, MemberNotification.class, Message.class, Mission.class,
            Notification.class, Reaction.class, ReactionCount.class, Submission.class, Sync.class, Team.class,
            TeamMember.class, TextSubmission.class, User.class
    );

    /**
     * Replaced whenever getInstance gets a different Application, and the replacement starts with
     * empty listener registries.
     */
    private static AppDataController instance;

    /**
     * Compared in getInstance, and used to launch the start screen when logout is given no
     * activity.
     */
    private final Application application;
    /**
     * Posts request starts to the main thread when send is called from another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * What a request's reply needs besides the request itself (a listener, an id).
     */
    private final IdentityHashMap<ResourceRequest, Object> requestContexts = new IdentityHashMap<>();

    /**
     * True while the open transaction was started by beginWrite. endWrite then commits only what
     * beginWrite opened and leaves a caller's own transaction open.
     */
    private boolean ownsTransaction;

    // Single-slot listeners
    private LoginListener loginListener;
    /**
     * Shared by the registration, team edit and answer edit replies, so whichever screen is
     * registered when one of those replies lands receives it.
     */
    private SaveListener saveListener;
    private GameCodeListener gameCodeListener;
    private GamePasswordListener gamePasswordListener;
    private TeamPasswordListener teamPasswordListener;
    private GameJoinListener gameJoinListener;
    private GuestRegistrationListener guestRegistrationListener;
    private GameLeaveListener gameLeaveListener;
    private DeleteListener deleteListener;
    private FetchMemberNotificationListener fetchMemberNotificationListener;
    private MarkAsReadMemberNotificationListener markAsReadMemberNotificationListener;
    private MarkAsDisplayedMemberNotificationListener markAsDisplayedMemberNotificationListener;
    private MissionUpcomingExpiryListener missionUpcomingExpiryListener;
    private FetchNotificationMissionsListener fetchNotificationMissionsListener;
    private NotificationPreferenceListener notificationPreferenceListener;

    // Multi-slot listeners
    private final ArrayList<FetchMissionListener> fetchMissionListeners = new ArrayList<>();
    /**
     * Listeners per submission id. Reaction replies find them through the submission id sent as
     * the request context.
     */
    private final HashMap<String, ArrayList<ReactionListener>> reactionListeners = new HashMap<>();
    /**
     * The same listener may appear here several times, under different sync types or once unkeyed.
     */
    private final ArrayList<DataListenerEntry> dataListeners = new ArrayList<>();

    /**
     * A data listener with the sync type it listens to. An unkeyed listener hears every update.
     */
    private static class DataListenerEntry {
        final DataListener listener;
        final Integer syncType;
        /**
         * Separates a listener registered for the null sync type, which hears only updates whose
         * type is null, from one that hears all updates.
         */
        final boolean keyed;

        DataListenerEntry(DataListener listener, Integer syncType, boolean keyed) {
            this.listener = listener;
            this.syncType = syncType;
            this.keyed = keyed;
        }

        boolean matches(DataListener otherListener, Integer otherSyncType, boolean otherKeyed) {
            // The listener is compared by identity, so two distinct but equal listener objects are
            // separate registrations.
            return listener == otherListener && keyed == otherKeyed && sameSyncType(syncType, otherSyncType);
        }
    }

    /**
     * Synchronized so that two threads asking at the same time cannot each build a controller.
     */
    public static synchronized AppDataController getInstance(Application app) {
        // The controller keeps the Application it was made for; a call with another Application
        // (each test starts one of its own) gets a controller of its own.
        if (instance == null || instance.application != app) {
            instance = new AppDataController(app);
        }
        return instance;
    }

    private AppDataController(Application application) {
        this.application = application;
    }

    //region Listener registry

    public void setLoginListener(LoginListener listener) { loginListener = listener; }

    public void removeLoginListener() { loginListener = null; }

    public void setSaveListener(SaveListener listener) { saveListener = listener; }

    public void removeSaveListener() { saveListener = null; }

    public void setGameCodeListener(GameCodeListener listener) { gameCodeListener = listener; }

    public void removeGameCodeListener() { gameCodeListener = null; }

    public void setGamePasswordListener(GamePasswordListener listener) { gamePasswordListener = listener; }

    public void removeGamePasswordListener() { gamePasswordListener = null; }

    public void setTeamPasswordListener(TeamPasswordListener listener) { teamPasswordListener = listener; }

    public void removeTeamPasswordListener() { teamPasswordListener = null; }

    public void setGameJoinListener(GameJoinListener listener) { gameJoinListener = listener; }

    public void removeGameJoinListener() { gameJoinListener = null; }

    public void setGuestRegistrationListener(GuestRegistrationListener listener) { guestRegistrationListener = listener; }

    public void removeGuestRegistrationListener() { guestRegistrationListener = null; }

    public void setGameLeaveListener(GameLeaveListener listener) { gameLeaveListener = listener; }

    public void removeGameLeaveListener() { gameLeaveListener = null; }

    public void setDeleteListener(DeleteListener listener) { deleteListener = listener; }

    public void removeDeleteListener() { deleteListener = null; }

    public void setFetchMemberNotificationListener(FetchMemberNotificationListener listener) { fetchMemberNotificationListener = listener; }

    public void removeFetchMemberNotificationListener() { fetchMemberNotificationListener = null; }

    public void setMarkAsReadMemberNotificationListener(MarkAsReadMemberNotificationListener listener) { markAsReadMemberNotificationListener = listener; }

    public void removeMarkAsReadMemberNotificationListener() { markAsReadMemberNotificationListener = null; }

    public void setMarkAsDisplayedMemberNotificationListener(MarkAsDisplayedMemberNotificationListener listener) { markAsDisplayedMemberNotificationListener = listener; }

    public void removeMarkAsDisplayedMemberNotificationListener() { markAsDisplayedMemberNotificationListener = null; }

    public void setMissionUpcomingExpiryListener(MissionUpcomingExpiryListener listener) { missionUpcomingExpiryListener = listener; }

    public void removeMissionUpcomingExpiryListener() { missionUpcomingExpiryListener = null; }

    public void setFetchNotificationMissionsListener(FetchNotificationMissionsListener listener) { fetchNotificationMissionsListener = listener; }

    public void removeFetchNotificationMissionsListener() { fetchNotificationMissionsListener = null; }

    public void setNotificationPreferenceListener(NotificationPreferenceListener listener) { notificationPreferenceListener = listener; }

    public void removeNotificationPreferenceListener() { notificationPreferenceListener = null; }

    public void addFetchMissionListener(FetchMissionListener listener) {
        // Adding the same listener twice keeps a single entry, so it is called once per reply.
        if (!fetchMissionListeners.contains(listener)) {
            fetchMissionListeners.add(listener);
        }
    }

    public void removeFetchMissionListener(FetchMissionListener listener) {
        fetchMissionListeners.remove(listener);
    }

    public void addReactionListener(String submissionId, ReactionListener listener) {
        ArrayList<ReactionListener> listeners = reactionListeners.get(submissionId);
        if (listeners == null) {
            listeners = new ArrayList<>();
            reactionListeners.put(submissionId, listeners);
        }
        // The same listener is added only once per submission.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeReactionListener(String submissionId, ReactionListener listener) {
        ArrayList<ReactionListener> listeners = reactionListeners.get(submissionId);
        if (listeners != null) {
            listeners.remove(listener);
            // An emptied list is dropped, so the map holds only submissions that still have
            // listeners.
            if (listeners.isEmpty()) {
                reactionListeners.remove(submissionId);
            }
        }
    }

    /**
     * Registers a listener for the updates of one sync type (which may be null).
     */
    public void addDataListener(DataListener listener, Integer syncType) {
        // A keyed null is not the same as unkeyed: it hears only updates sent with a null sync
        // type.
        addDataListenerEntry(listener, syncType, true);
    }

    /**
     * Registers a listener that hears every data update, whatever its sync type.
     */
    public void addDataListener(DataListener listener) {
        addDataListenerEntry(listener, null, false);
    }

    public void removeDataListener(DataListener listener, Integer syncType) {
        removeDataListenerEntry(listener, syncType, true);
    }

    public void removeDataListener(DataListener listener) {
        removeDataListenerEntry(listener, null, false);
    }

    private void addDataListenerEntry(DataListener listener, Integer syncType, boolean keyed) {
        for (DataListenerEntry entry : dataListeners) {
            // Registering the same listener again with the same key and keyed flag is ignored.
            if (entry.matches(listener, syncType, keyed)) {
                return;
            }
        }
        dataListeners.add(new DataListenerEntry(listener, syncType, keyed));
    }

    private void removeDataListenerEntry(DataListener listener, Integer syncType, boolean keyed) {
        // Removes every matching entry. A keyed removal leaves the listener's unkeyed registration
        // in place, and the reverse also holds.
        Iterator<DataListenerEntry> iterator = dataListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().matches(listener, syncType, keyed)) {
                iterator.remove();
            }
        }
    }

    private static boolean sameSyncType(Integer a, Integer b) {
        // Null-safe comparison: two nulls match, null and 3 do not, and 3 matches any Integer
        // holding 3.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Tells the listeners of syncType, and the unkeyed ones, that an update ended. The Integer
     * passed is the one the fetch was given.
     */
    private void notifyDataListeners(Integer syncType, boolean success) {
        // Targets are gathered first so that a listener matching both a keyed and an unkeyed entry
        // is called once. A listener can also change its registrations inside the callback without
        // disturbing the walk over dataListeners. Example: A is keyed to 2 and also unkeyed, and B
        // is keyed to 5; an update of type 2 calls A once and skips B.
        ArrayList<DataListener> targets = new ArrayList<>();
        for (DataListenerEntry entry : dataListeners) {
            if ((!entry.keyed || sameSyncType(entry.syncType, syncType)) && !targets.contains(entry.listener)) {
                targets.add(entry.listener);
            }
        }
        for (DataListener listener : targets) {
            if (success) {
                listener.DataUpdateSuccess(syncType);
            } else {
                listener.DataUpdateFailure(syncType);
            }
        }
    }

    private ArrayList<ReactionListener> reactionListenersFor(String submissionId) {
        ArrayList<ReactionListener> listeners = reactionListeners.get(submissionId);
        // A copy, so listeners may unregister while they are being called.
        return listeners != null ? new ArrayList<>(listeners) : new ArrayList<ReactionListener>();
    }

    //endregion

    //region Request helpers

    private GooseChaseApplication app() {
        // Uses the static Application instance, not the stored application field; it supplies the
        // current user, game and member.
        return GooseChaseApplication.getInstance();
    }

    /**
     * A request to a path under the API base URL, carrying the signed-in user's credentials.
     */
    private ResourceRequest newRequest(int requestId, int method, String path) {
        // The header comes from the user signed in when the request is built, not when it is sent.
        return new ResourceRequest(requestId, method, method, Constants.serverApiUrl() + path, this, app().getAuthorizationHeaderString());
    }

    private ResourceRequest newRequest(int requestId, int method, String path, Integer syncType) {
        ResourceRequest request = newRequest(requestId, method, path);
        // The sync type travels on the request and returns with the reply, where it selects the
        // data listeners to tell.
        request.setSyncType(syncType);
        return request;
    }

    /**
     * Starts the request on the main thread (AsyncTasks are started from there), whatever thread
     * asked for it.
     */
    private void send(final ResourceRequest request, Object context) {
        // The context is stored before the request can start, so the reply finds it. Requests
        // without a context store nothing, and takeContext then gives null.
        if (context != null) {
            synchronized (requestContexts) {
                requestContexts.put(request, context);
            }
        }
        // On the main thread the request starts at once; from any other thread it starts on a
        // later pass of the main loop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ConnectionManager.getInstance().addRequest(request);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionManager.getInstance().addRequest(request);
                }
            });
        }
    }

    private void send(ResourceRequest request) {
        send(request, null);
    }

    private Object takeContext(ResourceRequest request) {
        synchronized (requestContexts) {
            // Removing the entry keeps finished requests out of the map; a second call for the
            // same request gets null.
            return requestContexts.remove(request);
        }
    }

    private Realm beginWrite() {
        Realm realm = Realm.getDefaultInstance();
        // A write that arrives while a transaction is already open joins that transaction, and the
        // commit is left to whoever opened it.
        ownsTransaction = !realm.isInTransaction();
        if (ownsTransaction) {
            realm.beginTransaction();
        }
        return realm;
    }

    private void endWrite(Realm realm) {
        // Commits only a transaction that beginWrite opened itself, then resets the flag for the
        // next write.
        if (ownsTransaction) {
            realm.commitTransaction();
            ownsTransaction = false;
        }
    }

    /**
     * The objects of a list reply, or the reply itself when it is a single object.
     */
    private static JSONArray objectsOrSelf(JSONObject json) {
        // A reply without JSON yields an empty array, so the loops over it do nothing.
        if (json == null) {
            return new JSONArray();
        }
        // {"objects": [g1, g2]} yields [g1, g2], while a lone {"id": ...} yields [that object], so
        // list replies and detail replies parse the same way.
        return json.has("objects") ? objectsOf(json) : new JSONArray().put(json);
    }

    private static JSONArray objectsOf(JSONObject json) {
        // A missing or non-array "objects" gives an empty array.
        JSONArray objects = json != null ? json.optJSONArray("objects") : null;
        return objects != null ? objects : new JSONArray();
    }

    /**
     * The server's error text, or "" when there is none (a network failure has no reply).
     */
    private static String errorMessageOf(ResourceRequest request) {
        JSONObject json = request.getJSONResult();
        return json != null ? Util.safeParseString(json.optString("error")) : "";
    }

    private static String errorCodeOf(ResourceRequest request) {
        JSONObject json = request.getJSONResult();
        // "" when the reply has no JSON, so comparisons with the known codes fall through to the
        // generic branch.
        return json != null ? Util.safeParseString(json.optString("error_code")) : "";
    }

    //endregion

    //region Session: login, registration, saved login, logout

    /**
     * True when a signed-in user is stored. That user is then GooseChaseApplication's current user.
     */
    public boolean checkSavedLogin() {
        User user = app().getCurrentUser();
        // A stored user whose api key is null or empty counts as signed out.
        boolean saved = user != null && user.getApiKey() != null && user.getApiKey().length() > 0;
        if (saved) {
            // Analytics learns the user id here only for a saved session; fresh sign-ins set it in
            // signedIn.
            Analytics.getInstance().updateUserId(user.getId());
        }
        return saved;
    }

    public void loginWithUserNamePassword(String username, String password) {
        // The reply is handled under REQUEST_LOGIN, which stores the user and then tells
        // loginListener.
        ResourceRequest request = newRequest(REQUEST_LOGIN, POST, "login/");
        request.addParam("username", username);
        request.addParam("password", password);
        send(request);
    }

    /**
     * Registers a new account. With a guestId the signed-in guest account becomes a full account.
     */
    public void registerUser(String username, String password, String email, Bitmap displayPicture, String guestId) {
        ResourceRequest request = newRequest(REQUEST_REGISTER, POST, "register/");
        request.addParam("username", username);
        request.addParam("password", password);
        request.addParam("email", email);
        if (guestId != null) {
            request.addParam("guest_id", guestId);
        }
        // A picture adds a file part to the request; otherwise only form fields are sent.
        if (displayPicture != null) {
            HashMap<String, Object> files = new HashMap<>();
            files.put("display_picture", displayPicture);
            request.addFiles(files);
        }
        send(request);
    }

    public void registerGuestUser() {
        // The request has no parameters. The reply is stored like a login reply and reported to
        // guestRegistrationListener.
        send(newRequest(REQUEST_GUEST, POST, "guest/"));
    }

    /**
     * Ends the session: the server, the device token, uploads, analytics, every stored object and
     * setting, then back to the start screen.
     */
    public void logout(Activity activity) {
        // Both requests take the credentials now, before they are cleared below.
        send(newRequest(REQUEST_LOGOUT, POST, "logout/"));
        NotificationController.getInstance().removeDeviceTokenFromServer();
        NotificationController.getInstance().clearAllNotifications();

        SubmissionManager.getInstance(app()).logout();
        Analytics.getInstance().handleLogout();

        // All model types are cleared inside a single write, which is committed by endWrite below.
        Realm realm = beginWrite();
        for (Class<? extends RealmObject> modelClass : MODEL_CLASSES) {
            realm.where(modelClass).findAll().deleteAllFromRealm();
        }
        endWrite(realm);

        // Preferences are cleared after Realm. The current game id is then reset so the cached
        // field cannot point at a game that no longer exists.
        PersistenceController.getInstance().logout();
        app().setCurrentGameId(null);

        // With no activity, the Application context is used to start the start screen.
        Intent intent = new Intent(activity != null ? activity : application, StartActivity.class);
        // NEW_TASK together with CLEAR_TASK leaves the start screen as the only activity. NEW_TASK
        // also allows the start from the Application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (activity != null) {
            activity.startActivity(intent);
            activity.finish();
        } else {
            application.startActivity(intent);
        }
    }

    /**
     * Deletes the stored games the user neither plays nor is recommended, with what belongs to
     * them. The current game is kept.
     */
    public void cleanUnusedGamesFromRealm() {
        Realm realm = beginWrite();
        String currentGameId = app().getCurrentGameId();
        ArrayList<String> unusedGameIds = new ArrayList<>();
        for (Game game : realm.where(Game.class).findAll()) {
            // Games without an id cannot be matched by the deletes below, and the current game is
            // kept even when it is unused.
            if (game.getId() == null || game.getId().equals(currentGameId)) {
                continue;
            }
            if (game.getMyMember() == null && !game.isRecommended(null)) {
                unusedGameIds.add(game.getId());
            }
        }
        // Ids are collected first and deleted afterwards, so the Game results walked above do not
        // change during the walk.
        for (String gameId : unusedGameIds) {
            // Children are deleted before their parents. Each query reaches the game through links
            // such as submission.team.game, which match only while the linked submission, team and
            // game still exist, so Submission goes after its parts, Team after its members and
            // submissions, and Game last.
            realm.where(MemberNotification.class).equalTo("notification.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Notification.class).equalTo("game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Bonus.class).equalTo("game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Reaction.class).equalTo("submission.team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(ReactionCount.class).equalTo("submission.team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(MediaSubmission.class).equalTo("submission.team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(TextSubmission.class).equalTo("submission.team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(GPSSubmission.class).equalTo("submission.team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Submission.class).equalTo("team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(TeamMember.class).equalTo("team.game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Team.class).equalTo("game.id", gameId).findAll().deleteAllFromRealm();
            realm.where(Mission.class).equalTo("game.id", gameId).findAll().deleteAllFromRealm();
            // Sync rows hold the game id as a plain field, so they do not depend on the links
            // removed above.
            realm.where(Sync.class).equalTo("gameId", gameId).findAll().deleteAllFromRealm();
            realm.where(Game.class).equalTo("id", gameId).findAll().deleteAllFromRealm();
        }
        endWrite(realm);
    }

    public void registerDevice(String firebaseToken) {
        ResourceRequest request = newRequest(REQUEST_REGISTER_DEVICE, POST, "devices/");
        request.addParam("token", firebaseToken);
        // The token is the request context, so the reply can save it on the current user.
        send(request, firebaseToken);
    }

    public void unregisterDevice(String firebaseToken) {
        ResourceRequest request = newRequest(REQUEST_UNREGISTER_DEVICE, POST, "devices/remove/");
        // No context is sent, and the reply is ignored whatever the outcome.
        request.addParam("token", firebaseToken);
        send(request);
    }

    /**
     * Stores the signed-in user of a login or registration reply and makes it the only current
     * user. Returns null when the reply holds no usable user.
     */
    private User storeSignedInUser(JSONObject json) {
        // A reply without an api key is not a session, and the callers then report a failure.
        if (json == null || Util.safeParseString(json.optString("api_key")).length() == 0) {
            return null;
        }
        Realm realm = beginWrite();
        String userId = json.optString("id");
        // Loops over a copy, because clearing isMe changes which objects the query selects. Each
        // stored user with another id loses isMe, so only the new user stays current for
        // getCurrentUser. A user with the same id is left for User.parse to update. Example: id
        // "7" signs in while "3" is marked, so "3" is cleared.
        for (User other : new ArrayList<>(realm.where(User.class).equalTo("isMe", true).findAll())) {
            if (!userId.equals(other.getId())) {
                other.isMe = false;
            }
        }
        User user = User.parse(json, realm);
        endWrite(realm);
        // Returns the user only if parsing marked it as the signed-in user.
        return user.isMe ? user : null;
    }

    private void signedIn(int loginType, User user) {
        Analytics.getInstance().trackUserDidLogin(loginType, user);
        Analytics.getInstance().updateUserId(user.getId());
        // The device token is sent only once a session exists to send it with.
        NotificationController.getInstance().persistDeviceTokenOnServer();
    }

    //endregion

    //region Games

    public void fetchGamesForQuery(String query) {
        // A null sync type: only the data listeners registered for null, and the unkeyed ones,
        // hear the result.
        ResourceRequest request = newRequest(REQUEST_GAMES_FOR_QUERY, GET, "games/", null);
        request.addParam("search", query);
        send(request);
    }

    public void fetchGameByCode(String code) {
        ResourceRequest request = newRequest(REQUEST_GAME_BY_CODE, GET, "games/", null);
        request.addParam("code", code);
        send(request);
    }

    public void fetchDetailsForGame(String gameId, Integer syncType) {
        // The game id goes in the path, and the single-object reply is wrapped by objectsOrSelf.
        send(newRequest(REQUEST_GAME_DETAILS, GET, "games/" + gameId + "/", syncType));
    }

    /**
     * The current game's details.
     */
    public void fetchDetailsForGame(Integer syncType) {
        String gameId = app().getCurrentGameId();
        if (gameId == null) {
            // Failure is reported at once, so waiting screens stop instead of waiting for a reply
            // that never comes.
            notifyDataListeners(syncType, false);
            return;
        }
        fetchDetailsForGame(gameId, syncType);
    }

    /**
     * The user's games, plus the games of gameIds (recommended ones shown in My games).
     */
    public void fetchMyGames(ArrayList<String> gameIds, Integer syncType) {
        ResourceRequest request = newRequest(REQUEST_MY_GAMES, GET, "games/", syncType);
        request.addParam("mine", true);
        // Example: ids ["a", "b"] become ids=a,b; an empty or null list adds no ids parameter.
        if (gameIds != null && gameIds.size() > 0) {
            request.addParam("ids", TextUtils.join(",", gameIds));
        }
        send(request);
    }

    public void fetchMyTeamMembers(Integer syncType) {
        ResourceRequest request = newRequest(REQUEST_MY_TEAM_MEMBERS, GET, "members/", syncType);
        request.addParam("mine", true);
        send(request);
    }

    public void fetchNearbyGames(Location location) {
        // Without a location nothing is sent and no listener is told.
        if (location == null) {
            return;
        }
        // Sync type 0 is the key nearby listeners register for; the reply also sets each game's
        // nearby flag.
        ResourceRequest request = newRequest(REQUEST_NEARBY_GAMES, GET, "games/", 0);
        request.addParam("latitude", String.valueOf(location.getLatitude()));
        request.addParam("longitude", String.valueOf(location.getLongitude()));
        send(request);
    }

    //endregion

    //region Joining and teams

    public void checkGamePassword(String gameId, String password) {
        ResourceRequest request = newRequest(REQUEST_GAME_PASSWORD, POST, "games/" + gameId + "/check_password/");
        // A null password is sent as an empty one, so the server always receives the field.
        request.addParam("password", password != null ? password : "");
        send(request);
    }

    public void checkTeamPassword(String teamId, String password) {
        ResourceRequest request = newRequest(REQUEST_TEAM_PASSWORD, POST, "teams/" + teamId + "/check_password/");
        request.addParam("password", password != null ? password : "");
        send(request);
    }

    /**
     * Creates the (unmanaged) team on the server and joins it. The photo, when given, is uploaded
     * with it.
     */
    public void createTeam(Team team, String gamePassword, String guestEmail, Bitmap photo) {
        ResourceRequest request = newRequest(REQUEST_CREATE_TEAM, POST, "teams/");
        // The team's own fields come from the unmanaged team. The reply is handled like a join, as
        // the new member.
        request.addParams(team.convertToPostHashmap());
        addJoinParams(request, gamePassword, guestEmail);
        if (photo != null) {
            HashMap<String, Object> files = new HashMap<>();
            files.put("display_picture", photo);
            request.addFiles(files);
        }
        send(request);
    }

    public void joinTeam(Team team, String gamePassword, String guestEmail) {
        ResourceRequest request = newRequest(REQUEST_JOIN_TEAM, POST, "members/");
        request.addParam("team_id", team.getId());
        if (team.getPassword() != null) {
            request.addParam("password", team.getPassword());
        }
        addJoinParams(request, gamePassword, guestEmail);
        send(request);
    }

    private void addJoinParams(ResourceRequest request, String gamePassword, String guestEmail) {
        // Only the values given are added: a null game password, or a null or empty e-mail, leaves
        // that field out.
        if (gamePassword != null) {
            request.addParam("game_password", gamePassword);
        }
        if (guestEmail != null && guestEmail.length() > 0) {
            request.addParam("email", guestEmail);
        }
    }

    /**
     * Saves a team's name and access code; a new photo goes up as a multipart POST.
     */
    public void editTeam(String teamId, String name, String accessCode, Bitmap photo) {
        // A PATCH sends just the fields; a photo needs a POST so the file can be carried.
        ResourceRequest request = newRequest(REQUEST_EDIT_TEAM, photo != null ? POST : PATCH, "teams/" + teamId + "/");
        request.addParam("name", name);
        request.addParam("password", accessCode != null ? accessCode : "");
        if (photo != null) {
            HashMap<String, Object> files = new HashMap<>();
            files.put("display_picture", photo);
            request.addFiles(files);
        }
        send(request);
    }

    public void leaveGame(String memberId) {
        ResourceRequest request = newRequest(REQUEST_LEAVE_GAME, PATCH, "members/" + memberId + "/");
        request.addParam("deleted", true);
        // The member id travels as the context, and the reply looks that member up in Realm to
        // hand to the listener.
        send(request, memberId);
    }

    public void fetchDetailsForTeam(String teamId, Integer syncType) {
        send(newRequest(REQUEST_TEAM_DETAILS, GET, "teams/" + teamId + "/", syncType));
    }

    public void fetchBonusesForTeam(String teamId, Integer syncType) {
        ResourceRequest request = newRequest(REQUEST_TEAM_BONUSES, GET, "bonuses/", syncType);
        request.addParam("team", teamId);
        send(request);
    }

    public void fetchMembersForTeam(String teamId) {
        // A null sync type, like the query and code fetches.
        ResourceRequest request = newRequest(REQUEST_TEAM_MEMBERS, GET, "members/", null);
        request.addParam("team", teamId);
        send(request);
    }

    /**
     * The current game's teams and points.
     */
    public void fetchRanking(Integer syncType) {
        String gameId = app().getCurrentGameId();
        if (gameId == null) {
            notifyDataListeners(syncType, false);
            return;
        }
        fetchRanking(gameId, syncType);
    }

    public void fetchRanking(String gameId, Integer syncType) {
        ResourceRequest request = newRequest(REQUEST_RANKING, GET, "teams/", syncType);
        request.addParam("game", gameId);
        send(request);
    }

    //endregion

    //region Missions

    /**
     * The current game's missions. The feed asks for them (fromFeed) before its submissions, which
     * need the missions' names and feed visibility; the fetch is the same.
     */
    public void fetchMissions(Integer syncType, boolean fromFeed) {
        String gameId = app().getCurrentGameId();
        if (gameId == null) {
            notifyDataListeners(syncType, false);
            return;
        }
        ResourceRequest request = newRequest(REQUEST_MISSIONS, GET, "missions/", syncType);
        // Missions are filtered by the current game; the reply goes to data listeners with the
        // given sync type.
        request.addParam("game", gameId);
        send(request);
    }

    public void fetchMissionDetail(String missionId) {
        // No sync type and no context: the reply reaches the mission listeners only.
        send(newRequest(REQUEST_MISSION_DETAIL, GET, "missions/" + missionId + "/"));
    }

    public void fetchUpcomingExpirationForMission(String missionId) {
        // Single-mission and whole-game expirations share one reply handler and one listener.
        ResourceRequest request = newRequest(REQUEST_MISSION_EXPIRATIONS, GET, "missions/upcoming_expirations/");
        request.addParam("mission", missionId);
        send(request);
    }

    public void fetchUpcomingExpirationsForMissions() {
        String gameId = app().getCurrentGameId();
        if (gameId == null) {
            // With no game the expiry listener fails at once; data listeners are not involved.
            if (missionUpcomingExpiryListener != null) {
                missionUpcomingExpiryListener.missionUpcomingExpiryFailure();
            }
            return;
        }
        ResourceRequest request = newRequest(REQUEST_MISSION_EXPIRATIONS, GET, "missions/upcoming_expirations/");
        request.addParam("game", gameId);
        send(request);
    }

    /**
     * The missions a released-missions or expired-missions notification lists. Parsed missions
     * carry their notification links, which the detail screen counts.
     */
    public void fetchMissionsForNotification(String notificationId, int notificationType) {
        ResourceRequest request = newRequest(REQUEST_NOTIFICATION_MISSIONS, GET, "missions/");
        request.addParam("notification", notificationId);
        send(request);
    }

    //endregion

    //region Submissions and uploads

    /**
     * The current member's team's submissions.
     */
    public void fetchMySubmissions(Integer syncType) {
        TeamMember member = app().getCurrentMember();
        // Without a member or a team there is nothing to filter by, so failure is reported at
        // once.
        if (member == null || member.getTeam() == null) {
            notifyDataListeners(syncType, false);
            return;
        }
        fetchTeamSubmissions(member.getTeam().getId(), syncType);
    }

    public void fetchTeamSubmissions(String teamId, Integer syncType) {
        ResourceRequest request = newRequest(REQUEST_SUBMISSIONS, GET, "submissions/", syncType);
        request.addParam("team", teamId);
        send(request);
    }

    /**
     * Sends a new (unmanaged) submission. The listener gets the stored submission, which a media
     * submission then uploads its file to.
     */
    public void submitEvidence(Submission submission, SubmissionListener listener) {
        ResourceRequest request = newRequest(REQUEST_SUBMIT_EVIDENCE, POST, "submissions/");
        request.addParams(submission.convertToPostHashmap());
        // The listener travels as the context, and both reply handlers cast it back to call it.
        send(request, listener);
    }

    /**
     * Saves a new caption and, when answer is given, a new text answer. A wrong answer fails with
     * a null message.
     */
    public void editAnswer(Submission submission, String answer, String notes) {
        ResourceRequest request = newRequest(REQUEST_EDIT_ANSWER, PATCH, "submissions/" + submission.getId() + "/");
        request.addParam("notes", notes != null ? notes : "");
        // The answer is nested under text_submission; without one, only the caption changes.
        if (answer != null) {
            HashMap<String, Object> textSubmission = new HashMap<>();
            textSubmission.put("answer", answer);
            request.addParam("text_submission", textSubmission);
        }
        send(request);
    }

    public void deleteSubmission(Submission submission) {
        ResourceRequest request = newRequest(REQUEST_DELETE_SUBMISSION, PATCH, "submissions/" + submission.getId() + "/");
        // Deletion is a PATCH that sets deleted. Its reply is parsed into Realm like an answer
        // edit.
        request.addParam("deleted", true);
        send(request);
    }

    public void uploadPhoto(MediaSubmission mediaSubmission, SubmissionUploadListener listener) {
        // Photos and videos upload the same way; the submission type decides whether a thumbnail
        // is added.
        upload(mediaSubmission, listener);
    }

    public void uploadVideo(MediaSubmission mediaSubmission, SubmissionUploadListener listener) {
        upload(mediaSubmission, listener);
    }

    /**
     * Uploads the local file (and a video's thumbnail) of a sent submission, reporting progress.
     */
    private void upload(MediaSubmission mediaSubmission, SubmissionUploadListener listener) {
        Submission submission = mediaSubmission.getSubmission();
        // A submission not yet created on the server, or one with no local file, cannot take an
        // upload, so the listener hears abandon and nothing is sent.
        if (submission == null || submission.getId() == null || mediaSubmission.getLocalFilePath() == null) {
            listener.submissionUploadAbandon();
            return;
        }
        ResourceRequest request = newRequest(REQUEST_UPLOAD, POST, "submissions/" + submission.getId() + "/upload/");
        HashMap<String, Object> files = new HashMap<>();
        files.put("media", mediaSubmission.getLocalFilePath());
        String thumbnailPath = mediaSubmission.getMediaThumbPath();
        // Uri.parse(...).getPath() turns a file uri into a file path. A missing thumbnail file
        // leaves the upload with the media only.
        if (submission.getType() == 1 && thumbnailPath != null && new File(Uri.parse(thumbnailPath).getPath()).exists()) {
            files.put("thumbnail", thumbnailPath);
        }
        request.addFiles(files);
        // The listener stays in the context map through the progress reports and is removed at
        // success or failure.
        send(request, listener);
    }

    //endregion

    //region Feed and reactions

    /**
     * The current game's feed, newest first. loadMore asks for the page after the rows already
     * stored.
     */
    public void fetchFeed(Integer syncType, boolean loadMore) {
        String gameId = app().getCurrentGameId();
        if (gameId == null) {
            notifyDataListeners(syncType, false);
            return;
        }
        long offset = 0;
        if (loadMore) {
            // The offset is how many feed rows of this game are stored: 40 stored rows give offset
            // 40, so rows 41 to 60 come next. A fresh load starts at 0.
            offset = Realm.getDefaultInstance().where(Submission.class).equalTo("team.game.id", gameId).equalTo("feed", true).count();
        }
        ResourceRequest request = newRequest(REQUEST_FEED, GET, "submissions/", syncType);
        request.addParam("game", gameId);
        request.addParam("feed", true);
        request.addParam("offset", String.valueOf(offset));
        request.addParam("limit", FEED_PAGE_SIZE);
        send(request);
    }

    public void createReaction(Reaction reaction) {
        String submissionId = reaction.getSubmission().getId();
        ResourceRequest request = newRequest(REQUEST_REACTION, POST, "reactions/");
        request.addParam("submission_id", submissionId);
        request.addParam("reaction_type", reaction.getReactionType());
        // The submission id is the context, so the reply reaches the listeners registered for that
        // submission.
        send(request, submissionId);
    }

    public void removeReaction(Reaction reaction) {
        String submissionId = reaction.getSubmission().getId();
        ResourceRequest request = newRequest(REQUEST_REACTION, PATCH, "reactions/" + reaction.getId() + "/");
        // Removal is a PATCH that marks the reaction deleted; both outcomes go through the same
        // handlers as creation.
        request.addParam("deleted", true);
        send(request, submissionId);
    }

    //endregion

    //region Member notifications and preferences

    public void fetchNotifications(TeamMember member, Integer syncType) {
        if (member == null) {
            notifyDataListeners(syncType, false);
            return;
        }
        ResourceRequest request = newRequest(REQUEST_NOTIFICATIONS, GET, "member_notifications/", syncType);
        // A null member has already reported failure above, so a member id is always present here.
        request.addParam("member", member.getId());
        send(request);
    }

    public void fetchDetailsForMember(String memberId, Integer syncType) {
        send(newRequest(REQUEST_MEMBER_DETAILS, GET, "members/" + memberId + "/", syncType));
    }

    /**
     * Fetches a member notification; the server marks it displayed on the way.
     */
    public void fetchDetailsForMemberNotification(String memberNotificationId) {
        ResourceRequest request = newRequest(REQUEST_MEMBER_NOTIFICATION, GET, "member_notifications/" + memberNotificationId + "/");
        request.addParam("mark_displayed", true);
        // The id is the context and is returned to the listener together with the displayed and
        // read flags.
        send(request, memberNotificationId);
    }

    /**
     * Callers hold a write transaction when they call this, so it only sends the request.
     */
    public void markNotificationsAsDisplayed(ArrayList<String> memberNotificationIds) {
        // A copy, so later changes to the caller's list do not change the ids reported when the
        // reply comes.
        ArrayList<String> ids = new ArrayList<>(memberNotificationIds);
        ResourceRequest request = newRequest(REQUEST_MARK_DISPLAYED, POST, "member_notifications/mark_displayed/");
        HashMap<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        request.addParams(params);
        send(request, ids);
    }

    /**
     * Callers hold a write transaction when they call this, so it only sends the request.
     */
    public void markNotificationAsRead(MemberNotification memberNotification) {
        String memberNotificationId = memberNotification.getId();
        ResourceRequest request = newRequest(REQUEST_MARK_READ, PATCH, "member_notifications/" + memberNotificationId + "/");
        // Marks the notification read and displayed together. The reply's flags then say which
        // marks took effect.
        request.addParam("read", true);
        request.addParam("displayed", true);
        send(request, memberNotificationId);
    }

    public void fetchNotificationPreferencesForUser() {
        send(newRequest(REQUEST_PREFERENCES, GET, "notification_preferences/"));
    }

    public void updateNotificationPreferencesForUser(String preferencesId, JSONObject preferences) {
        ResourceRequest request = newRequest(REQUEST_UPDATE_PREFERENCES, PATCH, "notification_preferences/" + preferencesId + "/");
        Iterator<String> keys = preferences.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optBoolean turns each value into a boolean, so anything other than true or "true" is
            // sent as false.
            request.addParam(key, preferences.optBoolean(key));
        }
        send(request);
    }

    //endregion

    //region Replies

    @Override
    public void requestProgress(ResourceRequest request, int progress) {
        // Only uploads report progress. get is used rather than remove because progress arrives
        // many times before the reply that takes the context.
        if (request.getResultCode() == REQUEST_UPLOAD) {
            Object listener;
            synchronized (requestContexts) {
                listener = requestContexts.get(request);
            }
            if (listener != null) {
                ((SubmissionUploadListener) listener).submissionUploadProgress(progress);
            }
        }
    }

    @Override
    public void requestSuccess(ResourceRequest request) {
        Analytics.getInstance().addContextForResourceRequestSuccess(request);
        // Taken before the switch, so the context is released whichever branch runs.
        Object context = takeContext(request);
        JSONObject json = request.getJSONResult();
        Integer syncType = request.getSyncType();

        switch (request.getResultCode()) {
            case REQUEST_LOGIN: {
                User user = storeSignedInUser(json);
                if (user == null) {
                    // The call succeeded but gave no usable user, so it is reported with an empty
                    // message.
                    if (loginListener != null) loginListener.loginFailure("");
                    return;
                }
                signedIn(0, user);
                if (loginListener != null) loginListener.loginSuccess();
                break;
            }
            case REQUEST_REGISTER: {
                User user = storeSignedInUser(json);
                if (user == null) {
                    if (saveListener != null) saveListener.SaveFailure("");
                    return;
                }
                signedIn(11, user);
                if (saveListener != null) saveListener.SaveSuccessful();
                break;
            }
            case REQUEST_GUEST: {
                User user = storeSignedInUser(json);
                if (user == null) {
                    if (guestRegistrationListener != null) guestRegistrationListener.RegistrationFailure();
                    return;
                }
                signedIn(51, user);
                if (guestRegistrationListener != null) guestRegistrationListener.RegistrationSuccessful();
                break;
            }
            // Nothing is stored and no listener is told for these replies.
            case REQUEST_LOGOUT:
            case REQUEST_UNREGISTER_DEVICE:
            case REQUEST_UPDATE_PREFERENCES:
                break;
            case REQUEST_REGISTER_DEVICE: {
                User user = app().getCurrentUser();
                if (user != null) {
                    Realm realm = beginWrite();
                    // Saved on the user only when someone is signed in when the reply arrives.
                    user.setFirebaseToken((String) context);
                    endWrite(realm);
                }
                break;
            }
            case REQUEST_GAMES_FOR_QUERY:
            case REQUEST_GAME_DETAILS:
            case REQUEST_MY_GAMES:
            case REQUEST_NEARBY_GAMES: {
                // The whole list is parsed in a single write, committed before the listeners hear
                // of it.
                Realm realm = beginWrite();
                JSONArray objects = objectsOrSelf(json);
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject gameJson = objects.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (gameJson == null) {
                        continue;
                    }
                    Game game = Game.parse(gameJson, realm);
                    // The my-games flag is set only when the reply carries is_member, so other
                    // replies leave the stored flag as it was.
                    if (gameJson.has("is_member")) {
                        game.setMyGamesFlag(gameJson.optBoolean("is_member"));
                    }
                    // Nearby results are flagged here; nothing in this method clears the flag.
                    if (request.getResultCode() == REQUEST_NEARBY_GAMES) {
                        game.setNearbyFlag(true);
                    }
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_GAME_BY_CODE: {
                JSONArray objects = objectsOf(json);
                Game game = null;
                // Only the first match is kept; an empty list means no game has the code.
                if (objects.length() > 0) {
                    Realm realm = beginWrite();
                    game = Game.parse(objects.optJSONObject(0), realm);
                    endWrite(realm);
                }
                // Data listeners hear success even when no game matched; the code listener
                // receives the actual outcome.
                notifyDataListeners(syncType, true);
                if (gameCodeListener != null) {
                    if (game != null) {
                        gameCodeListener.gameFound(game);
                    } else {
                        gameCodeListener.gameNotFound();
                    }
                }
                break;
            }
            case REQUEST_MY_TEAM_MEMBERS:
            case REQUEST_TEAM_MEMBERS: {
                Realm realm = beginWrite();
                // The reply's games are stored before its members.
                JSONArray games = json != null ? json.optJSONArray("games") : null;
                for (int i = 0; games != null && i < games.length(); i++) {
                    Game.parse(games.optJSONObject(i), realm);
                }
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    TeamMember member = TeamMember.parse(objects.optJSONObject(i), realm);
                    // Only the user's own members update My games: a deleted member clears the
                    // flag, and an active one sets it.
                    if (request.getResultCode() == REQUEST_MY_TEAM_MEMBERS && member.getTeam() != null && member.getTeam().getGame() != null) {
                        member.getTeam().getGame().setMyGamesFlag(!member.isDeleted());
                    }
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_GAME_PASSWORD:
                if (gamePasswordListener != null) {
                    // A missing reply, or a missing "valid", counts as an incorrect password
                    // rather than an error.
                    if (json != null && json.optBoolean("valid")) {
                        gamePasswordListener.gamePasswordCorrect();
                    } else {
                        gamePasswordListener.gamePasswordIncorrect();
                    }
                }
                break;
            case REQUEST_TEAM_PASSWORD:
                if (teamPasswordListener != null) {
                    if (json != null && json.optBoolean("valid")) {
                        teamPasswordListener.teamPasswordCorrect();
                    } else {
                        teamPasswordListener.teamPasswordIncorrect();
                    }
                }
                break;
            case REQUEST_CREATE_TEAM:
            case REQUEST_JOIN_TEAM: {
                // A reply without JSON, or a parsed member without an id, counts as a failed join.
                TeamMember member = null;
                if (json != null) {
                    Realm realm = beginWrite();
                    member = TeamMember.parse(json, realm);
                    if (member.getTeam() != null && member.getTeam().getGame() != null) {
                        // Joining puts the game in My games at once, without waiting for the next
                        // my-games fetch.
                        member.getTeam().getGame().setMyGamesFlag(true);
                    }
                    endWrite(realm);
                }
                if (gameJoinListener != null) {
                    if (member != null && member.getId() != null) {
                        gameJoinListener.gameJoined(member);
                    } else {
                        gameJoinListener.gameJoinFailure();
                    }
                }
                break;
            }
            case REQUEST_EDIT_TEAM: {
                if (json != null) {
                    Realm realm = beginWrite();
                    Team.parse(json, realm);
                    endWrite(realm);
                }
                // Success is reported even when the reply had no JSON to store.
                if (saveListener != null) saveListener.SaveSuccessful();
                break;
            }
            case REQUEST_LEAVE_GAME: {
                // The reply is not parsed; success needs the member to still be stored under the
                // id sent as the context.
                TeamMember member = Realm.getDefaultInstance().where(TeamMember.class).equalTo("id", (String) context).findFirst();
                if (gameLeaveListener != null) {
                    if (member != null) {
                        gameLeaveListener.GameLeaveSuccessful(member);
                    } else {
                        gameLeaveListener.GameLeaveFailure();
                    }
                }
                break;
            }
            case REQUEST_TEAM_DETAILS:
            case REQUEST_RANKING: {
                Realm realm = beginWrite();
                // Team details return one object and the ranking returns a list; objectsOrSelf
                // handles both.
                JSONArray objects = objectsOrSelf(json);
                for (int i = 0; i < objects.length(); i++) {
                    Team.parse(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_TEAM_BONUSES: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    Bonus.parse(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_MISSIONS:
            case REQUEST_NOTIFICATION_MISSIONS:
            case REQUEST_MISSION_DETAIL: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOrSelf(json);
                for (int i = 0; i < objects.length(); i++) {
                    Mission.parse(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                // The three mission requests share the parsing but not the listeners: list fetches
                // go to the data listeners, notification lists to their own listener, and a detail
                // reply to each mission listener.
                if (request.getResultCode() == REQUEST_MISSIONS) {
                    notifyDataListeners(syncType, true);
                } else if (request.getResultCode() == REQUEST_NOTIFICATION_MISSIONS) {
                    if (fetchNotificationMissionsListener != null) fetchNotificationMissionsListener.fetchNotificationMissionsSuccess();
                } else {
                    // Loops over a copy, so listeners may unregister during the call.
                    for (FetchMissionListener listener : new ArrayList<>(fetchMissionListeners)) {
                        listener.fetchMissionDetailSuccess();
                    }
                }
                break;
            }
            case REQUEST_MISSION_EXPIRATIONS: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    Mission.parseUpcomingExpiration(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                if (missionUpcomingExpiryListener != null) missionUpcomingExpiryListener.missionUpcomingExpirySuccess();
                break;
            }
            case REQUEST_SUBMISSIONS:
            case REQUEST_FEED: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    Submission submission = Submission.parse(objects.optJSONObject(i), realm);
                    // Only feed replies mark submissions as feed rows, and fetchFeed counts those
                    // rows for its next offset.
                    if (request.getResultCode() == REQUEST_FEED) {
                        submission.setFeed(true);
                    }
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_SUBMIT_EVIDENCE: {
                SubmissionListener listener = (SubmissionListener) context;
                Submission submission = null;
                if (json != null) {
                    Realm realm = beginWrite();
                    submission = Submission.parse(json, realm);
                    endWrite(realm);
                }
                // A parsed submission without an id counts as a failure, as does a reply with no
                // JSON.
                if (submission != null && submission.getId() != null) {
                    listener.submissionSuccess(submission);
                } else {
                    listener.submissionFailure();
                }
                break;
            }
            case REQUEST_EDIT_ANSWER:
            case REQUEST_DELETE_SUBMISSION: {
                if (json != null) {
                    Realm realm = beginWrite();
                    Submission.parse(json, realm);
                    endWrite(realm);
                }
                if (request.getResultCode() == REQUEST_EDIT_ANSWER) {
                    if (saveListener != null) saveListener.SaveSuccessful();
                } else if (deleteListener != null) {
                    deleteListener.deleteSuccessful();
                }
                break;
            }
            case REQUEST_UPLOAD: {
                if (json != null) {
                    Realm realm = beginWrite();
                    Submission.parse(json, realm);
                    endWrite(realm);
                }
                ((SubmissionUploadListener) context).submissionUploadSuccess();
                break;
            }
            case REQUEST_REACTION: {
                String reactionId = null;
                if (json != null) {
                    Realm realm = beginWrite();
                    // The reaction id stays null when the reply had no JSON; listeners are told of
                    // success either way.
                    reactionId = Reaction.parse(json, realm).getId();
                    JSONObject countJson = json.optJSONObject("reaction_count");
                    // The updated count is stored only when the reply includes one.
                    if (countJson != null) {
                        ReactionCount.parse(countJson, realm);
                    }
                    endWrite(realm);
                }
                for (ReactionListener listener : reactionListenersFor((String) context)) {
                    listener.reactionWriteSuccess(reactionId);
                }
                break;
            }
            case REQUEST_NOTIFICATIONS: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    MemberNotification.parse(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_MEMBER_DETAILS: {
                if (json != null) {
                    Realm realm = beginWrite();
                    TeamMember.parse(json, realm);
                    endWrite(realm);
                }
                notifyDataListeners(syncType, true);
                break;
            }
            case REQUEST_MEMBER_NOTIFICATION:
            case REQUEST_MARK_READ: {
                if (json != null) {
                    Realm realm = beginWrite();
                    MemberNotification.parse(json, realm);
                    endWrite(realm);
                }
                // Flags missing from the reply read as false.
                boolean markedAsDisplayed = json != null && json.optBoolean("marked_displayed");
                boolean markedAsRead = json != null && json.optBoolean("marked_read");
                if (request.getResultCode() == REQUEST_MEMBER_NOTIFICATION) {
                    if (fetchMemberNotificationListener != null) {
                        fetchMemberNotificationListener.fetchMemberNotificationSuccessAndMarkedAsDisplayed((String) context, markedAsDisplayed, markedAsRead);
                    }
                } else if (markAsReadMemberNotificationListener != null) {
                    markAsReadMemberNotificationListener.memberNotificationMarkAsReadSuccess((String) context, markedAsDisplayed, markedAsRead);
                }
                break;
            }
            case REQUEST_MARK_DISPLAYED: {
                Realm realm = beginWrite();
                JSONArray objects = objectsOf(json);
                for (int i = 0; i < objects.length(); i++) {
                    MemberNotification.parse(objects.optJSONObject(i), realm);
                }
                endWrite(realm);
                ArrayList<String> marked = new ArrayList<>();
                JSONArray markedJson = json != null ? json.optJSONArray("marked") : null;
                for (int i = 0; markedJson != null && i < markedJson.length(); i++) {
                    marked.add(markedJson.optString(i));
                }
                if (markAsDisplayedMemberNotificationListener != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> ids = (ArrayList<String>) context;
                    // Each requested id is reported, together with whether the server listed it in
                    // "marked". Example: ids [a, b] and marked [a] give (a, true) and (b, false).
                    for (String id : ids) {
                        markAsDisplayedMemberNotificationListener.memberNotificationMarkAsDisplayedSuccess(id, marked.contains(id));
                    }
                }
                break;
            }
            case REQUEST_PREFERENCES:
                if (notificationPreferenceListener != null) {
                    // The raw preferences JSON goes to the listener, and nothing is stored.
                    if (json != null) {
                        notificationPreferenceListener.notificationPreferenceSuccess(json);
                    } else {
                        notificationPreferenceListener.notificationPreferenceFailure();
                    }
                }
                break;
        }
    }

    @Override
    public void requestFailure(ResourceRequest request) {
        Analytics.getInstance().addContextForResourceRequestFailure(request);
        // Released here as well, so failed requests leave nothing in the map.
        Object context = takeContext(request);
        Integer syncType = request.getSyncType();
        String errorCode = errorCodeOf(request);

        switch (request.getResultCode()) {
            case REQUEST_LOGIN:
                if (loginListener != null) {
                    String message = errorMessageOf(request);
                    // The server's text wins. With no text, a response code of 0 keeps the empty
                    // message and any other code gets the fixed text. Example: a 500 with no error
                    // text gives "Unable to log in.", while a failure with code 0 gives "".
                    loginListener.loginFailure(message.length() > 0 || request.getHttpResponseCode() == 0 ? message : "Unable to log in.");
                }
                break;
            case REQUEST_REGISTER:
            case REQUEST_EDIT_TEAM:
                if (saveListener != null) {
                    String message = errorMessageOf(request);
                    // Same rule as for login, shared by registration and team edits.
                    saveListener.SaveFailure(message.length() > 0 || request.getHttpResponseCode() == 0 ? message : "Unable to save.");
                }
                break;
            case REQUEST_GUEST:
                if (guestRegistrationListener != null) guestRegistrationListener.RegistrationFailure();
                break;
            case REQUEST_GAME_BY_CODE:
                // The code fetch reports its outcome through its own listener alone.
                if (gameCodeListener != null) {
                    // A 404 means no game has the code; any other failure is a fetch error.
                    if (request.getHttpResponseCode() == 404) {
                        gameCodeListener.gameNotFound();
                    } else {
                        gameCodeListener.gameFetchError();
                    }
                }
                break;
            case REQUEST_GAME_PASSWORD:
                if (gamePasswordListener != null) gamePasswordListener.gamePasswordError();
                break;
            case REQUEST_TEAM_PASSWORD:
                if (teamPasswordListener != null) teamPasswordListener.teamPasswordError();
                break;
            case REQUEST_CREATE_TEAM:
            case REQUEST_JOIN_TEAM:
                if (gameJoinListener != null) {
                    // Known error codes get their own callbacks; any other code, or "" when there
                    // is no reply, is a plain join failure.
                    if (errorCode.equals("duplicate_name")) {
                        gameJoinListener.gameDuplicateName();
                    } else if (errorCode.equals("max_users")) {
                        gameJoinListener.gameMaxUsers();
                    } else if (errorCode.equals("team_deleted")) {
                        gameJoinListener.gameTeamDeleted();
                    } else {
                        gameJoinListener.gameJoinFailure();
                    }
                }
                break;
            case REQUEST_LEAVE_GAME:
                if (gameLeaveListener != null) gameLeaveListener.GameLeaveFailure();
                break;
            case REQUEST_MISSION_DETAIL:
                for (FetchMissionListener listener : new ArrayList<>(fetchMissionListeners)) {
                    listener.fetchMissionDetailFailure();
                }
                break;
            case REQUEST_MISSION_EXPIRATIONS:
                if (missionUpcomingExpiryListener != null) missionUpcomingExpiryListener.missionUpcomingExpiryFailure();
                break;
            case REQUEST_NOTIFICATION_MISSIONS:
                if (fetchNotificationMissionsListener != null) fetchNotificationMissionsListener.fetchNotificationMissionsFailure();
                break;
            case REQUEST_SUBMIT_EVIDENCE: {
                SubmissionListener listener = (SubmissionListener) context;
                // Each known code maps to its own callback; mission_removed ends the submission as
                // abandoned.
                if (errorCode.equals("incorrect")) {
                    listener.submissionIncorrect();
                } else if (errorCode.equals("kicked_out")) {
                    listener.submissionFailureKickedOut();
                } else if (errorCode.equals("game_over")) {
                    listener.submissionFailureGameOver();
                } else if (errorCode.equals("mission_expired")) {
                    listener.submissionFailureMissionStatusExpired();
                } else if (errorCode.equals("mission_hidden")) {
                    listener.submissionFailureMissionStatusHidden();
                } else if (errorCode.equals("milestone")) {
                    listener.submissionFailureTeamPointsMilestoneNotReached();
                } else if (errorCode.equals("mission_removed")) {
                    listener.submissionFailureAbandon();
                } else {
                    listener.submissionFailure();
                }
                break;
            }
            case REQUEST_EDIT_ANSWER:
                if (saveListener != null) {
                    // SubmitEvidenceActivity reads a null message as a wrong answer.
                    saveListener.SaveFailure(errorCode.equals("incorrect") ? null : errorMessageOf(request));
                }
                break;
            case REQUEST_DELETE_SUBMISSION:
                if (deleteListener != null) deleteListener.deleteFailure();
                break;
            case REQUEST_UPLOAD: {
                SubmissionUploadListener listener = (SubmissionUploadListener) context;
                // Any code not listed, including "" for a failure without a reply, goes to
                // submissionUploadFailure.
                if (errorCode.equals("kicked_out")) {
                    listener.submissionUploadKickedOut();
                } else if (errorCode.equals("abandoned")) {
                    listener.submissionUploadAbandon();
                } else if (errorCode.equals("game_over")) {
                    listener.submissionUploadGameOver();
                } else {
                    listener.submissionUploadFailure();
                }
                break;
            }
            case REQUEST_REACTION:
                // Each reaction listener of the submission sent as the context hears the failure.
                for (ReactionListener listener : reactionListenersFor((String) context)) {
                    listener.reactionWriteFailure();
                }
                break;
            case REQUEST_MEMBER_NOTIFICATION:
                if (fetchMemberNotificationListener != null) fetchMemberNotificationListener.fetchMemberNotificationFailure();
                break;
            case REQUEST_PREFERENCES:
                if (notificationPreferenceListener != null) notificationPreferenceListener.notificationPreferenceFailure();
                break;
            // These failures are not reported to anyone; nearby games in particular do not reach
            // the data listeners.
            case REQUEST_NEARBY_GAMES:
            case REQUEST_LOGOUT:
            case REQUEST_REGISTER_DEVICE:
            case REQUEST_UNREGISTER_DEVICE:
            case REQUEST_MARK_DISPLAYED:
            case REQUEST_MARK_READ:
            case REQUEST_UPDATE_PREFERENCES:
                break;
            // Covers the fetches not named above, such as game, team, mission, submission, feed
            // and notification fetches, which carry their sync type.
            default:
                // Every other request is a fetch that a data listener waits for.
                notifyDataListeners(syncType, false);
                break;
        }
    }

    //endregion
}
