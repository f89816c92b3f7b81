/*
 * Takes a player from picking a game, through the terms or email prompt and game or team password
 * checks, to creating or joining a team and opening the game screen. Server work goes through
 * AppDataController, and its results come back through the listener methods here. The fragment
 * registers as that listener in onResume and removes itself in onPause. The fields game, team and
 * enteredPassword carry state across the dialogs and those callbacks. A progress dialog is shown
 * while each request is pending, and each result callback dismisses it.
 */
package com.selvono.goosechase.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.EditTeamActivity;
import com.selvono.goosechase.activities.GameDetailsActivity;
import com.selvono.goosechase.activities.GameSplashActivity;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.TeamLobbyActivity;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.GameJoinListener;
import com.selvono.goosechase.listeners.GamePasswordListener;
import com.selvono.goosechase.listeners.GuestRegistrationListener;
import com.selvono.goosechase.listeners.TeamPasswordListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.Util;

public class GameManagementFragment extends AutoRefreshFragment implements GamePasswordListener, TeamPasswordListener,
        GameJoinListener, GuestRegistrationListener {

    /**
     * Taken from GooseChaseApplication in onResume, so every method that reaches AppDataController
     * needs onResume to have run first.
     */
    protected GooseChaseApplication application;
    /**
     * Realm record loaded by configForGame or set by selectGame; almost every flow dereferences it
     * without a null check.
     */
    protected Game game;
    protected String gameCode;
    /**
     * Team being joined; null means a new team or profile is to be created, as gamePasswordCorrect
     * shows.
     */
    protected Team team;
    protected ProgressDialog progressDialog;
    protected TeamMember member;
    /**
     * Last password typed in a dialog. It is stored on the game or team when a check passes, set
     * to null after a wrong answer or error, and set to "" on cancel.
     */
    private String enteredPassword;
    /**
     * When true, onResume goes straight to the game hub.
     */
    private boolean isReturningFromSplash;

    /**
     * Resolves a theme dimension to pixels. For example, 24dp at density 2.0 gives 48. It returns
     * 0 if the theme does not define the attribute, which leaves the password field with no side
     * margins.
     */
    private static int getDimensionFromAttribute(@NonNull Context ctx, @AttrRes int attribute) {
        TypedValue typedValue = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attribute, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, ctx.getResources().getDisplayMetrics());
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        application = GooseChaseApplication.getInstance();
        // A new dialog is made on each resume because it is bound to the current activity. onPause
        // takes it down and drops it.
        progressDialog = new ProgressDialog(getActivity());

        // Navigation happens before the listeners are set, and the registrations below still run.
        if (isReturningFromSplash) {
            proceedToGameHub();
        }

        // Each of these is paired with a remove call in onPause, so results are delivered to this
        // fragment only while it is resumed.
        AppDataController.getInstance(application).setGamePasswordListener(this);
        AppDataController.getInstance(application).setTeamPasswordListener(this);
        AppDataController.getInstance(application).setGameJoinListener(this);
        AppDataController.getInstance(application).setGuestRegistrationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The results it waits for are not heard while paused, so it must not stay on screen.
        progressDialog.dismiss();
        // Nulling the dialog is why openGame checks for null. The result callbacks dismiss it
        // without a check and are unregistered just below.
        progressDialog = null;

        AppDataController.getInstance(application).removeGamePasswordListener();
        AppDataController.getInstance(application).removeTeamPasswordListener();
        AppDataController.getInstance(application).removeGameJoinListener();
        AppDataController.getInstance(application).removeGuestRegistrationListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The realm is inherited. After it closes, the Realm objects held in game and team can no
        // longer be read.
        realm.close();
    }

    /**
     * No signed-in user means the join has to go through guest registration first.
     */
    protected Boolean isGuestJoin() {
        return application.getCurrentUser() == null;
    }

    /**
     * The key is scoped per game, so game id "42" gives "GuestAccountEmailSharing42" and a saved
     * email is reused only for that game.
     */
    private String getEmailPersistenceKey(Game game) {
        return "GuestAccountEmailSharing" + game.getId();
    }

    public void configForGame(String gameId) {
        // findFirst gives null when the game is not stored locally, and the later flows then fail
        // on game, so the id must already be in Realm.
        game = realm.where(Game.class).equalTo("id", gameId).findFirst();
    }

    public void configForGame(String gameId, String gameCode) {
        configForGame(gameId);
        this.gameCode = gameCode;
    }

    /**
     * A null id keeps whatever team was set before.
     */
    public void configForTeam(String existingTeamId) {
        if (existingTeamId != null) {
            team = realm.where(Team.class).equalTo("id", existingTeamId).findFirst();
        }
    }

    protected void selectGame(Game game, String searchContext, String code) {
        this.game = game;
        gameCode = code;

        // An existing member skips the details screen and the splash and opens the game directly.
        if (game.getMyMember() != null) {
            openGame(true);
        } else {
            Analytics.getInstance().trackUserDidSelectGame(game, searchContext);

            Intent intent = new Intent(getActivity(), GameDetailsActivity.class);
            intent.putExtra("gameId", game.getId());

            if (code != null) {
                intent.putExtra("gameCode", code);
            }

            startActivity(intent);
        }
    }

    public void promptForEmailSharingOrTermsConfirmation() {
        // Check if a ToS has been provided
        boolean hasCustomTos = game.getGameTOS() != null && game.getGameTOS().length() > 0;

        // Proceed without prompting if there is no ToS and email sharing is disabled
        if (!hasCustomTos && !game.isEmailSharingEnabled()) {
            // With no terms to accept and no email to collect, there is nothing to confirm.
            proceedToTeamLobby();
            return;
        }

        // Determine whether email address is required. It is only required if the user joins
        // as a guest or is signed in with a guest account.
        Boolean emailAddressRequired = isGuestJoin() ||
                application.getCurrentUser().isGuestAccount();

        // The title says an email is required only when sharing is on and the player is a guest. A
        // signed-in full account with sharing on still gets the email field, but under the "please
        // confirm" title.
        Boolean emailSharingEnabled = game.isEmailSharingEnabled();

        String title = getString(
                emailSharingEnabled && emailAddressRequired
                        ? R.string.alertTitleEmailRequired
                        : R.string.alertTitlePleaseConfirm);

        String message;
        // The message covers terms, email sharing, or both.
        if (hasCustomTos && emailSharingEnabled) {
            message = getString(R.string.alertMessageEmailRequiredCustomTosAndEmailSharing);
        } else if (hasCustomTos) {
            message = getString(R.string.alertMessageEmailRequiredCustomTos);
        } else if (emailSharingEnabled) {
            message = getString(R.string.alertMessageEmailRequiredEmailSharing);
        } else {
            message = getString(R.string.alertMessageEmailRequiredDefault);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title);

        EditText input = null;
        // Computed once so the click handler saves the email under the same key that createTeam
        // and joinTeam later read.
        final String emailPersistenceKey = getEmailPersistenceKey(game);

        // We should only prompt for email sharing if the game admin forces it
        if (emailSharingEnabled) {
            View dialogView = getLayoutInflater().inflate(R.layout.inline_guest_email_text_input, null);
            builder.setView(dialogView);
            input = dialogView.findViewById(R.id.email);

            // Pre-populate input field with the saved guest email if one exists, otherwise with
            // the signed-in user's email when an email address isn't required.
            String savedGuestEmail = PersistenceController.getInstance().getString(emailPersistenceKey);
            // A saved email wins. Otherwise the signed-in user's email is used only when no email
            // is required, which means isGuestJoin is false and a current user exists. When an
            // email is required and none is saved, the field stays empty.
            if (savedGuestEmail.length() > 0 || !emailAddressRequired) {
                String emailValue = savedGuestEmail.length() > 0 ? savedGuestEmail : application.getCurrentUser().getEmail();
                input.setText(emailValue);
            }
        }

        builder.setMessage(message);

        int positiveBtnId = emailSharingEnabled
                ? R.string.alertButtonJoin
                : R.string.alertButtonAccept;
        // This copy is needed because input is reassigned, and the anonymous listener can only
        // capture an effectively final variable.
        EditText finalInput = input;
        builder.setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The input is non-null only when sharing is enabled. The saved email is then sent
                // with the later create or join request.
                if (finalInput != null) {
                    String guestEmail = finalInput.getText().toString();
                    PersistenceController.getInstance().setString(emailPersistenceKey, guestEmail);
                }

                proceedToTeamLobby();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is shown before getButton because AlertDialog's buttons do not exist until
        // show runs.
        AlertDialog dialog = builder.create();
        dialog.show();

        if (emailSharingEnabled) {
            // Only an empty field disables Join at first. Prefilled text is not format-checked
            // until it is edited.
            if (input.getText().length() == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches());
                }
            });
        }
    }

    protected void proceedToTeamLobby() {
        proceedToTeamLobby(false);
    }

    protected void proceedToTeamLobby(boolean force) {
        // When teams are off, none are precreated and creation is allowed, the lobby has nothing
        // to offer. The player then goes straight to the game password with no team, which leads
        // to EditTeamActivity to make a profile. The force flag bypasses this.
        if (!game.isTeamsEnabled() && !game.areAnyTeamsPrecreated() && game.isTeamCreationEnabled() && !force) {
            promptForGamePassword(null);
        } else {
            Intent intent = new Intent(getActivity(), TeamLobbyActivity.class);
            intent.putExtra("gameId", game.getId());
            if (gameCode != null) {
                intent.putExtra("gameCode", gameCode);
            }
            startActivity(intent);
        }
    }

    protected void promptForGamePassword(Team team) {
        this.team = team;

        // Invited players and games without a password skip the prompt and go to
        // gamePasswordCorrect with whatever enteredPassword already holds.
        if (game.hasPassword() && !game.invited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            String title = team != null
                    ? getString(R.string.alertTitleJoinTeamWithName, team.getName())
                    : getString(R.string.alertTitleEnterPassword);
            builder.setTitle(title);
            builder.setMessage(R.string.alertMessageGamePasswordPrompt);

            // The field is wrapped in a LinearLayout so that, after addView, its layout params are
            // LinearLayout params. This makes the cast on the next lines valid and lets margins be
            // set.
            LinearLayout passwordContainer = new LinearLayout(getActivity());
            final EditText input = new EditText(getActivity());
            passwordContainer.addView(input);

            int padding = getDimensionFromAttribute(requireActivity(), R.attr.dialogPreferredPadding);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) input.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = padding;
            layoutParams.rightMargin = padding;
            input.setLayoutParams(layoutParams);

            builder.setView(passwordContainer);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString();
                    checkGamePassword(value);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stores an empty string rather than null.
                    clearEnteredPassword();
                }
            });

            // The soft input mode is set on the created dialog so the keyboard opens with it.
            AlertDialog dialog = builder.create();
            //noinspection ConstantConditions
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } else {
            gamePasswordCorrect();
        }
    }

    private void checkGamePassword(String value) {
        // The password is kept before the request so that gamePasswordCorrect can persist it once
        // the server accepts it.
        enteredPassword = value;

        progressDialog.setMessage(getString(R.string.progressChecking));
        progressDialog.show();

        AppDataController.getInstance(application).checkGamePassword(game.getId(), enteredPassword);
    }

    protected void promptForTeamPassword(Team team) {
        this.team = team;

        // A team without a password goes through gamePasswordCorrect, not teamPasswordCorrect.
        // Because team is non-null there, it still ends in joinTeam.
        if (team.hasPassword()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            // With teams off, a team stands for a single player's profile, so the wording speaks
            // of playing as that player.
            if (game.isTeamsEnabled()) {
                builder.setTitle(getString(R.string.alertTitleJoinTeamWithName, team.getName()));
                builder.setMessage(R.string.alertMessageTeamPasswordPrompt);
            } else {
                builder.setTitle(getString(R.string.alertTitlePlayAs, team.getName()));
                builder.setMessage(R.string.alertMessagePlayerPasswordPrompt);
            }

            final EditText input = new EditText(getActivity());
            builder.setView(input);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString();
                    checkTeamPassword(value);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearEnteredPassword();
                }
            });

            AlertDialog dialog = builder.create();
            //noinspection ConstantConditions
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        } else {
            gamePasswordCorrect();
        }
    }

    private void checkTeamPassword(String value) {
        enteredPassword = value;

        progressDialog.setMessage(getString(R.string.progressChecking));
        progressDialog.show();

        AppDataController.getInstance(application).checkTeamPassword(team.getId(), enteredPassword);
    }

    /**
     * Realm writes must run inside a transaction. The stored game password is what createTeam and
     * joinTeam later send with their requests.
     */
    @Override
    public void gamePasswordCorrect() {
        progressDialog.dismiss();

        realm.beginTransaction();
        game.setPassword(enteredPassword);
        realm.commitTransaction();

        if (team != null) {
            joinTeam();
        } else {
            Intent intent = new Intent(getActivity(), EditTeamActivity.class);
            intent.putExtra("gameId", game.getId());
            startActivity(intent);
        }
    }

    /**
     * After the alert is closed, the same prompt reopens for the same team.
     */
    @Override
    public void gamePasswordIncorrect() {
        progressDialog.dismiss();

        enteredPassword = null;

        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleWrongPassword),
                getString(R.string.alertMessageWrongPassword),
                new Util.AlertCallback() {
                    @Override
                    public void onAlertDismissed() {
                        promptForGamePassword(team);
                    }
                });
    }

    /**
     * Unlike a wrong password, an error also clears the team, so the flow does not retry and must
     * be started again.
     */
    @Override
    public void gamePasswordError() {
        progressDialog.dismiss();

        enteredPassword = null;
        team = null;

        Toast.makeText(getActivity(), R.string.toastGamePasswordError, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void teamPasswordCorrect() {
        // Stores the accepted password on the team record and then joins it.
        progressDialog.dismiss();

        realm.beginTransaction();
        team.setPassword(enteredPassword);
        realm.commitTransaction();

        joinTeam();
    }

    @Override
    public void teamPasswordIncorrect() {
        progressDialog.dismiss();

        enteredPassword = null;

        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleWrongPasscode),
                getString(R.string.alertMessageWrongPasscode),
                new Util.AlertCallback() {
                    @Override
                    public void onAlertDismissed() {
                        promptForTeamPassword(team);
                    }
                });
    }

    /**
     * The team name is captured before team is cleared, because the toast text is formatted with
     * it.
     */
    @Override
    public void teamPasswordError() {
        progressDialog.dismiss();

        String teamName = team != null ? team.getName() : null;

        enteredPassword = null;
        team = null;

        Toast.makeText(getActivity(),
                getString(R.string.toastTeamPasswordError, teamName),
                Toast.LENGTH_SHORT).show();
    }

    private void registerGuestAccount() {
        AppDataController.getInstance(application).registerGuestUser();
    }

    protected void createTeam(Bitmap photo) {
        // The progress dialog is shown only if it is not already up, which avoids resetting its
        // message.
        if (!progressDialog.isShowing()) {
            String message = game.isTeamsEnabled()
                    ? getString(R.string.progressCreating)
                    : getString(R.string.progressJoining);
            progressDialog.setMessage(message);

            progressDialog.show();
        }

        // A guest only triggers registration here, and the photo is not passed along on that path.
        // RegistrationSuccessful in this class does nothing.
        if (isGuestJoin()) {
            registerGuestAccount();
        } else {
            String guestEmail = PersistenceController.getInstance().getString(getEmailPersistenceKey(game));
            // Sends the game password stored by gamePasswordCorrect and the email saved by the
            // confirmation dialog, if any.
            AppDataController.getInstance(application).createTeam(team, game.getPassword(), guestEmail, photo);
        }
    }

    protected void joinTeam() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.progressJoining));
            progressDialog.show();
        }

        // Follows the same guest and signed-in split as createTeam, but without a photo.
        if (isGuestJoin()) {
            registerGuestAccount();
        } else {
            String guestEmail = PersistenceController.getInstance().getString(getEmailPersistenceKey(game));
            AppDataController.getInstance(application).joinTeam(team, game.getPassword(), guestEmail);
        }
    }

    @Override
    public void gameJoined(TeamMember member) {
        this.member = member;

        // The splash is allowed here, unlike the direct open for an existing member in selectGame.
        Analytics.getInstance().trackUserDidJoinGame(game, member);

        openGame(false);
    }

    @Override
    public void RegistrationSuccessful() {
    }

    @Override
    public void gameMaxUsers() {
        progressDialog.dismiss();

        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleParticipantLimitReached),
                getString(R.string.alertMessageParticipantLimitReached));
    }

    @Override
    public void gameDuplicateName() {
        progressDialog.dismiss();

        // With teams off, the duplicate is a player name, and promptForNewTeamName reads
        // team.getName(), so team must be set on this path.
        if (game.isTeamsEnabled()) {
            Util.showAlertDialog(getActivity(),
                    getString(R.string.alertTitleSorry),
                    getString(R.string.alertMessageDuplicateParticipantName));
        } else {
            promptForNewTeamName();
        }
    }

    @Override
    public void gameTeamDeleted() {
        // The wording depends on whether the deleted item was a team or a single player's profile.
        progressDialog.dismiss();

        String message = game.isTeamsEnabled()
                ? getString(R.string.alertMessageTeamDeleted)
                : getString(R.string.alertMessagePlayerProfileDeleted);
        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleSorry),
                message);
    }

    @Override
    public void gameJoinFailure() {
        progressDialog.dismiss();

        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleGoosechaseJoinError),
                getString(R.string.alertMessageGoosechaseJoinError));
    }

    @Override
    public void RegistrationFailure() {
        progressDialog.dismiss();

        Util.showAlertDialog(getActivity(),
                getString(R.string.alertTitleGoosechaseJoinError),
                getString(R.string.alertMessageGoosechaseJoinError));
    }

    /**
     * Only informs the player. OK closes the dialog and nothing is retried.
     */
    private void promptForNewTeamName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.alertTitleSorry));
        builder.setMessage(getString(R.string.alertMessageDuplicateTeamName, team.getName()));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });

        builder.create().show();
    }

    protected void openGame(boolean suppressSplash) {
        // The null check is needed because the dialog is null between onPause and the next
        // onResume.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        GooseChaseApplication.getInstance().setCurrentGameId(game.getId());

        // The splash runs only when a splash photo path is set and the caller did not suppress it.
        // Otherwise the game hub opens directly.
        if (game.getSplashPhotoPath() != null && game.getSplashPhotoPath().length() > 0 && !suppressSplash) {
            Intent intent = new Intent(getActivity(), GameSplashActivity.class);
            intent.putExtra("gameId", game.getId());
            startActivity(intent);
        } else {
            proceedToGameHub();
        }
    }

    private void proceedToGameHub() {
        Intent intent = new Intent(getActivity(), GameTabActivity.class);
        // These flags clear the task, so Back from the game hub does not return to the joining
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void clearEnteredPassword() {
        // An empty string, unlike the null set after a wrong answer, marks a cancelled prompt.
        enteredPassword = "";
    }
}
