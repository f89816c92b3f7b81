/*
 * Shows the signed-in member's team banner and passcode, the game's status with a countdown, and
 * the team's members when teams are enabled, and lets the user leave the game. Each resume redraws
 * the screen from the cached game and team through populateList, registers for data and leave
 * callbacks, and asks AppDataController for fresh game, team and member details. A successful data
 * update redraws everything, and any update stops the swipe spinner. Leaving runs through a
 * confirmation dialog, the shared progressDialog and AppDataController.leaveGame, whose result
 * comes back through GameLeaveSuccessful or GameLeaveFailure.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.CountdownListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.GameLeaveListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.CountdownTimer.CountdownTimer;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TeamSettingsActivity extends GooseChaseActivity implements DataListener, GameLeaveListener, SwipeRefreshLayout.OnRefreshListener, CountdownListener, View.OnClickListener {
    /**
     * Both are read once in onCreate and never reassigned here, so every redraw, fetch and edit
     * intent works from these same two references.
     */
    private Game game;
    private Team team;

    private ImageView userIcon;
    private TextView username;
    private TextView password;
    private TextView gameName;
    private TextView gameStatus;
    private RelativeLayout timeRemainingWrapper;
    private TextView timeRemainingLabel;
    private TextView tbdLabel;
    private CountdownTimer countdownTimer;
    private TextView leaveGame;
    private ThemedSwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout teamMembersWrapper;
    private LinearLayout teamMembersList;


    /**
     * Null from onPause to the next onResume unless a leave is showing it; the confirm action and
     * both leave callbacks call it directly, so they rely on onResume having created it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_team_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a user the screen closes before game or team is read; finish during onCreate
        // sends the activity straight to onDestroy, so onResume never runs on the unset fields.
        if (application.getCurrentUser() == null) {
            finish();
            return;
        }
        game = application.getCurrentGame();
        team = application.getCurrentMember().getTeam();

        // The same screen serves individual games, so the title switches to the experience-details
        // wording when teams are disabled.
        setTitle(getString(game.isTeamsEnabled()
                ? R.string.teamSettingsActivity
                : R.string.teamSettingsActivityExperienceDetails));

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));

        userIcon = findViewById(R.id.userIcon);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        gameName = findViewById(R.id.gameName);
        gameStatus = findViewById(R.id.gameStatus);
        timeRemainingWrapper = findViewById(R.id.timeRemainingWrapper);
        timeRemainingLabel = findViewById(R.id.timeRemainingLabel);
        tbdLabel = findViewById(R.id.tbdLabel);
        countdownTimer = findViewById(R.id.countdownTimer);
        teamMembersWrapper = findViewById(R.id.teamMembersWrapper);
        teamMembersList = findViewById(R.id.teamMembersList);

        leaveGame = findViewById(R.id.leaveGame);
        leaveGame.setOnClickListener(this);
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
    protected void onResume() {
        super.onResume();
        // A new dialog is made on a resume after onPause let the last one go. A leave in progress
        // keeps its showing dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Draws the cached data at once; refresh below only starts fetches, and their results
        // redraw the screen later through DataUpdateSuccess.
        populateList();
        // The listeners are registered from onResume. onPause removes both, but keeps the leave
        // listener while a leave is in progress, so its result still reaches this screen.
        AppDataController.getInstance(application).addDataListener(this);
        AppDataController.getInstance(application).setGameLeaveListener(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A leave in progress keeps its showing dialog, and with it the leave listener below, so
        // its result can still dismiss the dialog.
        if (!progressDialog.isShowing()) {
            progressDialog = null;
        }
        // The countdown is restarted by buildGameDetails when onResume calls populateList again.
        countdownTimer.stopTimer();
        AppDataController.getInstance(application).removeDataListener(this);
        if (progressDialog == null) {
            AppDataController.getInstance(application).removeGameLeaveListener();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Teams created by the organizer cannot be edited from here, so the edit action is hidden
        // for them.
        menu.findItem(R.id.menu_edit).setVisible(!team.isOrganizerCreated());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_edit:
                // EditTeamActivity gets only the two ids as extras and must load the game and team
                // itself.
                Intent intent = new Intent(this, EditTeamActivity.class);
                intent.putExtra("gameId", game.getId());
                intent.putExtra("teamId", team.getId());
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void populateList() {
        buildTeamBanner();
        buildGameDetails();
        buildTeamMembers();
    }

    private void buildTeamBanner() {
        // A null or empty picture leaves userIcon untouched instead of passing an empty path to
        // the image loader.
        if (team.getDisplayPicture() != null && team.getDisplayPicture().length() > 0) {
            ImageLoader.getInstance().displayImage(team.getDisplayPicture(), userIcon);
        }

        username.setText(team.getName());

        String passcodeText;
        // Four cases cross teams-enabled with has-password; for example, teams disabled and a
        // password set gives the participant-passcode string with the password filled in.
        if (game.isTeamsEnabled() && team.hasPassword()) {
            passcodeText = getString(R.string.experienceSettingsTeamPasscode, team.getPassword());
        } else if (game.isTeamsEnabled() && !team.hasPassword()) {
            passcodeText = getString(R.string.experienceSettingsNoTeamPasscode);
        } else if (!game.isTeamsEnabled() && team.hasPassword()) {
            passcodeText = getString(R.string.experienceSettingsParticipantPasscode, team.getPassword());
        } else {
            passcodeText = getString(R.string.experienceSettingsNoParticipantPasscode);
        }
        password.setText(passcodeText);
    }

    private void buildGameDetails() {
        gameName.setText(game.getName());
        // Draft is checked before live, and any game that is neither is shown as ended.
        if (game.isDraft()) {
            gameStatus.setText(getString(R.string.experienceSettingsStatusDraft));
            gameStatus.setBackgroundColor(getResources().getColor(R.color.vibrant_blue));
        } else if (game.isLive()) {
            gameStatus.setText(getString(R.string.experienceSettingsStatusLive));
            gameStatus.setBackgroundColor(getResources().getColor(R.color.lime_green));
        } else {
            gameStatus.setText(getString(R.string.experienceSettingsStatusEnded));
            gameStatus.setBackgroundColor(getResources().getColor(R.color.black_32));
        }

        // time remaining
        if (game.isDraft()) {
            // A draft counts down to its start, a live game counts down to its end, and an ended
            // game hides the whole time section.
            timeRemainingWrapper.setVisibility(View.VISIBLE);
            timeRemainingLabel.setText(getString(R.string.experienceSettingsStatusStarting));
            // With no start date there is nothing to count toward, so the timer is stopped and TBD
            // shown instead.
            if (game.getStartDate() == null) {
                tbdLabel.setVisibility(View.VISIBLE);
                countdownTimer.setVisibility(View.GONE);
                countdownTimer.stopTimer();
            } else {
                tbdLabel.setVisibility(View.GONE);
                countdownTimer.setVisibility(View.VISIBLE);
                // Passing this as the listener makes countdownFinished rerun this method when the
                // countdown reaches its end.
                countdownTimer.setCountdownEnd(this, game.getStartDate());
            }
        } else if (game.isLive()) {
            timeRemainingWrapper.setVisibility(View.VISIBLE);
            timeRemainingLabel.setText(getString(R.string.experienceSettingsTimeRemaining));
            tbdLabel.setVisibility(View.GONE);
            countdownTimer.setVisibility(View.VISIBLE);
            countdownTimer.setCountdownEnd(this, game.getEndDate());
        } else {
            timeRemainingWrapper.setVisibility(View.GONE);
            countdownTimer.stopTimer();
        }
    }

    private void buildTeamMembers() {
        if (game.isTeamsEnabled()) {
            teamMembersWrapper.setVisibility(View.VISIBLE);
            // populateList runs on every resume and every successful update, so old rows are
            // cleared first to avoid duplicates.
            teamMembersList.removeAllViews();

            for (int i = 0; i < team.getMembers().size(); i++) {
                User member = team.getMembers().get(i).getUser();
                // Members with no user attached get no row.
                if (member == null) {
                    continue;
                }

                View cell = getLayoutInflater().inflate(R.layout.cell_team_member, teamMembersList, false);
                ImageView memberIcon = cell.findViewById(R.id.memberIcon);
                TextView memberUsername = cell.findViewById(R.id.memberUsername);

                if (member.isGuestAccount()) {
                    memberUsername.setText(getString(R.string.experienceSettingsGuestParticipant));
                } else {
                    memberUsername.setText(member.getUsername());
                }

                // An empty picture path gets a default avatar; otherwise the image loader fetches
                // the picture into the cell's icon.
                if (member.getDisplayPicture().length() == 0) {
                    if (game.isTeamsEnabled()) {
                        memberIcon.setImageResource(R.drawable.ic_team_default_avatar);
                    } else {
                        memberIcon.setImageResource(R.drawable.ic_individual_default_avatar);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(member.getDisplayPicture(), memberIcon);
                }

                teamMembersList.addView(cell);
            }
        } else {
            teamMembersWrapper.setVisibility(View.GONE);
        }
    }

    // DataListener
    @Override
    public void DataUpdateSuccess(Integer successCode) {
        // The success code is not inspected, so every successful update the controller reports
        // redraws all three sections.
        populateList();
        handleRefreshCompleted();
    }

    @Override
    public void DataUpdateFailure(Integer errorCode) {
        // On failure the views keep their previous content; only the spinner stops.
        handleRefreshCompleted();
    }

    public void refresh() {
        // Three independent fetches whose outcomes arrive through the DataListener callbacks
        // rather than return values.
        AppDataController.getInstance(application).fetchDetailsForGame(game.getId(), null);
        AppDataController.getInstance(application).fetchDetailsForTeam(team.getId(), null);
        AppDataController.getInstance(application).fetchMembersForTeam(team.getId());
    }

    private void handleRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    // CountdownListener
    @Override
    public void countdownFinished() {
        buildGameDetails();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // Only the leave button registers this activity as its click listener.
        if (v == leaveGame) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Runs only after the user confirms; the dialog stays up until a
                    // GameLeaveListener callback dismisses it, and onPause keeps the leave
                    // listener registered while it shows.
                    progressDialog.setTitle(getString(R.string.progressLeaving));
                    progressDialog.show();
                    // The current member's id comes from the game, not from the team shown on this
                    // screen.
                    AppDataController.getInstance(application).leaveGame(game.getMyMember().getId());
                }
            };
            Util.showCancelDialog(this,
                    getString(R.string.alertTitleLeaveExperience),
                    getString(R.string.alertMessageLeaveExperience),
                    getString(R.string.alertButtonLeave),
                    getString(android.R.string.cancel),
                    onClickListener);
        }
    }

    // GameLeaveListener
    @Override
    public void GameLeaveSuccessful(final TeamMember teamMember) {
        // Dismisses the dialog kept alive across onPause, then hands this activity and the realm
        // instance to removeFromGame for the departing member.
        progressDialog.dismiss();
        teamMember.removeFromGame(this, realm, true, false);
    }

    @Override
    public void GameLeaveFailure() {
        progressDialog.dismiss();
        // The user stays on this screen and can try again.
        Util.showAlertDialog(this, getString(R.string.alertMessageLeaveExperienceError));
    }
}
