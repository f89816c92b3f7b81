/*
 * Shows the missions linked to a released-missions or expired-missions notification as a tappable
 * list. Once the notification is known, configForValidMemberNotification runs a sorted Realm query
 * for its linked missions. configForMissions then compares how many of them are stored with how
 * many URIs the notification lists, and asks AppDataController to fetch them if any are missing.
 * Fetch results come back through the listener callbacks, which re-run configForMissions or
 * rebuild the list, and a Realm change listener rebuilds it whenever the stored missions change.
 * All of these listeners are attached in onResume and detached in onPause.
 */
package com.selvono.goosechase.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.R;
import com.selvono.goosechase.adapters.MissionItemAdapter;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.FetchNotificationMissionsListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.UIUtils;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class NewMissionsDetailActivity extends MemberNotificationDetailActivity implements FetchNotificationMissionsListener,
        SwipeRefreshLayout.OnRefreshListener, MissionUpcomingExpiryListener {

    /**
     * Created on the first populateMissionList call and reused after that; it holds mission ID
     * strings, not Mission objects.
     */
    private MissionItemAdapter missionAdapter;
    private ThemedSwipeRefreshLayout pullToRefresh;

    private ListView missionList;
    private Notification notification;
    /**
     * Live, sorted query of the notification's linked missions; it stays null until
     * configForValidMemberNotification runs, which is why the listener methods check for null.
     */
    private RealmResults<Mission> sortedMissionsInDatabase;

    /**
     * Offers a retry. OK runs the given Callable and swallows any exception it throws, while
     * Cancel closes the whole activity.
     */
    private static void showDataFetchFailureAlert(final Activity activity, final Callable<Void> retry) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageMissionsLoadFailure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            retry.call();
                        } catch (Exception ex) {

                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set for anything that reads it
        // during that call.
        layoutIntCode = R.layout.layout_new_missions_detail;
        super.onCreate(savedInstanceState);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners are removed again in onPause, so fetch results are not delivered to this
        // screen while it is paused.
        AppDataController.getInstance(application).setFetchNotificationMissionsListener(this);
        AppDataController.getInstance(application).setMissionUpcomingExpiryListener(this);

        // Reattaches the Realm listener that onPause removed. On the first resume the query may
        // still be null, in which case this does nothing and configForValidMemberNotification
        // attaches the listener instead.
        addSortedMissionsInDatabaseChangeListener();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppDataController.getInstance(application).removeFetchNotificationMissionsListener();
        AppDataController.getInstance(application).removeMissionUpcomingExpiryListener();

        if(sortedMissionsInDatabase != null) {
            // Drops every change listener on this result set, not just the last one added.
            sortedMissionsInDatabase.removeAllChangeListeners();
        }
    }

    public void addSortedMissionsInDatabaseChangeListener() {
        if(sortedMissionsInDatabase != null) {
            // Any write to the matching missions, such as a fetch saving them, rebuilds the list.
            sortedMissionsInDatabase.addChangeListener(new RealmChangeListener<RealmResults<Mission>>() {
                @Override
                public void onChange(RealmResults<Mission> collection) {
                    populateMissionList();
                }
            });
        }
    }

    @Override
    protected void configForValidMemberNotification() {
        notification = memberNotification.getNotification();

        if(notification != null) {

            // Other notification types leave the action bar title as it was.
            switch(notification.getType()) {
                case Notification.NOTIFICATION_TYPE_RELEASED_MISSIONS:
                    getSupportActionBar().setTitle(R.string.missionsReleasedActivity);
                    break;
                case Notification.NOTIFICATION_TYPE_EXPIRED_MISSIONS:
                    getSupportActionBar().setTitle(R.string.missionsExpiredActivity);
                    break;
            }

            ImageView icon = findViewById(R.id.icon);
            icon.setImageResource(notification.getNotificationIcon());

            TextView explainer = findViewById(R.id.explainer);
            explainer.setText(notification.getNotificationExplainerText(false));

            TextView timestamp = findViewById(R.id.timestamp);
            timestamp.setText(DateUtil.getPrettyTimestamp(memberNotification.getNotification().getTimestamp(), false));

            TextView body = findViewById(R.id.body);
            body.setVisibility(View.GONE);


            missionList = findViewById(R.id.missionList);
            missionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is built from mission ID strings, so the clicked item is the ID
                    // itself.
                    String missionId = (String)parent.getItemAtPosition(position);

                    Intent missionIntent = new Intent(NewMissionsDetailActivity.this, MissionDetailActivity.class);
                    missionIntent.putExtra("missionId", missionId);
                    startActivity(missionIntent);
                }
            });

            sortedMissionsInDatabase = Mission.sortMissions(notification.fetchLinkedMissions(realm));
            addSortedMissionsInDatabaseChangeListener();

            // Passing false means a count mismatch here starts a fetch rather than showing an
            // error.
            configForMissions(false);
        } else {
            // Keeps the spinner visible while there is no notification to show.
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void fetchMemberNotificationFailure() {
        showDataFetchFailureAlert(NewMissionsDetailActivity.this, new Callable<Void>() {
            public Void call() {
                fetchMemberNotification();
                return null;
            }
        });
    }

    /**
     * failure is true only when this is called after a fetch has succeeded. If missions are still
     * missing at that point, the failure alert is shown instead of fetching again, which could
     * repeat without end. Example: the notification lists 3 URIs and 2 missions are stored. On
     * first load a fetch starts; if 2 are still stored after it succeeds, the alert appears.
     */
    private void configForMissions(boolean failure) {
        // Brings this Realm up to date so the size check sees missions saved by a fetch.
        realm.refresh();

        if(sortedMissionsInDatabase.size() == notification.getMissionUris().size()) {

            populateMissionList();

            mLoadingView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            if(failure) {
                fetchNotificationMissionsFailure();
            } else {
                fetchNotificationMissions();
            }
        }
    }

    /**
     * Missions with an empty name are left out, so the list can have fewer rows than the query has
     * results.
     */
    public void populateMissionList() {
        ArrayList<String> missionIds = new ArrayList<>();
        for(Mission mission : sortedMissionsInDatabase) {

            if(mission.getName().length() > 0) {
                missionIds.add(mission.getId());
            }
        }

        if(missionAdapter == null) {
            missionAdapter = new MissionItemAdapter(NewMissionsDetailActivity.this, missionIds);
            missionList.setAdapter(missionAdapter);

            // The list height is recomputed from its rows after every update.
            UIUtils.setListViewHeightBasedOnItems(missionList);
        } else {
            // Reattaches the existing adapter if the list has none, then replaces its contents in
            // place.
            if (missionList.getAdapter() == null)
                missionList.setAdapter(missionAdapter);
            missionAdapter.clear();
            for (String missionId : missionIds)
                missionAdapter.add(missionId);
            missionAdapter.notifyDataSetChanged();

            UIUtils.setListViewHeightBasedOnItems(missionList);
        }
    }

    private void fetchNotificationMissions() {
        // The first request reports back through fetchNotificationMissionsSuccess or
        // fetchNotificationMissionsFailure. The second reports back through
        // missionUpcomingExpirySuccess or missionUpcomingExpiryFailure.
        AppDataController.getInstance(application).fetchMissionsForNotification(notification.getId(), notification.getType());
        AppDataController.getInstance(application).fetchUpcomingExpirationsForMissions();
    }

    public void fetchNotificationMissionsSuccess() {
        if(pullToRefresh != null) {
            pullToRefresh.setRefreshing(false);
        }

        // Passes true so that a still-incomplete set of missions after a successful fetch is
        // reported as a failure.
        configForMissions(true);
    }
    public void fetchNotificationMissionsFailure() {
        if(pullToRefresh != null) {
            pullToRefresh.setRefreshing(false);
        }

        showDataFetchFailureAlert(NewMissionsDetailActivity.this, new Callable<Void>() {
            public Void call() {
                fetchNotificationMissions();
                return null;
            }
        });
    }

    @Override
    public void onRefresh() {
        // Until the notification has loaded there are no missions to fetch; the spinner stops.
        if (notification == null) {
            pullToRefresh.setRefreshing(false);
            return;
        }
        pullToRefresh.setRefreshing(true);
        fetchNotificationMissions();
    }

    @Override
    public void missionUpcomingExpirySuccess() {
        // Rebuilds the rows from the stored missions once the expiry fetch has finished.
        populateMissionList();
    }

    @Override
    public void missionUpcomingExpiryFailure() {

    }
}
