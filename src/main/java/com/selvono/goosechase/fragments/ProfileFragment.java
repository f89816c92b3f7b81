/*
 * Shows a team's profile: a header with avatar, name, points, submission count and bonuses,
 * followed by the team's submissions from Realm, newest first, joined in a MergeAdapter. The team
 * comes from a "teamId" argument, or else from the current member. While resumed the fragment
 * listens to AppDataController. A refresh requests the team's submissions, details and bonuses,
 * and each success callback rebuilds header and list from Realm. Scrolling finds the submission
 * row taking the most screen height and makes it the adapter's primary position.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.adapters.SubmissionsAdapter;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.util.Crossfade;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.BonusList;
import com.selvono.goosechase.widgets.SubmissionCard;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileFragment extends FetchMissionFragment implements DataListener, SwipeRefreshLayout.OnRefreshListener, AutoRefreshListener, AbsListView.OnScrollListener, MissionUpcomingExpiryListener {
    private ListView listView;
    private MergeAdapter mergeAdapter;
    private SubmissionsAdapter submissionsAdapter;
    private ThemedSwipeRefreshLayout swipeRefreshLayout;

    private Team team;
    private ArrayList<Submission> submissionsList;
    private View mLoadingView;

    /**
     * Set by the creator before onCreateView; when false, the fragment retitles its activity with
     * the team profile title.
     */
    public boolean isProfileTab;

    public static ProfileFragment newInstance(int sectionNumber) {
        return new ProfileFragment();
    }

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        final Game game = application.getCurrentGame();

        // Game has already been freed
        if (game == null) {
            getActivity().finish();
            return null;
        }

        // A "teamId" argument selects that team from Realm; without it the current member's team
        // is shown.
        if (getArguments() != null && getArguments().getString("teamId") != null) {
            String id = getArguments().getString("teamId");
            team = realm.where(Team.class).equalTo("id", id).findFirst();
        } else {
            team = GooseChaseApplication.getInstance().getCurrentMember().getTeam();
        }

        if (!isProfileTab) {
            getActivity().setTitle(getString(R.string.profileTeamTitle));
        }

        // Needed for onCreateOptionsMenu to be called, which reveals the settings item.
        setHasOptionsMenu(true);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));

        listView = rootView.findViewById(R.id.profileList);
        listView.setOnScrollListener(this);

        mLoadingView = rootView.findViewById(R.id.loadingSpinner);

        return rootView;
    }

    @Override
    public void onResume() {
        // The sync type is keyed to the team id, so team must have been set in onCreateView before
        // the fragment resumes.
        setSyncType(6, null, team.getId(), null);
        super.onResume();
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).addFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).setMissionUpcomingExpiryListener(this);
        populateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).removeFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).removeMissionUpcomingExpiryListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Analytics.getInstance().endTimingProfileTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Analytics.getInstance().startTimingProfileTab();

            Game game = null;
            if (application != null) {
                game = application.getCurrentGame();
            }

            Util.handleAppReviewDisplayPopup(getContext(), game, true,false);
        } else {
            Analytics.getInstance().endTimingProfileTab();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Show settings
        MenuItem item = menu.findItem(R.id.menu_settings);
        if (item != null) {
            item.setVisible(true);
        }
    }

    public void populateList() {
        // Takes only valid submissions of this team whose upload did not fail, sorted by timestamp
        // from newest to oldest; null entries are dropped while copying into a plain list.
        RealmResults<Submission> submissions = Submission.getValidSubmissions(realm).equalTo("team.id", team.getId()).equalTo("uploadFailed", false).findAllSorted("timestamp", Sort.DESCENDING);
        Iterator<Submission> it = submissions.iterator();
        submissionsList = new ArrayList<>();
        while (it.hasNext()) {
            Submission s = it.next();
            if (s != null) {
                submissionsList.add(s);
            }
        }

        // Each call builds new adapters and a new header, so counts and bonuses always match the
        // latest Realm data; the list adapter is replaced rather than updated.
        submissionsAdapter = new SubmissionsAdapter(this, submissionsList, SubmissionCard.SubmissionCardType.PROFILE);
        mergeAdapter = new MergeAdapter();
        mergeAdapter.addView(buildHeader());
        mergeAdapter.addAdapter(submissionsAdapter);
        listView.setAdapter(mergeAdapter);
    }

    private View buildHeader() {
        // The list is passed as parent with attach false, so the header gets the list's layout
        // params but is added only through the merge adapter.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wrapper_profile_header, listView, false);

        ImageView userIcon = view.findViewById(R.id.userIcon);
        TextView username = view.findViewById(R.id.username);
        TextView pointsTotal = view.findViewById(R.id.pointsTotal);
        TextView submissionsCount = view.findViewById(R.id.submissionsCount);
        BonusList bonusList = view.findViewById(R.id.bonusList);

        if (team.getDisplayPicture() != null && team.getDisplayPicture().length() > 0) {
            ImageLoader.getInstance().displayImage(team.getDisplayPicture(), userIcon);
        } else {
            // Without a picture, the default avatar depends on whether the current game has teams
            // enabled.
            userIcon.setImageResource(application.getCurrentGame().isTeamsEnabled() ? R.drawable.ic_team_default_avatar : R.drawable.ic_individual_default_avatar);
        }

        username.setText(team.getName());
        pointsTotal.setText(team.getPoints() == null ? "" : team.getPoints().toString());
        // populateList fills submissionsList before building the header, so the count here is the
        // size of the list just built.
        submissionsCount.setText(String.valueOf(submissionsList != null ? submissionsList.size() : ""));
        bonusList.setBonuses(team.getBonuses());

        return view;
    }

    @Override
    public void DataUpdateSuccess(Integer observerKey) {
        super.DataUpdateSuccess(observerKey);

        populateList();

        handleRefreshCompleted();
    }

    @Override
    public void DataUpdateFailure(Integer observerKey) {
        handleRefreshCompleted();
    }

    @Override
    public void refresh() {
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

        // The three requests share one sync type, so their updates reach the listener registered
        // in onResume.
        AppDataController.getInstance(getActivity().getApplication()).fetchTeamSubmissions(team.getId(), getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).fetchDetailsForTeam(team.getId(), getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).fetchBonusesForTeam(team.getId(), getSyncType());
    }

    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
        // After the initial load the spinner fades into the list; otherwise it is simply hidden.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            Crossfade.crossfade(getActivity(), swipeRefreshLayout, mLoadingView);
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /*
    AbsListView.OnScrollListener methods
     */

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll event and picks the row with the largest visible height as the
        // primary one.
        int listViewHeight = listView.getHeight();
        int maxShown = 0;
        int primary = 0;

        // Pick the visible row with the most on-screen height
        for (int i = 0; i < visibleItemCount; i++) {
            // Visible height is the child's bottom and top clipped to the list: with a list 1000
            // high, a row from -200 to 300 shows 300 and a row from 900 to 1400 shows 100.
            int thisHeight = Math.min(listView.getChildAt(i).getBottom(), listViewHeight) - Math.max(listView.getChildAt(i).getTop(), 0);
            if (thisHeight > maxShown) {
                maxShown = thisHeight;
                primary = firstVisibleItem+i;
            }
        }

        // The header occupies position 0 of the merge adapter, so subtracting one gives the
        // submission index; a mostly visible header gives -1.
        primary -= 1;  // Account for the profile header

        // The adapter is notified only when the primary row changes, not on every scroll event.
        if (submissionsAdapter != null && primary != submissionsAdapter.getPrimaryPosition()) {
            submissionsAdapter.setPrimaryPosition(primary);
            submissionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void fetchMissionDetail(String missionId) {
        // Two requests per mission; fetchMissionDetailSuccess and missionUpcomingExpirySuccess
        // each rebuild the list when they return.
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
        if (listView.getVisibility() == View.VISIBLE) {
            listView.smoothScrollToPosition(0);
        }
    }
}
