package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.fragments.GameDetailsFragment;

/**
 * Hosts GameDetailsFragment for the game in the "gameId" extra, and "gameCode" when the game was
 * found by its join code. The static fragment has its views once setContentView returns, so it is
 * configured here, before its onResume refreshes the game.
 */
public class GameDetailsActivity extends GooseChaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_game_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        GameDetailsFragment fragment = (GameDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.gameDetailsFragment);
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
