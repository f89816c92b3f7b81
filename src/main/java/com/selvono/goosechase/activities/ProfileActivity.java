package com.selvono.goosechase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.fragments.ProfileFragment;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.FetchMemberNotificationListener;
import com.selvono.goosechase.listeners.MarkAsReadMemberNotificationListener;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.notifications.NotificationUtil;

/**
 * Shows a team profile. The team comes either from a "teamId" extra or from the member
 * notification named by "memberNotificationId".
 */
public class ProfileActivity extends GooseChaseActivity implements DataListener, FetchMemberNotificationListener, MarkAsReadMemberNotificationListener {

    private View mLoadingView;
    private boolean isFragmentSet;
    private String memberNotificationId;
    private MemberNotification memberNotification;
    int notificationSource = 0;
    private boolean isFirstAppearance, markedAsDisplayedDuringFetch, markedAsReadDuringFetch;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isFirstAppearance makes the analytics and the mark-as-read step below run once per
        // screen, even though configForMemberNotification can run several times. It is kept
        // across a recreation, as is the profile fragment, which the fragment manager restores.
        isFirstAppearance = savedInstanceState == null || savedInstanceState.getBoolean("isFirstAppearance");
        isFragmentSet = getSupportFragmentManager().findFragmentById(R.id.profile_container) != null;
        markedAsDisplayedDuringFetch = false;
        markedAsReadDuringFetch = false;

        setContentView(R.layout.layout_profile_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        Log.i("ProfileActivity", "Bundle: " + extras);
        // When this returns true, the launch is handled there and no other setup runs.
        if (NotificationUtil.rejigStackIfMemberNotificationLaunch(this, extras))
            return;

        /*
        If for some reason we do not have a current game, close this screen
         */
        if (application.getCurrentGame() == null) {
            finish();
            return;
        }

        // getInt gives 0 when the key is absent, so 0 also covers launches that carry extras but
        // no source.
        notificationSource = extras != null ? extras.getInt("notificationSource") : 0;
        mLoadingView = findViewById(R.id.fetchLoadingSpinner);

        if (extras != null) {
                        /*
            Grab the memberNotificationId that identifies the member notification, for use to look it up
            locally or fetch it
             */
            if (extras.get("memberNotificationId") != null) {

                memberNotificationId = extras.getString("memberNotificationId");
                // The title stays blank until the notification's team name is known.
                getSupportActionBar().setTitle("");
                mLoadingView.setVisibility(View.VISIBLE);

                /**
                 * See if the member notification is present in Realm. If so, we should configure
                 * the fragment. If not, hit the server to get the member notification, and *then* configure
                 * the fragment, etc.
                 */
                memberNotification = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
                // A missing local copy is fetched. The result comes back through
                // fetchMemberNotificationSuccessAndMarkedAsDisplayed or
                // fetchMemberNotificationFailure.
                if (memberNotification == null) {
                    fetchMemberNotification();
                } else {
                    configForMemberNotification();
                }
                NotificationController.getInstance().clearLocalNotification(memberNotificationId);
            } else {
                configProfileFragment(extras.getString("teamId"));
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop () {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Listeners are set here and removed in onPause, so this screen only receives fetch and
        // mark-as-read results while it is resumed.
        AppDataController.getInstance(application).setFetchMemberNotificationListener(this);
        AppDataController.getInstance(application).setMarkAsReadMemberNotificationListener(this);
        // A fetch result that came while paused reached no listener, so a notification not yet
        // shown is looked up again; the fetch stored it.
        if (memberNotificationId != null && isFirstAppearance) {
            configForMemberNotification();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstAppearance", isFirstAppearance);
    }

    @Override
    protected void onPause () {
        super.onPause();
        AppDataController.getInstance(application).removeFetchMemberNotificationListener();
        AppDataController.getInstance(application).removeMarkAsReadMemberNotificationListener();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configProfileFragment(String teamId) {

        if (findViewById(R.id.profile_container) != null) {

            // configForMemberNotification can run more than once, after the first load and again
            // after mark-as-read. This guard adds the fragment only once.
            if (isFragmentSet) {
                return;
            }

            // Create a new fragment to be placed in the fragment container layout
            ProfileFragment profileFragment = new ProfileFragment();
            // Supply teamId as an argument.
            Bundle args = new Bundle();
            args.putString("teamId", teamId);
            profileFragment.setArguments(args);
            isFragmentSet = true;
            // Add the fragment to the 'profile_container' FrameLayout
            getSupportFragmentManager().beginTransaction().add(R.id.profile_container, profileFragment).commit();
        }
    }

    /*
    The following functions support the case where the user clicked on a member notification
    button. We need to get the member notification stored in Realm, fetch details for it
    (if needed), and then configure the fragment once we have the member notification at
    hand.
     */

    private void fetchMemberNotification() {
        AppDataController.getInstance(application).fetchDetailsForMemberNotification(memberNotificationId);
    }

    @Override
    public void fetchMemberNotificationSuccessAndMarkedAsDisplayed (String memberNotificationId, boolean markedAsDisplayed, boolean markedAsRead) {
        // These flags record whether the server already marked the notification as displayed or
        // read during the fetch. The first configuration then tracks those events instead of
        // repeating them.
        this.markedAsDisplayedDuringFetch = markedAsDisplayed;
        this.markedAsReadDuringFetch = markedAsRead;

        configForMemberNotification();
    }

    @Override
    public void fetchMemberNotificationFailure () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageMessageLoadFailure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        // OK retries the same fetch; Cancel closes the screen.
                        fetchMemberNotification();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    private void configForMemberNotification() {
        memberNotification = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
        if (memberNotification != null) {
            // Configure the toolbar title
            getSupportActionBar().setTitle(memberNotification.getNotification().getTeam().getName());
            // Get the team id out.
            String teamId = memberNotification.getNotification().getTeam().getId();

            // Exactly one read path runs on first appearance. If the fetch marked it read, read is
            // tracked with true. If it was already read, read is tracked with false. Otherwise it
            // is marked read now, and tracking happens in memberNotificationMarkAsReadSuccess.
            if (isFirstAppearance) {

                if (markedAsDisplayedDuringFetch) {
                    Analytics.getInstance().trackNotificationDisplayedWithinApp(memberNotification, notificationSource);
                }

                if (markedAsReadDuringFetch) {

                    Analytics.getInstance().trackNotificationRead(memberNotification, true, notificationSource);

                } else {
                    if (memberNotification.isRead()) {
                        Analytics.getInstance().trackNotificationRead(memberNotification, false, notificationSource);
                    } else {
                        // The success callback calls configForMemberNotification again.
                        // isFirstAppearance is false by then, so this branch is not re-entered.
                        memberNotification.markAsRead(application, realm);
                    }
                }
            }

            // Configure the profile fragment
            configProfileFragment(teamId);
            // Hide the loading spinner
            mLoadingView.setVisibility(View.GONE);

            isFirstAppearance = false;
        } else {
            // Show the loading spinner
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void memberNotificationMarkAsReadSuccess (String notificationId, boolean markedAsDisplayed, boolean markedAsRead) {

        // The notification is looked up again by id; if it is gone locally, nothing is tracked or
        // refreshed.
        MemberNotification notification = realm.where(MemberNotification.class).equalTo("id", notificationId).findFirst();
        if (notification == null) {
            return;
        }


        if (markedAsDisplayed) {
            Analytics.getInstance().trackNotificationDisplayedWithinApp(notification, notificationSource);
        }

        if (markedAsRead) {
            Analytics.getInstance().trackNotificationRead(notification, markedAsRead, notificationSource);
        }

        configForMemberNotification();
    }

    @Override
    public void DataUpdateSuccess (Integer activityId) {

    }

    @Override
    public void DataUpdateFailure (Integer activityId) {

    }
}
