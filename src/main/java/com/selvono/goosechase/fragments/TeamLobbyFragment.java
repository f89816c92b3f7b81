/*
 * Lists the teams of one game, or its participants when teams are off, so the user can pick one to
 * join or create a new one. onResume registers for data updates and builds the list, and refresh()
 * fetches the game and its ranking. A successful update rebuilds the list, and either outcome
 * stops the swipe indicator. The list merges a game banner, a header, a misc adapter and the team
 * adapter, and the search field filters the team adapter while telling the misc adapter that a
 * filter is active. Taps are routed by the row's cell type to a game- or team-password prompt.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.TeamLobbyActivity;
import com.selvono.goosechase.adapters.TeamLobbyAdapter;
import com.selvono.goosechase.adapters.TeamLobbyMiscAdapter;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;

public class TeamLobbyFragment extends GameManagementFragment implements DataListener, SwipeRefreshLayout.OnRefreshListener, AutoRefreshListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Cell types reported by a row's ViewHolder; onItemClick acts only on the create and join
     * types, so taps on the other cell types do nothing.
     */
    public static final int CREATE_TEAM_CELL = 0;
    public static final int JOIN_TEAM_CELL = 1;
    public static final int LOADING_CELL = 2;
    public static final int TEAM_CREATION_DISABLED_CELL = 3;
    public static final int TEAMS_FILTERED_TO_ZERO_CELL = 4;

    public static final String TEAMS_FILTERED_TO_ZERO = "TEAMS_FILTERED_TO_ZERO";

    private ThemedSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    private MergeAdapter mergeAdapter;

    private TeamLobbyAdapter teamAdapter;
    private TeamLobbyMiscAdapter miscAdapter;
    private TextView createProfileTextView;

    private MenuItem searchItem;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_lobby, container, false);
        setHasOptionsMenu(true);

        this.swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));

        this.listView = view.findViewById(R.id.teamLobbyList);
        this.listView.setOnItemClickListener(this);

        this.createProfileTextView = view.findViewById(R.id.createProfileTextView);
        // make "create profile" bold and clickable

        String text = "Don't see yourself? Create a participant profile. ";
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // The search starts at index 20, the length of "Don't see yourself? ", so the span covers
        // characters 20 to 49 of the 50-character text.
        int clickableStart = text.indexOf("Create a participant profile.", 20);
        int clickableEnd = clickableStart + "Create a participant profile.".length();

        // Taps open the game password prompt with no team, the same path as the create-team cell.
        // updateDrawState does not call super, so the default link colour and underline are not
        // applied and the look comes only from the TextAppearanceSpan.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                TeamLobbyFragment.this.promptForGamePassword(null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        ssb.setSpan(cs, clickableStart, clickableEnd, 0);

        TextAppearanceSpan tas = new TextAppearanceSpan(getContext(), R.style.clickableBoldTextViewLink);
        ssb.setSpan(tas, clickableStart, clickableEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        this.createProfileTextView.setMovementMethod(LinkMovementMethod.getInstance());
        this.createProfileTextView.setText(ssb, TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    public void configForGame(String gameId) {
        super.configForGame(gameId);

        // A failed cast or a missing action bar is ignored, and the title stays unchanged.
        try {
            ((TeamLobbyActivity) getActivity()).getSupportActionBar().setTitle(this.game.isTeamsEnabled() ? "Team Lobby" : "Participant Lobby");
        } catch (Exception e) {
        }

        // The profile link stays visible only when teams are off, team creation is on and at least
        // one team was created in advance.
        if (this.game.isTeamsEnabled() || !this.game.isTeamCreationEnabled() || !this.game.areAnyTeamsPrecreated())
            this.createProfileTextView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // The sync type is set before super.onResume() and read back through getSyncType(), so
        // onPause removes the listener under the same type it was added with.
        this.setSyncType(1, this.game.getId(), null, null);
        this.lastSync = null;
        super.onResume();
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        this.populateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_team_lobby, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // searchItem is kept so populateList can hide search when there are no teams and can tell
        // the misc adapter whether the search field is expanded.
        this.searchItem = menu.findItem(R.id.menu_team_search);
        if (this.searchItem != null) {
            SearchView searchView = (SearchView) this.searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(this.getString(this.game.isTeamsEnabled() ? R.string.teamsFilterHint : R.string.playerFilterHint));
        }
    }

    /**
     * The adapters are rebuilt on every call. teamIds stays empty during the initial
     * load; after that, it holds the id of every non-deleted team.
     */
    public void populateList() {
        ArrayList<String> teamIds = new ArrayList<String>();
        // Sorted by lowercase name so the order ignores letter case.
        RealmResults<Team> teamResults = this.realm.where(Team.class).equalTo("game.id", this.game.getId()).equalTo("deleted", false).findAllSorted("lowercaseName");


        if (!this.isInitialLoad()) {
            for (int i = 0; i < teamResults.size(); i++) {
                Team currentTeam = teamResults.get(i);

                teamIds.add(currentTeam.getId());
            }
        }

        // Sections of the merged list appear in the order banner, header, misc cells, then teams.
        this.miscAdapter = new TeamLobbyMiscAdapter(this.getActivity(), this.game, teamIds, this.isInitialLoad(), this.searchItem != null && this.searchItem.isActionViewExpanded());
        this.teamAdapter = new TeamLobbyAdapter(this.getActivity(), this.game, teamIds);
        this.mergeAdapter = new MergeAdapter();
        this.mergeAdapter.addView(this.buildGameBanner());
        this.mergeAdapter.addView(this.buildHeader(this.game.isTeamsEnabled() ? "SELECT TEAM" : "SELECT PARTICIPANT"));
        this.mergeAdapter.addAdapter(this.miscAdapter);
        this.mergeAdapter.addAdapter(this.teamAdapter);
        this.listView.setAdapter(this.mergeAdapter);

        // Search is hidden whenever the game has no teams; the count comes from the query even
        // during the initial load.
        if (this.searchItem != null)
            this.searchItem.setVisible(teamResults.size() > 0);
    }

    private View buildGameBanner() {
        // Inflating against the list without attaching it gives the banner layout params that suit
        // the list.
        View banner = this.getActivity().getLayoutInflater().inflate(R.layout.wrapper_mini_game_header, this.listView, false);
        ImageView gameIcon = banner.findViewById(R.id.gameIcon);
        TextView gameName = banner.findViewById(R.id.gameName);

        // The icon is loaded only for a non-empty path; otherwise the layout's own image stays.
        if (this.game.getGameIconPath() != null && this.game.getGameIconPath().length() > 0)
            ImageLoader.getInstance().displayImage(this.game.getGameIconPath(), gameIcon);

        gameName.setText(this.game.getName());

        return banner;
    }

    private View buildHeader(String title) {
        TextView header = (TextView) this.getActivity().getLayoutInflater().inflate(R.layout.list_header, this.listView, false);
        // Only the left padding is replaced, with the standard page padding; the other sides keep
        // the layout's values.
        header.setPadding(this.getResources().getDimensionPixelSize(R.dimen.standard_page_padding), header.getPaddingTop(), header.getPaddingRight(), header.getPaddingBottom());
        header.setText(title);
        return header;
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

    public void refresh() {
        // A known game code fetches the game by code, and otherwise its details are fetched by id;
        // the ranking is fetched in either case.
        if (gameCode != null)
            AppDataController.getInstance(getActivity().getApplication()).fetchGameByCode(gameCode);
        else
            AppDataController.getInstance(getActivity().getApplication()).fetchDetailsForGame(this.game.getId(), this.getSyncType());
        AppDataController.getInstance(getActivity().getApplication()).fetchRanking(this.game.getId(), this.getSyncType());
    }

    /**
     * Stops only the swipe indicator; this screen has no separate loading view.
     */
    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        this.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TeamLobbyAdapter.ViewHolder holder = (TeamLobbyAdapter.ViewHolder) view.getTag();

        int cellType = holder.getCellType();

        switch (cellType) {
            case CREATE_TEAM_CELL:
                promptForGamePassword(null);
                break;
            case JOIN_TEAM_CELL:
                String teamId = holder.getTeamId();
                Team team = this.realm.where(Team.class).equalTo("id", teamId).findFirst();

                // The team is read from Realm by the id held in the row's holder.
                // Password-protected teams get the team password prompt, and the others go to the
                // game password prompt with the team passed along.
                if (team.hasPassword())
                    promptForTeamPassword(team);
                else
                    promptForGamePassword(team);

                break;
        }
    }

    /**
     * After a successful registration, the joining itself is left to joinTeam().
     */
    @Override
    public void RegistrationSuccessful() {
        this.joinTeam();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Filtering waits until populateList has built the adapters, and a non-empty query marks
        // the misc adapter as filtering. Returning false keeps the SearchView's default handling.
        if (this.teamAdapter != null) {
            this.miscAdapter.setIsFiltering(s.length() > 0);
            this.teamAdapter.getFilter().filter(s);
        }

        return false;
    }

    /**
     * Returns false so submitting gets the SearchView's default handling; filtering already
     * happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
}
