/*
 * Shows the current game's submission feed as a scrolling list, with an optional dismissible
 * banner row above the submissions. While resumed, the fragment registers with AppDataController
 * for two request ids and for mission-detail and expiry callbacks. A refresh first fetches
 * missions with request id 2. When that succeeds, the fragment fetches the feed. When any other id
 * succeeds, it rebuilds the list from the local Realm query and stops the refresh indicators.
 * Scrolling near the end loads more items, and it also marks the card with the most visible height
 * as the adapter's primary position.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selvono.goosechase.R;
import com.selvono.goosechase.adapters.SubmissionsAdapter;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.FetchMissionListener;
import com.selvono.goosechase.listeners.MissionUpcomingExpiryListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.Crossfade;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.SubmissionCard;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

/**
 * The fetch-mission stubs from the parent are overridden below with real behaviour.
 */
public class FeedTabFragment extends FetchMissionFragment implements DataListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AutoRefreshListener, FetchMissionListener, MissionUpcomingExpiryListener {

    private ListView feedList;
    /**
     * Holds the optional banner row followed by the submissions adapter, so list positions run one
     * ahead of submission positions while the banner is present.
     */
    private MergeAdapter mergeAdapter;

    private SubmissionsAdapter submissionsAdapter;

    private ThemedSwipeRefreshLayout swipeRefreshLayout;
    private ThemedSwipeRefreshLayout emptyDataSetPullToRefresh;
    private View mLoadingView;
    /**
     * Set when a next-page fetch starts and cleared in handleRefreshCompleted, so scrolling can't
     * queue a second fetch while one is outstanding.
     */
    private boolean isLazyLoading = false;


    /**
     * Built per game id, so dismissing the banner in one game leaves it showing in others.
     */
    private String bannerDismissedKey;

    public static FeedTabFragment newInstance(int position) {
        return new FeedTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed, container, false);

        // Everything after this point depends on a current game, so the activity is closed instead
        // of building a half-configured view.
        if(application.getCurrentGame() == null) {
            // No game object, really shouldn't be here.
            getActivity().finish();
            return null;
        }
        bannerDismissedKey = "BannerPromptModeratedGameDismissed-" + application.getCurrentGameId();
        swipeRefreshLayout = v.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);


        emptyDataSetPullToRefresh =  v.findViewById(R.id.emptyDataSetPullToRefresh);
        emptyDataSetPullToRefresh.setOnRefreshListener(this);

        feedList = v.findViewById(R.id.feedList);
        feedList.setOnScrollListener(this);

        mLoadingView = v.findViewById(R.id.loadingSpinner);


        return v;
    }

    @Override
    public void onResume() {
        // The sync type is set first so that getSyncType() below registers the listener under the
        // same id that onPause later removes.
        setSyncType(3, application.getCurrentGameId(), null, null);
        super.onResume();
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, Integer.valueOf(2));
        AppDataController.getInstance(getActivity().getApplication()).addFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).setMissionUpcomingExpiryListener(this);
        // Draws whatever is already stored locally without waiting for a network result.
        populateList();
    }

    @Override
    public void onPause() {
        // Every registration made in onResume is undone here, so no callbacks reach a paused
        // fragment.
        super.onPause();
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, Integer.valueOf(2));
        AppDataController.getInstance(getActivity().getApplication()).removeFetchMissionListener(this);
        AppDataController.getInstance(getActivity().getApplication()).removeMissionUpcomingExpiryListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().endTimingFeedTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.getInstance().startTimingFeedTab();
            Log.i("FEED TAB FRAGMENT", "SHOULD BE VISIBLE");
            if(submissionsAdapter != null)
                submissionsAdapter.notifyDataSetChanged();
            Game g = null;
            if(application != null) {
                g = application.getCurrentGame();
            }
            Util.handleAppReviewDisplayPopup(getContext(), g, true, false);
        } else {
            Analytics.getInstance().endTimingFeedTab();
            Log.i("FEED TAB FRAGMENT", "IS NOT VISIBLE");
            if(submissionsAdapter != null) {
                // Resets the primary position to -1 while the tab is hidden, then redraws the
                // cards.
                submissionsAdapter.setPrimaryPosition(-1);
                submissionsAdapter.notifyDataSetChanged();
            }
        }
    }

    public void populateList() {
        populateList(false);
    }

    /**
     * Copies the Realm results, newest timestamp first, into a plain list. With forceRebuild, it
     * replaces the merge adapter so the banner row can be added or dropped; otherwise it only
     * swaps the submissions adapter's contents.
     */
    public void populateList(boolean forceRebuild) {
        String currentGameId = application.getCurrentGameId();
        RealmResults<Submission> results = Submission.getFeedQuery(realm, currentGameId).findAllSorted("timestamp", Sort.DESCENDING);
        ArrayList<Submission> submissions = new ArrayList<>();

        for (Submission submission : results) {
            submissions.add(submission);
        }

        if (mergeAdapter == null || forceRebuild) {
            mergeAdapter = new MergeAdapter();
            // The banner is added only when the game requires submission approval, there is at
            // least one submission, and the user hasn't dismissed it for this game; otherwise the
            // merge adapter starts empty.
            if (application.getCurrentGame().isSubmissionApproval() && submissions.size() > 0 && !PersistenceController.getInstance().isEnabled(bannerDismissedKey, false)) {
                mergeAdapter.addView(buildHeader());
            }
        }

        if (submissionsAdapter == null) {
            submissionsAdapter = new SubmissionsAdapter(this, submissions, SubmissionCard.SubmissionCardType.FEED);
            mergeAdapter.addAdapter(submissionsAdapter);
        } else {
            // The existing adapter object is reused so its primary position survives. Its items
            // are replaced in place.
            submissionsAdapter.clear();
            for(Submission post : submissions) {
                submissionsAdapter.add(post);
            }
            submissionsAdapter.notifyDataSetChanged();
            // A forced rebuild created an empty merge adapter above, so the reused submissions
            // adapter has to be added to it again.
            if(forceRebuild) {
                mergeAdapter.addAdapter(submissionsAdapter);
            }
        }

        // The adapter is reattached only on first use or after a rebuild, which keeps the scroll
        // position during ordinary updates.
        if(feedList.getAdapter() == null || forceRebuild) {
            feedList.setAdapter(mergeAdapter);
        }

        // The empty-state pull-to-refresh view is shown only when the query returned no
        // submissions.
        if (submissions.size() == 0) {
            emptyDataSetPullToRefresh.setVisibility(View.VISIBLE);
        } else {
            emptyDataSetPullToRefresh.setVisibility(View.GONE);
        }
    }

    private View buildHeader() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.inline_alert_banner, feedList, false);
        RelativeLayout close = view.findViewById(R.id.closeBanner);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismissal is stored before the forced rebuild, so the check in populateList
                // then finds the flag set and leaves the banner out.
                PersistenceController.getInstance().setEnabled(bannerDismissedKey, true);
                populateList(true);
            }
        });
        return view;
    }

    @Override
    public void DataUpdateSuccess(Integer requestId) {
        super.DataUpdateSuccess(requestId);
        // Success for request id 2 (the missions fetch started in refresh) only chains a non-paged
        // feed fetch. The list is rebuilt when that feed result arrives under the sync type.
        if (requestId.intValue() != 2) {
            populateList();
            handleRefreshCompleted();
        } else {
            AppDataController.getInstance(getActivity().getApplication()).fetchFeed(getSyncType(), false);
        }
    }

    @Override
    public void DataUpdateFailure(Integer requestId) {
        handleRefreshCompleted();
    }

    @Override
    public void refresh() {
        // On the first load, the full-screen spinner is shown instead of the swipe indicator.
        if(isInitialLoad()) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            // Posted to the view's queue so the indicator is set on the UI thread after pending
            // layout has run.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        AppDataController.getInstance(getActivity().getApplication()).fetchMissions(2, true);
    }

    /**
     * Runs on both success and failure, so the spinners always stop and a failed page fetch
     * doesn't block later lazy loads.
     */
    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
        emptyDataSetPullToRefresh.setRefreshing(false);
        isLazyLoading = false;
        // The crossfade runs only while the initial-load spinner is still showing, so later
        // refreshes skip it.
        if(mLoadingView.getVisibility() == View.VISIBLE) {
            Crossfade.crossfade(getActivity(), swipeRefreshLayout, mLoadingView);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }


    @Override
    public void onScroll(AbsListView listView, int firstVisible, int visibleCount, int totalCount) {
        int listViewHeight = feedList.getHeight();

        // handle lazy loading
        if (firstVisible + visibleCount > totalCount - 5 && totalCount >= 20 && !isLazyLoading) {
            isLazyLoading = true;
            AppDataController.getInstance(getActivity().getApplication()).fetchFeed(getSyncType(), true);
        }

        int maxIntersectArea = 0;
        int newPrimaryPosition = 0;

        // Picks the child with the most height inside the list's bounds. For example, with a list
        // height of 1000, a child from -200 to 400 shows 400 pixels and the next child from 400 to
        // 1100 shows 600, so the second child wins.
        for(int index = 0; index < visibleCount; index++) {
            int visibleBottom = Math.min(feedList.getChildAt(index).getBottom(), listViewHeight);
            int visibleTop = Math.max(feedList.getChildAt(index).getTop(), 0);
            int intersectArea = visibleBottom - visibleTop;

            if(intersectArea > maxIntersectArea) {
                maxIntersectArea = intersectArea;
                // A list position less the rows ahead of the submissions (the header, when shown),
                // so it is the submissions adapter's own position.
                newPrimaryPosition = firstVisible + index - (mergeAdapter.getCount() - submissionsAdapter.getCount());
            }

        }

        // Redraws only when the chosen card changes, avoiding a full adapter refresh on every
        // scroll callback.
        if(submissionsAdapter != null && newPrimaryPosition != submissionsAdapter.getPrimaryPosition()) {
            submissionsAdapter.setPrimaryPosition(newPrimaryPosition);
            submissionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void fetchMissionDetail(String missionId) {
        // Both results come back through fetchMissionDetailSuccess and
        // missionUpcomingExpirySuccess, and each one repopulates the list.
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
        // The scroll is skipped while the list isn't visible.
        if(feedList.getVisibility() == View.VISIBLE) {
            feedList.smoothScrollToPosition(0);
        }
    }
}
