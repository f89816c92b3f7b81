/*
 * Entry screen for the player's games, used only when a saved login exists; without one it logs
 * out and skips the rest of setup. If started with extras saying the member was removed from a
 * game, it can show an alert naming that game. Each resume clears the current game and asks the
 * data controller to drop unused games from Realm. Back sends the whole task to the background
 * instead of finishing, and the toolbar menu leads to game search and settings.
 */
package com.selvono.goosechase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;

public class MyGamesActivity extends GooseChaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_my_games);

        // Returning right after logout skips toolbar setup and extras handling.
        if (!AppDataController.getInstance(application).checkSavedLogin()) {
            AppDataController.getInstance(application).logout(this);
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // The alert needs both memberRemoved and showAlert to be true; gameName fills the alert's
        // message.
        if (extras.getBoolean("memberRemoved", false)) {
            String memberBootedId = extras.getString("memberId");
            String gameName = extras.getString("gameName");

            if (extras.getBoolean("showAlert"))
                showBootedAlert(gameName);
        }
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
    public void onResume() {
        super.onResume();

        // Clears the current game on each return here, so no game stays selected while this screen
        // is shown.
        GooseChaseApplication.getInstance().setCurrentGameId(null);

        AppDataController.getInstance(getApplication()).cleanUnusedGamesFromRealm();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_my_games, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_game_search:
                gameSearch();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showBootedAlert(String gameName) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.alertTitleRemovedFromExperience)
            .setMessage(getString(R.string.alertMessageRemovedFromExperience, gameName))
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Overload taking a View so it can serve as a click handler; both overloads start
     * GameSearchActivity.
     */
    public void gameSearch(View v) {
        gameSearch();
    }

    private void gameSearch() {
        startActivity(new Intent(this, GameSearchActivity.class));
    }

}
