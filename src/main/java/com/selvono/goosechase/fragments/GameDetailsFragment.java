/*
 * Displays one game's details and a join button for a player who hasn't joined yet. The fragment
 * fetches the game by join code when one is set and by game id otherwise. On success it
 * reconfigures every view from the game, and it hides the rows that have no data. The terms text
 * is composed from whether the user joins as a guest, whether the game has custom terms, and
 * whether email sharing is enabled.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GameDetailsFragment extends GameManagementFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ThemedSwipeRefreshLayout pullToRefresh;
    private ImageView gameIcon;
    private TextView title;
    private TextView description;
    private TextView startTime, endTime, locationString;
    private Button joinButton;
    private TextView customTerms;
    private RelativeLayout passwordWrapper, locationWrapper;
    private ImageView locationTag;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The application reference is taken from the singleton before any views are bound.
        this.application = GooseChaseApplication.getInstance();
        View v = inflater.inflate(R.layout.fragment_game_details, container, false);

        pullToRefresh = v.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(this);

        gameIcon = v.findViewById(R.id.gameIcon);
        locationTag = v.findViewById(R.id.locationTag);
        title = v.findViewById(R.id.gameTitle);
        description = v.findViewById(R.id.gameDescription);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTime);
        locationString = v.findViewById((R.id.locationString));
        passwordWrapper = v.findViewById(R.id.passwordWrapper);
        locationWrapper = v.findViewById(R.id.locationWrapper);

        customTerms = v.findViewById(R.id.tosString);

        joinButton = v.findViewById(R.id.joinGame);
        joinButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before refresh() below, so the result of that fetch reaches
        // DataUpdateSuccess.
        AppDataController.getInstance(getActivity().getApplication()).addDataListener(this, getSyncType());
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(getActivity().getApplication()).removeDataListener(this, getSyncType());
    }

    @Override
    public void configForGame(String gameId) {
        super.configForGame(gameId);
        // The icon is loaded only when a path is present, so an empty path leaves the layout's
        // default image.
        if(game.getGameIconPath().length() > 0) {
            ImageLoader.getInstance().displayImage(game.getGameIconPath(), gameIcon);
        }
        title.setText(game.getName());
        description.setText(game.getDescription());

        startTime.setText(game.startDateText());
        endTime.setText(game.endDateText());

        if(!game.hasPassword()) {
            passwordWrapper.setVisibility(View.GONE);
        }

        // Both an empty string and the literal text "null" count as no location, and both the row
        // and its tag icon are hidden.
        if(game.getLocation().equals("") || game.getLocation().equals("null")) {
            locationWrapper.setVisibility(View.GONE);
            locationTag.setVisibility(View.GONE);
        } else {
            locationString.setText(game.getLocation());
        }

        boolean isGuest = isGuestJoin();
        // The terms view shows when at least one of three conditions holds: a guest join, custom
        // terms, or email sharing. For example, a non-guest joining a game with both custom terms
        // and email sharing gets gameULACustomPrivacyEmailSharing with the terms filled in. A
        // guest with neither gets only the guest string with its two links.
        if(isGuest || game.getGameTOS().length() > 0 || game.isEmailSharingEnabled()) {
            String terms = game.getGameTOS();
            String ulaString = "";

            if(isGuest) {
                ulaString = getString(R.string.gameULAGuest, "https://www.scavengerhunt.example", "https://www.scavengerhunt.example");
                customTerms.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Combinations are checked from most to least specific, so a game with both custom
            // terms and email sharing uses the combined string rather than either single one.
            if(game.getGameTOS().length() > 0 && game.isEmailSharingEnabled()) {
                if(isGuest) {
                    ulaString = getString(R.string.gameULAGuestCustomPrivacyEmailSharing, "https://www.scavengerhunt.example", "https://www.scavengerhunt.example", terms);
                } else {
                    ulaString = getString(R.string.gameULACustomPrivacyEmailSharing, terms);
                }
                customTerms.setMovementMethod(LinkMovementMethod.getInstance());
            } else if(game.getGameTOS().length() > 0) {
                if(isGuest) {
                    ulaString = getString(R.string.gameULAGuestCustomPrivacy, "https://www.scavengerhunt.example", "https://www.scavengerhunt.example", terms);
                } else {
                    ulaString = getString(R.string.gameULACustomPrivacy, terms);
                }
                customTerms.setMovementMethod(LinkMovementMethod.getInstance());
            } else if(game.isEmailSharingEnabled()) {
                if(isGuest) {
                    ulaString = getString(R.string.gameULAGuestEmailSharing, "https://www.scavengerhunt.example", "https://www.scavengerhunt.example");
                } else {
                    ulaString = getString(R.string.gameULAEmailSharing);
                }
            }
            // The chosen string is rendered as HTML, so links in the resources and terms become
            // clickable wherever a link movement method was set.
            customTerms.setText(Html.fromHtml(ulaString));
        } else {
            customTerms.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.joinGame:
                // Joining always goes through the confirmation prompt.
                promptForEmailSharingOrTermsConfirmation();
                break;
        }
    }

    @Override
    public void DataUpdateSuccess(Integer requestId) {
        super.DataUpdateSuccess(requestId);
        // The views are rebuilt from the game's id after the base class handles the update.
        configForGame(game.getId());
        handleRefreshCompleted();
    }

    @Override
    public void DataUpdateFailure(Integer requestId) {
        handleRefreshCompleted();
    }

    private void handleRefreshCompleted() {
        pullToRefresh.setRefreshing(false);
    }

    @Override
    public void refresh() {
        // A set join code takes priority over the game id, so the game is looked up by its code.
        if (gameCode != null) {
            AppDataController.getInstance(getActivity().getApplication()).fetchGameByCode(gameCode);
        }
        else{
            AppDataController.getInstance(getActivity().getApplication()).fetchDetailsForGame(game.getId(), getSyncType());
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}
