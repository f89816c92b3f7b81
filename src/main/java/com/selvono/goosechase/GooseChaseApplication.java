/*
 * Sets up the app's shared services once per process and answers app-wide questions about who is
 * signed in, which game is open and which activity is in front. onCreate stores the static
 * instance, gives PersistenceController its context, and configures the default Realm, the image
 * loader and the notification channels. Only after that does it resume saved uploads, since they
 * need those stores ready. The signed-in user and the current game are read from the default Realm
 * each time they are asked for. The current game id is cached in a field and mirrored in
 * PersistenceController, and lifecycle callbacks keep a weak reference to the latest created or
 * resumed activity.
 */
package com.selvono.goosechase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.factories.RealmMigrationFactory;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.persistence.PersistenceController;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The app's Application. It does the start-up work (preferences, the Realm configuration, the
 * image loader, notification channels, saved uploads) and answers who is signed in, which game is
 * open and which activity is in front.
 */
public class GooseChaseApplication extends Application {

    /**
     * Preference key for the current game id between launches; setCurrentGameId writes or removes
     * it and getCurrentGameId reads it back.
     */
    private static final String CURRENT_GAME_ID_KEY = "CurrentGameId";
    private static final String CHECK_IF_APP_UPDATE_REQUIRED_KEY = "CHECK_IF_APP_UPDATE_REQUIRED";

    /**
     * Set at the start of onCreate, so getInstance returns null until the Application has been
     * created.
     */
    private static GooseChaseApplication instance;

    /**
     * Cache of the stored game id. Null means either not yet read or no game, so while it is null
     * getCurrentGameId looks in the preferences again.
     */
    private String currentGameId;
    /**
     * Weak, so a tracked activity can still be garbage collected once it is gone;
     * getCurrentActivity then yields null.
     */
    private WeakReference<Activity> currentActivity;

    public static GooseChaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        PersistenceController persistence = PersistenceController.getInstance();
        // The context is set before the reads and writes below, which go through the same
        // controller.
        persistence.setContext(this);
        // The install date is written on the first launch only; later launches find it and keep
        // it.
        if (persistence.getDate(PersistenceController.APP_INSTALL_DATE) == null) {
            persistence.setDate(PersistenceController.APP_INSTALL_DATE, new Date());
        }
        // GooseChaseActivity checks the minimum app version once per launch while this is set.
        persistence.setEnabled(CHECK_IF_APP_UPDATE_REQUIRED_KEY, true);

        // Realm.init must run before the configuration is built and before anything opens the
        // default Realm, such as resumeSavedUploads or getCurrentUser.
        Realm.init(this);
        RealmMigrationFactory migrationFactory = new RealmMigrationFactory();
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(migrationFactory.schemaVersion)
                .migration(migrationFactory.makeMigration())
                .build();
        Realm.setDefaultConfiguration(configuration);

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .build());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume mark the activity as current, so the one most recently
                // brought forward wins.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity clears the reference, so destroying an older activity
                // behind the current one leaves the reference in place.
                if (getCurrentActivity() == activity) {
                    currentActivity = null;
                }
            }
        });

        NotificationController.getInstance().initializeNotificationChannels();
        // Runs last, after Realm and the other services are configured.
        SubmissionManager.getInstance(this).resumeSavedUploads();
    }

    /**
     * The signed-in user: the stored user whose payload carried an api key. Null when signed out.
     */
    public User getCurrentUser() {
        return Realm.getDefaultInstance().where(User.class).equalTo("isMe", true).findFirst();
    }

    /**
     * The current user's member of the current game, or null.
     */
    public TeamMember getCurrentMember() {
        Game game = getCurrentGame();
        return game != null ? game.getMyMember() : null;
    }

    public Game getCurrentGame() {
        String gameId = getCurrentGameId();
        if (gameId == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(Game.class).equalTo("id", gameId).findFirst();
    }

    /**
     * Kept in the preferences too, so a launch from a notification or a restart knows the game.
     */
    public String getCurrentGameId() {
        if (currentGameId == null) {
            String storedId = PersistenceController.getInstance().getString(CURRENT_GAME_ID_KEY);
            // An empty stored string means no game, so the cache stays null and the next call
            // reads the preferences again.
            currentGameId = storedId.length() > 0 ? storedId : null;
        }
        return currentGameId;
    }

    public void setCurrentGameId(String gameId) {
        currentGameId = gameId;
        if (gameId != null) {
            PersistenceController.getInstance().setString(CURRENT_GAME_ID_KEY, gameId);
        } else {
            // Removing the key rather than storing an empty value lets the next launch start with
            // no game.
            PersistenceController.getInstance().remove(CURRENT_GAME_ID_KEY);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * "ApiKey username:key" for the signed-in user, or "" (no header) when nobody is signed in.
     */
    public String getAuthorizationHeaderString() {
        User user = getCurrentUser();
        if (user == null || user.getApiKey() == null || user.getApiKey().length() == 0) {
            return "";
        }
        // For username "player" and key "abc" the header is "ApiKey player:abc".
        return "ApiKey " + user.getUsername() + ":" + user.getApiKey();
    }
}
