/*
 * Lets the user find a game either by typing part of its name into a search view or by entering a
 * join code. A query of at least three characters filters the games stored in the local Realm and
 * also asks AppDataController to fetch matches; the DataUpdateSuccess callback then rebuilds the
 * list. A join code goes to AppDataController while a progress dialog is shown, and gameFound,
 * gameNotFound or gameFetchError close it. The data and code listeners are added in onResume and
 * removed in onPause. Focus on the code field or the search view decides which controls and
 * instructions are visible.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.GooseChaseActivity;
import com.selvono.goosechase.adapters.GameItemAdapter;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.GameCodeListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;

import io.realm.Case;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class GameSearchFragment extends GameManagementFragment implements DataListener, SearchView.OnQueryTextListener, GameCodeListener, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Queries shorter than this get an empty list and no fetch. For example "go" (length 2) is
     * swapped for the no-match filter, while "goo" (length 3) filters and fetches.
     */
    private static final Integer MIN_SEARCH_QUERY = 3;
    // Filter that matches no game, used while the query is too short
    private static final String BAD_FILTER_STRING = "fni0ri2g02n0fni0ri2g02n0fni0ri2g02n0";

    private GooseChaseApplication application;

    private GameItemAdapter gameAdapter;
    /**
     * Starts as "" in onCreateView, so populateList and onFocusChange can call length() before any
     * typing.
     */
    public String searchQuery;
    public EditText gameCodeInput;

    private ListView gameList;
    private ViewGroup searchInstructionsContainer;
    private ScrollView searchInstructionsOverlay;
    private Button fetchGameByCodeButton;
    private ImageView closeButton;

    public SearchView mSearchView;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        application = GooseChaseApplication.getInstance();
        searchQuery = "";

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_search, container, false);

        mSearchView = view.findViewById(R.id.gameSearch);
        mSearchView.setOnQueryTextFocusChangeListener(this);
        mSearchView.setOnQueryTextListener(this);

        gameList = view.findViewById(R.id.all_games_list);
        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                Game selectedFromList = (Game) (parent.getItemAtPosition(position));
                // The "gameName" tag with a null code marks a pick from the list. gameFound passes
                // "gameCode" with the entered text instead.
                selectGame(selectedFromList, "gameName",null);
            }
        });

        searchInstructionsContainer = view.findViewById(R.id.instructionsContainer);

        searchInstructionsOverlay = view.findViewById(R.id.searchInstructionsOverlay);
        searchInstructionsOverlay.setOnClickListener(this);

        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        TextInputField gameCodeWrapper = view.findViewById(R.id.gameCodeWrapper);
        gameCodeInput = gameCodeWrapper.getInputView();
        gameCodeInput.setOnFocusChangeListener(this);
        gameCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false still lets the default Done handling run after the fetch starts.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fetchGameByCode();
                }
                return false;
            }
        });

        fetchGameByCodeButton = view.findViewById(R.id.fetchGameByCode);
        fetchGameByCodeButton.setOnClickListener(this);

        registerForContextMenu(gameList);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These registrations are undone in onPause, so the callbacks below arrive only between
        // onResume and onPause.
        AppDataController.getInstance(application).addDataListener(this, getSyncType());
        AppDataController.getInstance(application).setGameCodeListener(this);
        // Rebuilds from Realm so that games stored while the fragment was paused appear.
        populateList();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        clearFocusOnPage();
        // The code field is emptied on every resume, so an old code is never submitted by
        // accident.
        gameCodeInput.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(application).removeDataListener(this, getSyncType());
        AppDataController.getInstance(application).removeGameCodeListener();
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting needs no work of its own, because onQueryTextChange has already filtered and
        // fetched for the same text.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchQuery = query;
        // The local list refreshes at once. A network fetch, started on every change that leaves
        // at least three characters, refreshes it again through DataUpdateSuccess.
        populateList();
        if(searchQuery.length() >= MIN_SEARCH_QUERY) {
            AppDataController.getInstance(application).fetchGamesForQuery(searchQuery);
        }
        return false;
    }

    public void populateList() {
        String filter = searchQuery.length() >= MIN_SEARCH_QUERY ? searchQuery : BAD_FILTER_STRING;

        // Matches the filter anywhere in the name, ignoring case, and leaves out games flagged
        // deleted.
        RealmQuery<Game> realmQuery = realm.where(Game.class).contains("name", filter, Case.INSENSITIVE).equalTo("deleted", false);
        // Higher sortPriority comes first, and games with equal priority are ordered by name from
        // A to Z.
        RealmResults<Game> result = realmQuery.findAllSorted("sortPriority", Sort.DESCENDING, "name", Sort.ASCENDING);

        ArrayList<Game> reorderedList = new ArrayList<>();

        // Copies the live results into a plain list, which is handed to a new adapter.
        for(Game g : result) {
            reorderedList.add(g);
        }

        // A new adapter replaces the old one on every call instead of updating it in place.
        gameAdapter = new GameItemAdapter(getActivity(), reorderedList, false);
        gameList.setAdapter(gameAdapter);
    }

    @Override
    public void DataUpdateSuccess(Integer updateType) {
        // Called when a fetch started by onQueryTextChange or elsewhere succeeds, so the list
        // shows the newly stored games.
        populateList();
    }

    @Override
    public void DataUpdateFailure(Integer updateType) {
        // On failure the current list is left unchanged and only a dialog is shown.
        Util.showNetworkFailureDialog(getActivity());
    }

    @Override
    public void gameFound(Game game) {
        // Each of the three code callbacks dismisses the dialog that fetchGameByCode showed.
        progressDialog.dismiss();
        // The code is read from the field at callback time and passed with the "gameCode" tag.
        selectGame(game, "gameCode", gameCodeInput.getText().toString());
    }

    @Override
    public void gameNotFound() {
        progressDialog.dismiss();
        Util.showAlertDialog(getActivity(), getString(R.string.alertTitleExperienceNotFound), getString(R.string.alertMessageExperienceNotFound));
    }

    @Override
    public void gameFetchError() {
        progressDialog.dismiss();
        Util.showAlertDialog(getActivity(), getString(R.string.alertTitleJoinCodeError), getString(R.string.alertMessageJoinCodeError));
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity. The overlay and the close button only clear focus, and
        // onFocusChange then restores the search view and action bar.
        if (view == fetchGameByCodeButton) {
            fetchGameByCode();
        } else if (view == searchInstructionsOverlay || view == closeButton) {
            clearFocusOnPage();
        }
    }

    public void clearFocusOnPage() {
        mSearchView.clearFocus();
        gameCodeInput.clearFocus();
    }

    private void fetchGameByCode() {
        // An empty field shows an alert, and no dialog or request is started.
        if (gameCodeInput.length() > 0) {
            progressDialog.setMessage(getString(R.string.progressFetchingExperience));
            progressDialog.show();
            // The result comes back through gameFound, gameNotFound or gameFetchError, because
            // this fragment is the registered GameCodeListener.
            AppDataController.getInstance(application).fetchGameByCode(gameCodeInput.getText().toString());
        } else {
            Util.showAlertDialog(getActivity(), getString(R.string.alertTitleNoJoinCodeError), getString(R.string.alertMessageNoJoinCodeError));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // One listener serves both the code field and the search view's query text, told apart by
        // the view passed in.
        if (view == gameCodeInput) {
            GooseChaseActivity activity = (GooseChaseActivity) getActivity();
            ActionBar actionBar = null;
            if (activity != null) {
                actionBar = activity.getSupportActionBar();
            }

            if (hasFocus) {
                // While a code is typed, the search view and action bar are hidden, and the close
                // button gives a way to leave this mode.
                mSearchView.setVisibility(View.GONE);
                if (actionBar != null) {actionBar.hide();}
                closeButton.setVisibility(View.VISIBLE);
                searchInstructionsOverlay.scrollTo(0, searchInstructionsOverlay.getBottom());
            } else {
                mSearchView.setVisibility(View.VISIBLE);
                if (actionBar != null) {actionBar.show();}
                closeButton.setVisibility(View.GONE);
            }

        } else if (view == mSearchView) {
            if (hasFocus) {
                // Focusing the search discards any typed code and hides the instructions so
                // results can show.
                gameCodeInput.setText("");
                searchInstructionsContainer.setVisibility(View.GONE);

            } else {
                // The instructions come back only when the search is empty, so existing results
                // stay visible after the search view loses focus.
                if (searchQuery.length() == 0) {
                    searchInstructionsContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
