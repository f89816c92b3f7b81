package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.fragments.TeamLobbyFragment;

/**
 * Hosts TeamLobbyFragment for the game in the "gameId" extra ("gameCode" when it was found by
 * code). The toolbar is the action bar before the fragment is configured, because configuring sets
 * its title; the fragment adds its own search menu to it.
 */
public class TeamLobbyActivity extends GooseChaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_team_lobby_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        TeamLobbyFragment fragment = (TeamLobbyFragment) getSupportFragmentManager().findFragmentById(R.id.teamLobbyFragment);
        fragment.configForGame(extras.getString("gameId"), extras.getString("gameCode"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
