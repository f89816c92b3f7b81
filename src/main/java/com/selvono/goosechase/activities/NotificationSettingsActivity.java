/*
 * Lets the signed-in user turn each kind of push notification on or off, and syncs those choices
 * with the server. Each PreferenceRow switch mirrors one boolean key in a preferences JSON object.
 * AppDataController fetches that object on every resume and hands it back through
 * notificationPreferenceSuccess, which stores it and calls configPage to set the switches. On
 * pause, the switch states are compared with the last fetched preferences and sent back only if at
 * least one differs. The reactions row stays hidden unless a remote Toggle check reports that
 * feature as enabled.
 */
package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.soham.toggle.CheckResponse;
import cc.soham.toggle.Toggle;
import cc.soham.toggle.callbacks.Callback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.NotificationPreferenceListener;
import com.selvono.goosechase.widgets.PreferenceRow;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends GooseChaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        NotificationPreferenceListener {

    /**
     * Keys of the preferences JSON; each one is read into and written from exactly one row below.
     */
    private final String GAME_START_STOP_KEY = "game_start_stop_push_enabled";
    private final String SUBMISSION_BONUS_KEY = "submission_bonus_push_enabled";
    private final String TEAM_BONUS_KEY = "team_bonus_push_enabled";
    private final String SUBMISSION_DELETED_KEY = "submission_deleted_push_enabled";
    private final String MESSAGE_PUSH_KEY = "message_push_enabled";
    private final String ANNOUNCEMENT_PUSH_KEY = "announcement_push_enabled";
    private final String MISSIONS_RELEASED_KEY = "mission_release_push_enabled";
    private final String MISSIONS_EXPIRED_KEY = "mission_expiry_push_enabled";
    private final String REACTION_KEY = "reaction_push_enabled";
    private PreferenceRow gameStartStopRow;
    private PreferenceRow submissionBonusRow;
    private PreferenceRow teamBonusRow;
    private PreferenceRow submissionDeletedRow;
    private PreferenceRow messageRow;
    private PreferenceRow announcementRow;
    private PreferenceRow missionsReleasedRow;
    private PreferenceRow missionsExpiredRow;
    private PreferenceRow reactionRow;

    private ThemedSwipeRefreshLayout pullToRefresh;
    /**
     * Last preferences received from the server. It stays null until the first fetch succeeds, and
     * serves both to set the switches and as the baseline for detecting changes.
     */
    private JSONObject preferences;
    private View mLoadingView;

    /**
     * Lets configPage hide the loading spinner only after the first successful load.
     */
    private boolean isInitialLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notification_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a signed-in user the screen closes here, before any of the rows or the refresh
        // layout are looked up.
        if(application.getCurrentUser() == null) {
            finish();
            return;
        }

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(this);

       gameStartStopRow = findViewById(R.id.gameStartStopRow);
       submissionBonusRow = findViewById(R.id.submissionBonusRow);
       teamBonusRow = findViewById(R.id.teamBonusRow);
       submissionDeletedRow = findViewById(R.id.submissionDeletedRow);
       messageRow = findViewById(R.id.messageRow);
       announcementRow = findViewById(R.id.announcementRow);
       missionsReleasedRow = findViewById(R.id.missionsReleasedRow);
       missionsExpiredRow = findViewById(R.id.missionsExpiredRow);
       reactionRow = findViewById(R.id.reactionRow);
       // Hidden up front so the row appears only if the toggle check below reports the feature as
       // enabled.
       reactionRow.setVisibility(View.GONE);

       // Any state other than "enabled", including the "disabled" default, keeps the row hidden.
       Toggle.with(this).check("reactions").defaultState("disabled").start(new Callback() {
           @Override
           public void onStatusChecked(CheckResponse response) {
               int reactionVisibility = response.state.equals("enabled") ? View.VISIBLE : View.GONE;
               reactionRow.setVisibility(reactionVisibility);
           }
       });

       mLoadingView = findViewById(R.id.loadingSpinner);
       // Stays visible until configPage hides it after the first successful load.
       mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDataController.getInstance(application).setNotificationPreferenceListener(this);

        // Applies any preferences kept from an earlier load before a fresh fetch starts.
        configPage();

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppDataController.getInstance(application).removeNotificationPreferenceListener();

        // Leaving the screen is the point where the user's edits are saved.
        postToServerIfSomethingChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void postToServerIfSomethingChanged() {
        // Nothing to compare against until the preferences have been loaded
        if(preferences == null) {
            return;
        }
        try {
            // One boolean per switch, keyed the same way as the fetched preferences, so the two
            // objects can be compared key by key.
            JSONObject currentPreferences = new JSONObject();

            currentPreferences.put(GAME_START_STOP_KEY, gameStartStopRow.switcher.isChecked());
            currentPreferences.put(SUBMISSION_BONUS_KEY, submissionBonusRow.switcher.isChecked());
            currentPreferences.put(TEAM_BONUS_KEY, teamBonusRow.switcher.isChecked());
            currentPreferences.put(SUBMISSION_DELETED_KEY, submissionDeletedRow.switcher.isChecked());
            currentPreferences.put(MESSAGE_PUSH_KEY, messageRow.switcher.isChecked());
            currentPreferences.put(ANNOUNCEMENT_PUSH_KEY, announcementRow.switcher.isChecked());
            currentPreferences.put(MISSIONS_RELEASED_KEY, missionsReleasedRow.switcher.isChecked());
            currentPreferences.put(MISSIONS_EXPIRED_KEY, missionsExpiredRow.switcher.isChecked());
            currentPreferences.put(REACTION_KEY, reactionRow.switcher.isChecked());

            boolean isDifferent = false;
            Iterator<String> keys = currentPreferences.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                try {
                    // A key missing from the stored preferences makes getBoolean throw; that key
                    // is logged and skipped, and the comparison goes on with the next one.
                    if (currentPreferences.getBoolean(key) != preferences.getBoolean(key)) {
                        isDifferent = true;
                        // A single difference is enough to send the whole set.
                        break;
                    }
                } catch (JSONException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            if(isDifferent) {
                // Sends every switch value, not just the changed ones, under the id taken from the
                // fetched preferences. A missing id throws into the outer catch, and then nothing
                // is sent.
                AppDataController.getInstance(application).updateNotificationPreferencesForUser(preferences.getString("id"), currentPreferences);
            }

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void configPage() {
        if(preferences != null) {
            try {
                // If a key is missing, getBoolean throws and the rows after it keep their current
                // state.
                gameStartStopRow.switcher.setChecked(preferences.getBoolean(GAME_START_STOP_KEY));
                submissionBonusRow.switcher.setChecked(preferences.getBoolean(SUBMISSION_BONUS_KEY));
                teamBonusRow.switcher.setChecked(preferences.getBoolean(TEAM_BONUS_KEY));
                submissionDeletedRow.switcher.setChecked(preferences.getBoolean(SUBMISSION_DELETED_KEY));
                messageRow.switcher.setChecked(preferences.getBoolean(MESSAGE_PUSH_KEY));
                announcementRow.switcher.setChecked(preferences.getBoolean(ANNOUNCEMENT_PUSH_KEY));
                missionsReleasedRow.switcher.setChecked(preferences.getBoolean(MISSIONS_RELEASED_KEY));
                missionsExpiredRow.switcher.setChecked(preferences.getBoolean(MISSIONS_EXPIRED_KEY));
                reactionRow.switcher.setChecked(preferences.getBoolean(REACTION_KEY));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The spinner is hidden 300 ms after the first load, and isInitialLoad is cleared only
        // when that delayed task runs.
        if(isInitialLoad && preferences != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isInitialLoad = false;
                    mLoadingView.setVisibility(View.GONE);
                }
            }, 300);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        // The result comes back through notificationPreferenceSuccess or
        // notificationPreferenceFailure.
        AppDataController.getInstance(application).fetchNotificationPreferencesForUser();
    }

    private void handleRefreshCompleted() {
        // Called on both outcomes so the pull-to-refresh spinner always stops.
        pullToRefresh.setRefreshing(false);
    }

    /*
    NOTIFICATION PREFERENCE LISTENER
     */

    @Override
    public void notificationPreferenceSuccess(JSONObject preferences) {
        handleRefreshCompleted();

        // Replaces the baseline, so later change checks compare against what the server last
        // returned.
        this.preferences = preferences;

        configPage();
    }
    @Override
    public void notificationPreferenceFailure() {
        // On failure the switches and the stored preferences stay as they were.
        handleRefreshCompleted();
    }
}
