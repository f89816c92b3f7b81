/*
 * Shows the current team member's notifications as a list read from the local Realm database,
 * newest first. Pull-to-refresh and an empty-state button ask AppDataController to fetch
 * notifications. While resumed, the fragment registers with AppDataController for data,
 * mission-fetch, upcoming-expiry and mark-as-displayed callbacks, and each success repopulates the
 * list from Realm. populateList also gathers the ids of notifications not yet displayed; when the
 * tab becomes visible, or data arrives while it is visible, those records are flagged as displayed
 * in one Realm transaction and the ids are reported back. Tapping a row opens the screen for that
 * notification type and passes the member notification id.
 */
package com.selvono.goosechase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.DeletedSubmissionActivity;
import com.selvono.goosechase.activities.MessageDetailActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.NewMissionsDetailActivity;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.adapters.NotificationItemAdapter;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.MarkAsDisplayedMemberNotificationListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.Crossfade;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NotificationTabFragment extends FetchMissionFragment implements DataListener, SwipeRefreshLayout.OnRefreshListener, AutoRefreshListener, MissionUpcomingExpiryListener, MarkAsDisplayedMemberNotificationListener {
    private ListView notificationList;

    private ThemedSwipeRefreshLayout swipeRefreshLayout;
    private ThemedSwipeRefreshLayout emptyDataSetPullToRefresh;
    private Button emptyDataSetRefreshButton;
    private TeamMember currentMember;
    private View mLoadingView;
    private NotificationItemAdapter notificationAdapter;
    /**
     * Ids of shown notifications whose displayed flag is false, rebuilt on every populateList;
     * marking uses whatever the last populate collected.
     */
    private ArrayList<String> undisplayedIds;

    /**
     * Tracks the last value given to setUserVisibleHint; DataUpdateSuccess marks new notifications
     * as displayed only while this is true.
     */
    private boolean isTabVisible;

    public static NotificationTabFragment newInstance(int sectionNumber) {
        return new NotificationTabFragment();
    }

    public NotificationTabFragment() {
    }

    /**
     * Fills application and realm itself when they are still null, so a caller that runs before
     * they are assigned still gets the current member.
     */
    private void loadCurrentTeamMember() {
        if (application == null) {
            application = GooseChaseApplication.getInstance();
        }

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        currentMember = application.getCurrentMember();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Created here, so populateList and the marking step see a list only once the view has
        // been built; the marking step also guards against null.
        undisplayedIds = new ArrayList<>();

        final Game game = application.getCurrentGame();

        // Game has already been freed
        if (game == null) {
            // With no game the host activity is closed and no view is returned, so none of the
            // view fields below are assigned.
            getActivity().finish();
            return null;
        }

        if (currentMember == null) {
            loadCurrentTeamMember();
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);

        emptyDataSetPullToRefresh = rootView.findViewById(R.id.emptyDataSetPullToRefresh);
        emptyDataSetPullToRefresh.setOnRefreshListener(this);

        emptyDataSetRefreshButton = rootView.findViewById(R.id.emptyDataSetRefreshButton);
        emptyDataSetRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label stays at the checking text until handleRefreshCompleted restores it,
                // after either success or failure.
                emptyDataSetRefreshButton.setText(R.string.progress_checking);
                refresh();
            }
        });

        notificationList = rootView.findViewById(R.id.notificationList);
        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from the adapter built in populateList, so each item is a
                // MemberNotification.
                final MemberNotification mn = (MemberNotification) parent.getItemAtPosition(position);
                Intent intent = null;

                switch (mn.getNotification().getType()) {
                    case Notification.NOTIFICATION_TYPE_MISSION_REWARDED:
                        // A reward with positive bonus points, in a game that qualifies for the
                        // review prompt, sets the persistent AppReviewPopupShouldDisplay flag
                        // before the detail screen opens.
                        if (mn.getNotification().getBonus().getPoints() > 0 && game.qualifiesForReviewPrompt(false, false)) {
                            PersistenceController.getInstance().setEnabled("AppReviewPopupShouldDisplay", true);
                        }
                        intent = new Intent(getActivity(), MissionDetailActivity.class);
                        break;
                    case Notification.NOTIFICATION_TYPE_MISSION_PENALIZED:
                        if (mn.getNotification().getBonus().getPoints() > 0 && game.qualifiesForReviewPrompt(false, false)) {
                            PersistenceController.getInstance().setEnabled("AppReviewPopupShouldDisplay", true);
                        }
                        intent = new Intent(getActivity(), ProfileActivity.class);
                        break;
                    case Notification.NOTIFICATION_TYPE_SUBMISSION_REJECTED:
                        intent = new Intent(getActivity(), DeletedSubmissionActivity.class);
                        break;
                    case Notification.NOTIFICATION_TYPE_MESSAGE:
                        intent = new Intent(getActivity(), MessageDetailActivity.class);
                        break;
                    // Released and expired mission notifications share one detail screen.
                    case Notification.NOTIFICATION_TYPE_RELEASED_MISSIONS:
                    case Notification.NOTIFICATION_TYPE_EXPIRED_MISSIONS:
                        intent = new Intent(getActivity(), NewMissionsDetailActivity.class);
                        break;
                    case Notification.NOTIFICATION_TYPE_REACTION_LIKE:
                        intent = new Intent(getActivity(), MissionDetailActivity.class);
                        break;
                }

                // Types not handled by the switch leave intent null, so tapping them does nothing.
                if (intent != null) {
                    intent.putExtra("memberNotificationId", mn.getId());
                    startActivity(intent);
                }

            }
        });

        mLoadingView = rootView.findViewById(R.id.loadingSpinner);

        return rootView;
    }

    @Override
    public void onResume() {
        // The sync type is keyed to the member id and set before super.onResume and the listener
        // registration, since add and remove both use getSyncType(); currentMember must already be
        // loaded here.
        setSyncType(5, null, null, currentMember.getId());
        super.onResume();

        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).addFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).setMissionUpcomingExpiryListener(this);
        AppDataController.getInstance(getActivity().getApplication()).setMarkAsDisplayedMemberNotificationListener(this);
        // Shows local data at once, before any network result arrives.
        populateList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removal must use the same sync type key as in onResume, so it must not change while the
        // fragment is resumed.
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).removeFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).removeMissionUpcomingExpiryListener();
        AppDataController.getInstance(getActivity().getApplication()).removeMarkAsDisplayedMemberNotificationListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends tab timing here as well, for the case where the fragment is destroyed while the tab
        // is still visible.
        Analytics.getInstance().endTimingNotificationsTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            isTabVisible = true;

            if (currentMember == null) {
                loadCurrentTeamMember();
            }

            // getView() is null until onCreateView has run, and refresh touches those views, so it
            // is skipped then.
            if (getView() != null) {
                // Still requires refresh?
                if (requiresRefresh()) {
                    refresh();
                }

            }

            Analytics.getInstance().startTimingNotificationsTab();

            // Marks the ids gathered by the most recent populateList, not a fresh query.
            markAllDisplayedNotificationsAsDisplayed();

            Game game = null;
            if (application != null) {
                game = application.getCurrentGame();
            }
            Util.handleAppReviewDisplayPopup(getContext(), game, true,false);
        } else {
            isTabVisible = false;
            Analytics.getInstance().endTimingNotificationsTab();
        }
    }

    /**
     * Does nothing during the initial load, leaving the view untouched until data has been synced.
     */
    public void populateList() {
        if (isInitialLoad()) {
            return;
        }

        RealmResults<MemberNotification> userNotifications = MemberNotification.getNotificationsForTeamMember(realm, currentMember.getId()).findAll();
        ArrayList<MemberNotification> notifications = new ArrayList<>();
        undisplayedIds.clear();

        for (MemberNotification memberNotification:userNotifications) {
            // A notification that should carry mission URIs but has none is neither shown nor
            // counted as undisplayed; any other notification is kept.
            if ((!memberNotification.getNotification().shouldHaveMissionUris())
                    || (memberNotification.getNotification().getMissionUris().size() != 0)) {
                notifications.add(memberNotification);
                if (!memberNotification.isDisplayed()) {
                    undisplayedIds.add(memberNotification.getId());
                }
            }
        }

        // Sorts descending by timestamp: with items from 09:00 and 10:00,
        // createdNext.compareTo(created) is positive for the 09:00 item, so 10:00 comes first. If
        // either timestamp is null the pair compares as equal.
        Collections.sort(notifications, new Comparator<MemberNotification>() {
            @Override
            public int compare(MemberNotification memberNotification, MemberNotification nextMemberNotification) {
                Date created = memberNotification.getNotification().getTimestamp();
                Date createdNext = nextMemberNotification.getNotification().getTimestamp();

                if (created != null && createdNext != null) {
                    return createdNext.compareTo(created);
                } else {
                    return 0;
                }
            }
        });

        // The adapter is created once. Later calls reattach it if the list has none and replace
        // its contents in place.
        if (notificationAdapter == null) {
            notificationAdapter = new NotificationItemAdapter(this, notifications);
            notificationList.setAdapter(notificationAdapter);
        } else {
            if (notificationList.getAdapter() == null) {
                notificationList.setAdapter(notificationAdapter);
            }

            notificationAdapter.clear();
            for (MemberNotification mn : notifications) {
                notificationAdapter.add(mn);
            }
            notificationAdapter.notifyDataSetChanged();
        }

        // The empty-state pull-to-refresh shows when no notification passes the filter, even if
        // Realm holds some.
        if (notifications.size() == 0) {
            emptyDataSetPullToRefresh.setVisibility(View.VISIBLE);
        } else {
            emptyDataSetPullToRefresh.setVisibility(View.GONE);
        }
    }

    private void markAllDisplayedNotificationsAsDisplayed() {
        // Marks only when a previous sync exists and does not require a refresh. It only logs when
        // a refresh is still pending, and does nothing when no sync has happened.
        if (getLastSync() != null && !getLastSync().requiresRefresh) {
            realm.beginTransaction();
            // The unread counter is zeroed on every pass, even when no ids were collected.
            currentMember.setUndisplayedNotifications(0);

            if (undisplayedIds != null && undisplayedIds.size() > 0) {
                for (String id : undisplayedIds) {
                    MemberNotification mn = realm.where(MemberNotification.class).equalTo("id", id).findFirst();
                    mn.setDisplayed(true);
                }
                // Each local flag is set inside the open transaction, and the same ids are passed
                // to AppDataController before commit.
                AppDataController.getInstance(application).markNotificationsAsDisplayed(undisplayedIds);
            }

            realm.commitTransaction();
        } else if (getLastSync() != null) {
            Log.i("NotificationTabFragment", "Couldn't Mark As Displayed, Requires Refresh: " + getLastSync().requiresRefresh);
        }
    }

    @Override
    public void DataUpdateSuccess(Integer observerKey) {
        // The base class handles the update first. The list is then rebuilt before the spinners
        // stop, so the refresh ends on current data.
        super.DataUpdateSuccess(observerKey);

        populateList();
        handleRefreshCompleted();

        // Mark all new notifications as displayed
        if (isTabVisible) {
            markAllDisplayedNotificationsAsDisplayed();
        }
    }

    @Override
    public void DataUpdateFailure(Integer observerKey) {
        // Failure only stops the progress indicators; the list keeps its previous contents.
        handleRefreshCompleted();
    }

    @Override
    public void refresh() {
        // On the initial load the list is hidden behind a full spinner. Later refreshes show the
        // swipe indicator, posted so it runs on the view's message queue after the current pass.
        if (isInitialLoad()) {
            swipeRefreshLayout.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        // Fetches for the application's current member instead of the currentMember field; results
        // return through DataUpdateSuccess or DataUpdateFailure.
        AppDataController.getInstance(getActivity().getApplication()).fetchNotifications(application.getCurrentMember(), getSyncType());
    }

    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
        emptyDataSetPullToRefresh.setRefreshing(false);
        emptyDataSetRefreshButton.setText(R.string.refreshNotifications);
        // Only the initial-load path leaves the spinner visible, so the crossfade back to the list
        // happens only then.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            Crossfade.crossfade(getActivity(), swipeRefreshLayout, mLoadingView);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void fetchMissionDetail(String missionId) {
        AppDataController.getInstance(application).fetchMissionDetail(missionId);
        AppDataController.getInstance(application).fetchUpcomingExpirationForMission(missionId);
    }

    @Override
    public void fetchMissionDetailSuccess() {
        populateList();
    }

    @Override
    public void fetchMissionDetailFailure() {

    }

    @Override
    public void missionUpcomingExpirySuccess() {
        populateList();
    }

    @Override
    public void missionUpcomingExpiryFailure() {

    }

    @Override
    public void scrollToTop() {
        // Scrolls only while the list is visible.
        if (notificationList.getVisibility() == View.VISIBLE) {
            notificationList.smoothScrollToPosition(0);
        }
    }

    @Override
    public void memberNotificationMarkAsDisplayedSuccess(String memberNotificationId, boolean isBadge) {
        // Only badge-type marks are tracked. The record is looked up again by id and skipped if it
        // is no longer in Realm.
        if (!isBadge) {
            return;
        }

        MemberNotification mn = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
        if (mn != null) {
            Analytics.getInstance().trackNotificationDisplayedWithinApp(mn, 0);
        }
    }
}
