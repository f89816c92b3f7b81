package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.fragments.EditTeamFragment;

/**
 * Hosts EditTeamFragment: creates a team (or profile) in the game of the "gameId" extra, or edits
 * the team of the "teamId" extra when one is given.
 */
public class EditTeamActivity extends GooseChaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_team_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        EditTeamFragment fragment = (EditTeamFragment) getSupportFragmentManager().findFragmentById(R.id.editTeamFragment);
        fragment.configForGame(extras.getString("gameId"));
        // A null team id means a new team.
        fragment.configForTeam(extras.getString("teamId"));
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
