/*
 * Shows the current game's missions as two lists of mission ids, remaining (released, with no
 * submission of mine) and completed (with a submission of mine), and a segmented filter switches
 * between them. onCreateView must run first, because it finds every view that the later methods
 * use. onResume attaches Realm change listeners to the game's missions and to my team's valid
 * submissions, and registers data, upload and expiry listeners; those callbacks mostly lead to
 * populateList, which refills both adapters and then sets the empty-state panels. refresh shows a
 * spinner or pull-to-refresh indicator and asks AppDataController for several fetches, and
 * DataUpdateSuccess or DataUpdateFailure clears the indicators through handleRefreshCompleted.
 * onPause removes what onResume registered.
 */
package com.selvono.goosechase.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.adapters.MissionItemAdapter;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.listeners.UploadStatusListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.Crossfade;
import com.selvono.goosechase.widgets.FailedUploadTray;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every refresh trigger ends in refresh(): each of the five pull-to-refresh layouts, a tap on the
 * empty-state wrapper, and uploadFinished once a batch completes.
 */
public class MissionTabFragment extends AutoRefreshFragment implements DataListener, UploadStatusListener, RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, AutoRefreshListener, MissionUpcomingExpiryListener {
    /**
     * The host activity is cast to GameTabActivity, so hosting this fragment elsewhere fails with
     * a ClassCastException; it supplies the adapter context, options-menu invalidation and the
     * progress bar helper.
     */
    private GameTabActivity parentActivity;

    private Game game;
    /**
     * Live Realm results; both stay null unless onResume passes its checks, which is why onPause
     * tests them before removing listeners.
     */
    private RealmResults<Submission> submissions;
    private RealmResults<Mission> missions;
    /**
     * Adapters hold mission id strings. They are created on the first populateList and then reused
     * and refilled, so the list bindings and their filters survive later rebuilds.
     */
    private MissionItemAdapter incompleteMissionAdapter;
    private MissionItemAdapter completeMissionAdapter;

    private ListView remainingMissionList;
    private ListView completedMissionList;

    private TextView allMissionsCompletedTextView;

    /**
     * Its checked button decides which list's refresh wrapper is shown and which empty-state check
     * applies.
     */
    SegmentedGroup missionFilter;

    private View mLoadingView;
    private FrameLayout missionListsWrapper;

    private Button emptyDataSetRefreshButton;

    /**
     * All five layouts share this fragment as refresh listener, and handleRefreshCompleted stops
     * all of them, whichever one was spinning.
     */
    private ThemedSwipeRefreshLayout remainingPullToRefresh;
    private ThemedSwipeRefreshLayout completedPullToRefresh;
    private ThemedSwipeRefreshLayout allCompletedPullToRefresh;
    private ThemedSwipeRefreshLayout allRemainingPullToRefresh;
    private ThemedSwipeRefreshLayout emptyDataSetPullToRefresh;

    FailedUploadTray failedUploadTray;

    public MissionTabFragment() {}

    /**
     * The index argument is ignored; every call returns a plain new instance.
     */
    public static MissionTabFragment newInstance(int index) {
        return new MissionTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission, container, false);
        parentActivity = (GameTabActivity) getActivity();

        // With no current game the activity is finished and a null view is returned, so every view
        // field stays null; onResume, onPause and refresh guard against that state.
        if (application.getCurrentGame() == null){
            getActivity().finish();
            return null;
        }

        setHasOptionsMenu(true);

        game = application.getCurrentGame();

        remainingMissionList = view.findViewById(R.id.remainingMissionList);
        completedMissionList = view.findViewById(R.id.completedMissionList);

        failedUploadTray = view.findViewById(R.id.failedUploadTray);

        missionFilter = view.findViewById(R.id.missionFilter);
        // The default selection is checked before the listener is attached, so onCheckedChanged
        // does not fire here; it would call checkIfVisibleListIsEmpty while both adapters are
        // still null.
        missionFilter.check(R.id.remaining);
        missionFilter.setOnCheckedChangeListener(this);

        remainingPullToRefresh = view.findViewById(R.id.remainingPullToRefresh);
        remainingPullToRefresh.setOnRefreshListener(this);

        allCompletedPullToRefresh = view.findViewById(R.id.allCompletedPullToRefresh);
        allCompletedPullToRefresh.setOnRefreshListener(this);

        completedPullToRefresh = view.findViewById(R.id.completedPullToRefresh);
        completedPullToRefresh.setOnRefreshListener(this);

        allRemainingPullToRefresh = view.findViewById(R.id.allRemainingPullToRefresh);
        allRemainingPullToRefresh.setOnRefreshListener(this);

        emptyDataSetPullToRefresh = view.findViewById(R.id.emptyDataSetPullToRefresh);
        emptyDataSetPullToRefresh.setOnRefreshListener(this);

        missionListsWrapper = view.findViewById(R.id.missionListsWrapper);
        mLoadingView = view.findViewById(R.id.loadingSpinner);
        FrameLayout emptyDataSetButtonWrapper = view.findViewById(R.id.emptyDataSetRefreshWrapper);

        emptyDataSetRefreshButton = view.findViewById(R.id.emptyDataSetRefreshButton);
        // ORing the flag into the existing paint flags adds the underline and keeps the other
        // flags.
        emptyDataSetRefreshButton.setPaintFlags(emptyDataSetRefreshButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The click is taken on the wrapper, not the button. The button text switches to a loading
        // string, and handleRefreshCompleted restores it.
        emptyDataSetButtonWrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emptyDataSetRefreshButton.setText(R.string.refreshGameStateLoading);
                refresh();
            }
        });

        allMissionsCompletedTextView = view.findViewById(R.id.allMissionsCompletedTextView);

        return view;
    }

    public void onResume() {
        // Without a member, a game id or my member of this game (the current game may have
        // changed since the view was made) nothing is queried or registered; onPause copes with
        // this through its null checks.
        if (application.getCurrentMember() == null || game == null || game.getId() == null || game.getMyMember() == null) {
            super.onResume();
            return;
        }

        // getSyncType() keys the data listener registered below, the matching removal in onPause
        // and every fetch in refresh, so all of them must see the same value.
        this.setSyncType(2, game.getId(), null, application.getCurrentMember().getId());
        super.onResume();

        // Safe to dereference game here, because the guard above has already checked it.
        checkIfDraftGame();

        // Watch the valid submissions that belong to my team
        submissions = Submission.getValidSubmissions(realm).equalTo("team.id", game.getMyMember().getTeam().getId()).findAll();
        // Any change to my team's valid submissions moves missions between the two lists, so the
        // whole split is rebuilt.
        submissions.addChangeListener(new RealmChangeListener<RealmResults<Submission>>() {
            @Override
            public void onChange(RealmResults<Submission> newSubmissions) {
                populateList();
            }
        });

        // Deleted missions are excluded, and populateList walks these results in order, so both
        // lists keep the order sortMissions returns.
        missions = Mission.sortMissions(realm.where(Mission.class).equalTo("game.id", game.getId()).equalTo("deleted", false).findAll());
        missions.addChangeListener(new RealmChangeListener<RealmResults<Mission>>() {
            @Override
            public void onChange(RealmResults<Mission> newMissions) {
                populateList();
            }
        });

        //on item click, go to game mission detail activity
        remainingMissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // Adapter items are mission ids, so the item is cast to String and passed as the
                // "missionId" extra.
                String missionId = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), MissionDetailActivity.class);
                intent.putExtra("missionId", missionId);
                startActivity(intent);
            }
        });

        completedMissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                String missionId = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), MissionDetailActivity.class);
                intent.putExtra("missionId", missionId);
                startActivity(intent);
            }
        });

        // These three registrations are undone in onPause; the expiry listener occupies a single
        // slot, set rather than added.
        SubmissionManager.getInstance(application).addUploadStatusListener(this);
        AppDataController.getInstance(this.getActivity().getApplication()).addDataListener(this, getSyncType());
        AppDataController.getInstance(this.getActivity().getApplication()).setMissionUpcomingExpiryListener(this);

        // The first fill must come after missions is assigned, because populateList iterates it
        // without a null check.
        populateList();
        failedUploadTray.onResume();
        failedUploadTray.configForFailedUploads();
    }

    /**
     * onPause also runs after an early return in onResume, so each step that touches state set up
     * only by a full onResume is guarded.
     */
    public void onPause() {
        super.onPause();
        // Null when onCreateView returned early without a game.
        if (failedUploadTray != null) {
            failedUploadTray.onPause();
        }
        if (missions != null) {
            missions.removeAllChangeListeners();
        }

        if (submissions != null) {
            submissions.removeAllChangeListeners();
        }

        SubmissionManager.getInstance(application).removeUploadStatusListener(this);
        AppDataController.getInstance(this.getActivity().getApplication()).removeDataListener(this, getSyncType());
        AppDataController.getInstance(this.getActivity().getApplication()).removeMissionUpcomingExpiryListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timing also ends here, not only when setUserVisibleHint hides the tab.
        Analytics.getInstance().endTimingMissionsTab();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchMenuItem = menu.findItem(R.id.menu_mission_search);
        // The search item is made visible only when at least one list has items; otherwise its
        // visibility is left as the menu defines it. handleRefreshCompleted invalidates the menu,
        // so this check runs again after every refresh.
        if (searchMenuItem != null &&
            incompleteMissionAdapter != null &&
            completeMissionAdapter != null &&
            (incompleteMissionAdapter.getCount() > 0 || completeMissionAdapter.getCount() > 0)) {
            searchMenuItem.setVisible(true);
        }

        if (searchMenuItem != null) {
            // The action view is cast to the androidx SearchView, which must match the menu's
            // actionViewClass.
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);

            searchView.setQueryHint(getString(R.string.missionsFilterHint));

            ImageView searchIcon = searchView.findViewById(R.id.search_button);
            searchIcon.setImageResource(R.drawable.ic_search);

            //hide progress bar when searchView is expanded
            final View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
            if (searchEditFrame != null) {
                searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // keeps track of old visibility so it's only called on change
                    int oldVisibility = -1;
                    public void onGlobalLayout() {
                        int newVisibility = searchEditFrame.getVisibility();
                        if (newVisibility != oldVisibility) {
                            if (newVisibility == View.VISIBLE) {
                                parentActivity.getHelper().hideProgressBarElements();
                            } else {
                                parentActivity.getHelper().showProgressBarElements();
                            }
                            oldVisibility = newVisibility;
                        }
                    }
                });
            }
        }
    }

    /**
     * The start and end calls pair up: the missions tab is timed while this page is the visible
     * one.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Analytics.getInstance().startTimingMissionsTab();
        } else {
            Analytics.getInstance().endTimingMissionsTab();
        }
    }

    /**
     * Rebuilds both id lists from missions. Missions with an empty name are skipped; a mission
     * with my submission counts as completed even if unreleased; unreleased ones without a
     * submission are dropped. Example: "Hunt" with my submission goes to completed, released
     * "Photo" without one goes to remaining, unreleased "Bonus" without one goes nowhere, and ""
     * goes nowhere.
     */
    public void populateList() {
        ArrayList<String> incompleteMissions = new ArrayList<String>();
        ArrayList<String> completedMissions = new ArrayList<String>();

        for (Mission aMission : missions) {
            if (aMission.getName().length() > 0) {
                if (aMission.getMySubmission() != null) {
                    completedMissions.add(aMission.getId());
                } else if (aMission.isReleased()) {
                    incompleteMissions.add(aMission.getId());
                }
            }
        }

        // After the first call the same adapter is cleared and refilled instead of replaced,
        // keeping its filter and bindings; it is reattached only if the list has lost it.
        if(incompleteMissionAdapter ==null) {
            incompleteMissionAdapter = new MissionItemAdapter(parentActivity, incompleteMissions);
            remainingMissionList.setAdapter(incompleteMissionAdapter);
        } else {
            if (remainingMissionList.getAdapter() == null) {
                remainingMissionList.setAdapter(incompleteMissionAdapter);
            }

            incompleteMissionAdapter.clear();

            for (String incompleteMission : incompleteMissions) {
                incompleteMissionAdapter.add(incompleteMission);
            }
            incompleteMissionAdapter.notifyDataSetChanged();
        }

        if(completeMissionAdapter==null) {
            completeMissionAdapter = new MissionItemAdapter(parentActivity, completedMissions);
            completedMissionList.setAdapter(completeMissionAdapter);
        } else {
            if (completedMissionList.getAdapter() == null) {
                completedMissionList.setAdapter(completeMissionAdapter);
            }

            completeMissionAdapter.clear();

            for (String completedMission : completedMissions) {
                completeMissionAdapter.add(completedMission);
            }
            completeMissionAdapter.notifyDataSetChanged();
        }

        // This runs last because it reads both adapters' counts, which are non-null only once the
        // code above has run.
        checkIfVisibleListIsEmpty();
    }

    /**
     * Only the two filter ids are handled; any other checked id changes nothing.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.remaining:
                remainingPullToRefresh.setVisibility(View.VISIBLE);
                completedPullToRefresh.setVisibility(View.GONE);
                checkIfVisibleListIsEmpty();
                break;
            case R.id.completed:
                remainingPullToRefresh.setVisibility(View.GONE);
                completedPullToRefresh.setVisibility(View.VISIBLE);
                checkIfVisibleListIsEmpty();
                break;
        }
    }

    /**
     * Both adapters must already exist. On the remaining tab the all-completed panel shows only
     * when nothing remains but something is completed: 0 remaining and 3 completed shows it, while
     * 0 and 0 hides both panels. The completed tab mirrors this with the all-remaining panel.
     */
    private void checkIfVisibleListIsEmpty() {
        switch (missionFilter.getCheckedRadioButtonId()) {
            case R.id.remaining:
                if (incompleteMissionAdapter.getCount() == 0 && completeMissionAdapter.getCount() > 0) {
                    allCompletedPullToRefresh.setVisibility(View.VISIBLE);
                    allRemainingPullToRefresh.setVisibility(View.GONE);
                    allMissionsCompletedTextView.setText(requireContext().getString(R.string.allMissionsCompletedParagraph));
                } else {
                    allCompletedPullToRefresh.setVisibility(View.GONE);
                    allRemainingPullToRefresh.setVisibility(View.GONE);
                }
                break;
            case R.id.completed:
                if (completeMissionAdapter.getCount() == 0 && incompleteMissionAdapter.getCount() > 0) {
                    allCompletedPullToRefresh.setVisibility(View.GONE);
                    allRemainingPullToRefresh.setVisibility(View.VISIBLE);
                } else {
                    allCompletedPullToRefresh.setVisibility(View.GONE);
                    allRemainingPullToRefresh.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void DataUpdateSuccess(Integer syncType) {
        super.DataUpdateSuccess(syncType);
        populateList();
        handleRefreshCompleted();
    }

    @Override
    public void DataUpdateFailure(Integer syncType) {
        handleRefreshCompleted();
    }

    @Override
    public void uploadStarted(HashMap<String, Object> uploadStatus) {
    }

    @Override
    public void uploadFinished(HashMap<String, Object> uploadStatus) {
        // Both values must be present Integers. A refresh runs only when the finished count equals
        // the total, e.g. 3 of 3, and not at 2 of 3.
        Integer uploadCount = (Integer) uploadStatus.get("count");
        Integer uploadTotal = (Integer) uploadStatus.get("total");
        if (uploadCount.intValue() == uploadTotal.intValue()) {
            refresh();
        }
    }

    @Override
    public void uploadPercent(HashMap<String, Object> uploadStatus) {
        // Redraws completed rows while an upload progresses; the adapter is null before the first
        // populateList.
        if (this.completeMissionAdapter != null) {
            this.completeMissionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void uploadCanceled(HashMap<String, Object> uploadCancelStatus) {
        // A cancelled upload can return a mission to remaining, so the lists are rebuilt.
        populateList();
    }

    @Override
    public void uploadAdded(HashMap<String, Object> uploadAddedStatus) {

    }

    @Override
    public void refresh() {
        // Without a game or my member nothing is fetched and no spinner is started.
        if (game == null || game.getMyMember() == null) {
            return;
        }
        // On the initial load the full-screen spinner is shown. Later refreshes show the indicator
        // of whichever tab wrapper is visible, posted to run after pending layout work.
        if (isInitialLoad()) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else if (remainingPullToRefresh.getVisibility() == View.VISIBLE) {
            remainingPullToRefresh.post(new Runnable() {
                @Override
                public void run() {
                    remainingPullToRefresh.setRefreshing(true);
                }
            });
        } else if (completedPullToRefresh.getVisibility() == View.VISIBLE) {
            completedPullToRefresh.post(new Runnable() {
                @Override
                public void run() {
                    completedPullToRefresh.setRefreshing(true);
                }
            });
        }
        // Results come back through DataUpdateSuccess or DataUpdateFailure for this sync type.
        // Member details are fetched here only when the game has push notifications turned off.
        AppDataController.getInstance(application).fetchMissions(getSyncType(), false);
        AppDataController.getInstance(application).fetchMySubmissions(getSyncType());
        AppDataController.getInstance(application).fetchDetailsForGame(getSyncType());
        AppDataController.getInstance(application).fetchNotifications(game.getMyMember(), 5);
        if (!game.isPushNotificationsEnabled()) {
            AppDataController.getInstance(application).fetchDetailsForMember(game.getMyMember().getId(), getSyncType());
        }
        AppDataController.getInstance(application).fetchUpcomingExpirationsForMissions();

    }

    /**
     * Called on both success and failure.
     */
    private void handleRefreshCompleted() {
        remainingPullToRefresh.setRefreshing(false);
        allCompletedPullToRefresh.setRefreshing(false);
        completedPullToRefresh.setRefreshing(false);
        allRemainingPullToRefresh.setRefreshing(false);
        emptyDataSetPullToRefresh.setRefreshing(false);
        // Reruns onCreateOptionsMenu so the search item's visibility matches the new list counts.
        parentActivity.invalidateOptionsMenu();
        checkIfDraftGame();

        // The crossfade from spinner to lists happens only while the spinner is still visible,
        // that is, after an initial load.
        if (mLoadingView.getVisibility() == View.VISIBLE)
            Crossfade.crossfade(parentActivity, missionListsWrapper, mLoadingView);
        emptyDataSetRefreshButton.setText(R.string.refreshGameState);
    }

    /**
     * For draft games the empty-state refresh layout replaces the filter; otherwise the filter is
     * shown and that layout hidden. game must be non-null.
     */
    private void checkIfDraftGame() {
        if (game.isDraft()) {
            emptyDataSetPullToRefresh.setVisibility(View.VISIBLE);
            missionFilter.setVisibility(View.GONE);
        } else {
            emptyDataSetPullToRefresh.setVisibility(View.GONE);
            missionFilter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The same query filters both adapters, so switching tabs keeps the filter applied;
        // returning false leaves the SearchView's default handling in place.
        if (incompleteMissionAdapter != null && completeMissionAdapter != null) {
            incompleteMissionAdapter.getFilter().filter(newText);
            completeMissionAdapter.getFilter().filter(newText);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void missionUpcomingExpirySuccess() {
        populateList();
    }

    @Override
    public void missionUpcomingExpiryFailure() {

    }

    /**
     * Tests each ListView's own visibility flag, not the refresh wrapper that onCheckedChanged
     * toggles.
     */
    public void scrollToTop() {
        if (remainingMissionList.getVisibility() == View.VISIBLE) {
            remainingMissionList.smoothScrollToPosition(0);
        }

        if (completedMissionList.getVisibility() == View.VISIBLE) {
            completedMissionList.smoothScrollToPosition(0);
        }
    }
}
