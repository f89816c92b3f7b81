/*
 * Shows the ranking of the current game's non-deleted teams in a pull-to-refresh list. onResume
 * registers for data updates and fills the list from Realm, and refresh() requests a ranking
 * fetch. When the fetch ends, DataUpdateSuccess and DataUpdateFailure both stop the refresh
 * indicators, and success also rebuilds the list. The first non-empty fill after a view is created
 * centres the user's team row. If the user then scrolls that row off screen by hand, a snackbar
 * offers to jump back, and it is dismissed 3.5 seconds after scrolling stops.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.selvono.goosechase.R;
import com.selvono.goosechase.adapters.RankItemAdapter;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.util.Crossfade;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class RankTabFragment extends AutoRefreshFragment implements DataListener, SwipeRefreshLayout.OnRefreshListener, AutoRefreshListener, AbsListView.OnScrollListener {
    private ThemedSwipeRefreshLayout swipeRefreshLayout;
    private View mLoadingView;
    private ListView rankList;
    /**
     * Set in onCreateView and cleared by the first populateList that finds teams, so the automatic
     * centring happens once per created view.
     */
    private boolean shouldScrollToUser = false;
    /**
     * True while a touch scroll or fling is in progress; only scrolls driven by the user may raise
     * the return snackbar.
     */
    private boolean isManualScroll = false;

    private RankItemAdapter rankItemAdapter;

    /**
     * Height of a measured list row, kept from the last layout pass so centring still has a value
     * when no row is found.
     */
    private int rowHeight = 0;
    /**
     * Adapter index of the user's team, or -1 until scrollToUser has run; onScroll ignores
     * negative values.
     */
    private int myPosition = -1;
    private Snackbar returnSnack;
    private Handler scrollHandler;
    /**
     * Dismisses the return snackbar; it is posted with a delay when scrolling goes idle and
     * cancelled whenever the snackbar is shown again.
     */
    private final Runnable scrollRunnable = new Runnable() {
        public void run() {
            if (returnSnack != null) {
                returnSnack.dismiss();
            }
        }
    };

    public static RankTabFragment newInstance(int sectionNumber) {
        return new RankTabFragment();
    }

    public RankTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rank, container, false);

        // With no current game there is nothing to rank, so the host activity is closed and no
        // view is returned.
        if (application.getCurrentGame() == null) {
            getActivity().finish();
            return null;
        }

        this.swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        this.rankList = rootView.findViewById(R.id.rankList);
        this.rankList.setOnScrollListener(this);
        this.mLoadingView = rootView.findViewById(R.id.loadingSpinner);
        this.shouldScrollToUser = true;
        this.scrollHandler = new Handler();
        return rootView;
    }

    @Override
    public void onResume() {
        // The sync type is set before super.onResume() and read back through getSyncType(), so
        // onPause removes the listener under the same type it was added with.
        setSyncType(4, application.getCurrentGameId(), null, null);
        super.onResume();
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        populateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
    }

    /**
     * Ends the tab timing here too, covering destruction while the tab is still shown.
     */
    public void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().endTimingRankingTab();
    }

    /**
     * Analytics timing for the tab follows visibility; application may still be null if the hint
     * arrives before the fragment is attached, hence the null check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.getInstance().startTimingRankingTab();
            Game currentGame = (this.application != null) ? this.application.getCurrentGame() : null;
            Util.handleAppReviewDisplayPopup(getContext(), currentGame, true, false);
        } else {
            Analytics.getInstance().endTimingRankingTab();
        }
    }

    /**
     * Builds the ranking in competition style: teams are sorted by points descending, then by
     * lowercase name, and tied teams share the position of the first of them. With points 50, 40,
     * 40, 30 the positions are 1, 2, 2, 4, because currentIndex keeps counting while previousIndex
     * only advances when the points change. Returns without touching the list during the initial
     * load.
     */
    public void populateList() {
        if (this.isInitialLoad())
            return;

        String currentGameId = this.application.getCurrentGame().getId();
        final String[] sortFields = {"points", "lowercaseName"};
        Sort[] sortOrders = {Sort.DESCENDING, Sort.ASCENDING};
        RealmResults<Team> rankResults = this.realm.where(Team.class).equalTo("game.id", currentGameId).equalTo("deleted", false).findAllSorted(sortFields, sortOrders);
        ArrayList<Team> listTeams = new ArrayList<Team>();

        int previousIndex = 1, currentIndex = 1;
        // Sentinel for the first comparison; even a first team with exactly this score keeps
        // previousIndex at its start value of 1, so the sentinel cannot skew the ranking.
        long previousPoints = -9999;
        for (int i = 0; i < rankResults.size(); i++, currentIndex++) {
            Team currentTeam = rankResults.get(i);

            if (previousPoints != currentTeam.getPoints())
                previousIndex = currentIndex;

            currentTeam.setPosition(previousIndex);

            previousPoints = currentTeam.getPoints();

            listTeams.add(currentTeam);
        }

        // The adapter is created once and then refilled in place; it is set on the list again if
        // the list has none, as after the view is recreated.
        if (this.rankItemAdapter == null) {
            this.rankItemAdapter = new RankItemAdapter(this.getActivity(), listTeams, this.application.getCurrentGame().isTeamsEnabled());
            this.rankList.setAdapter(rankItemAdapter);
        } else {
            if (this.rankList.getAdapter() == null)
                this.rankList.setAdapter(this.rankItemAdapter);

            this.rankItemAdapter.clear();

            for (Team curTeam : listTeams)
                this.rankItemAdapter.add(curTeam);

            this.rankItemAdapter.notifyDataSetChanged();
        }

        if (this.shouldScrollToUser && listTeams.size() > 0) {
            this.shouldScrollToUser = false;
            this.scrollToUser();
        }
    }

    @Override
    public void DataUpdateSuccess(Integer syncType) {
        super.DataUpdateSuccess(syncType);
        this.populateList();
        this.handleRefreshCompleted();
    }

    @Override
    public void DataUpdateFailure(Integer syncType) {
        this.handleRefreshCompleted();
    }

    /**
     * During the initial load the list is hidden behind the spinner, and later refreshes show the
     * swipe indicator instead. The indicator is turned on through post() so it runs from the
     * view's message queue after any pending layout.
     */
    public void refresh() {
        if (this.isInitialLoad()) {
            this.swipeRefreshLayout.setVisibility(View.GONE);
            this.mLoadingView.setVisibility(View.VISIBLE);
        } else {
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        AppDataController.getInstance(getActivity().getApplication()).fetchRanking(getSyncType());
    }

    /**
     * Crossfades from the spinner to the list only when the spinner is showing, that is after an
     * initial-load refresh.
     */
    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            Crossfade.crossfade(getActivity(), this.swipeRefreshLayout, this.mLoadingView);
        }
    }

    /**
     * Looks up the user's team in the adapter and defers the centring to a one-shot global layout
     * listener that removes itself after its first call, so list and row heights are taken from a
     * finished layout.
     */
    private void scrollToUser() {
        final Team myTeam = this.application.getCurrentMember().getTeam();
        this.myPosition = this.rankItemAdapter.getPosition(myTeam);

        ViewTreeObserver vto = rankList.getViewTreeObserver();
        // once laid out, centre the user's row vertically in the list
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View row = rankList.getChildAt(rankList.getFirstVisiblePosition());
                if (row != null) {
                    rowHeight = row.getHeight();
                }

                // Example: a 1000 px list and a 120 px row give an offset of 500 - 60 = 440, which
                // puts the middle of the row at the middle of the list.
                int listHeight = rankList.getHeight();
                int screenCenter = listHeight / 2;
                int offset = screenCenter - (rowHeight / 2);

                rankList.setSelectionFromTop(myPosition, offset);

                rankList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onRefresh() {
        this.refresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both touch scroll and fling count as manual. Only idle clears the flag and, if a
        // snackbar exists, schedules its dismissal after 3500 ms.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            isManualScroll = true;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            isManualScroll = false;
            if (returnSnack != null)
                scrollHandler.postDelayed(scrollRunnable, 3500);
        } else {
            isManualScroll = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The snackbar appears only for a manual scroll that leaves the user's row off screen, and
        // only when the list holds more than four screens of rows; with 10 visible rows, more than
        // 40 teams are needed.
        if (this.myPosition >= 0 && (this.myPosition < firstVisibleItem || this.myPosition >= (firstVisibleItem + visibleItemCount)) && this.isManualScroll && totalItemCount > (visibleItemCount * 4)) {
            showSnackbar();
        }
    }


    /**
     * Creates the indefinite snackbar once and reshows it later. Its action clears the manual
     * flag, scrolls to the first visible row and then re-centres the user's team. Any pending
     * dismissal is cancelled so the snackbar stays while scrolling continues.
     */
    private void showSnackbar() {
        if (this.returnSnack == null) {
            this.returnSnack = Snackbar.make(rankList, R.string.snackbarReturnToRank, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isManualScroll = false;
                            rankList.smoothScrollToPosition(rankList.getFirstVisiblePosition());
                            scrollToUser();
                        }
                    })
                    .setActionTextColor(getResources().getColor(R.color.blue_500));

            View sbView = returnSnack.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.black_opacity));
            returnSnack.show();
        } else if (!returnSnack.isShown())
            returnSnack.show();

        scrollHandler.removeCallbacks(scrollRunnable);
    }

    @Override
    public void scrollToTop() {
        if (this.rankList.getVisibility() == View.VISIBLE)
            this.rankList.smoothScrollToPosition(0);
    }
}
