/*
 * Sign-in screen for a username and password. login checks both fields, shows a progress dialog
 * and passes the credentials to AppDataController, which reports back through the LoginListener
 * methods. The activity is registered as that listener only between onResume and onPause. Success
 * opens the games list; failure shows either a network dialog or the returned message. The screen
 * also links to registration and opens the password-reset web page.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.LoginListener;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;

public class LoginActivity extends GooseChaseActivity implements LoginListener {
    private static final String PATH_PASSWORD_RESET = "/password-reset/";
    /**
     * Created once in onCreate and reused for each attempt. login shows it, and either result
     * callback dismisses it.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Turns the register word inside the create-account message into a link. CLEAR_TOP removes
        // any activities above an existing RegistrationActivity in the task instead of stacking
        // another one on top.
        Util.makeClickableLinkInString(this, (TextView) findViewById(R.id.switchToRegister), R.style.clickableBoldTextViewLink, getResources().getString(
                R.string.createAccountMessage), getResources().getString(R.string.register), "", new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent switchToRegister = new Intent(LoginActivity.this, RegistrationActivity.class);
                switchToRegister.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(switchToRegister);
            }
        });

        TextView forgotPassword = findViewById(R.id.forgotPassword);
        SpannableString forgotPasswordString = new SpannableString(getString(R.string.forgotPassword));
        forgotPasswordString.setSpan(new UnderlineSpan(), 0, forgotPasswordString.length(), 0);
        forgotPassword.setText(forgotPasswordString);
        progress = new ProgressDialog(this);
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
        // Registers for login results only while in the foreground; onPause removes the listener
        // again.
        AppDataController.getInstance(application).setLoginListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(application).removeLoginListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_proceed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_proceed:
                // The toolbar action runs the same validation as the button. Passing null is fine
                // because login never reads its View argument.
                login(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void login(View v) {
        String username = ((TextInputField) findViewById(R.id.loginUsername)).getText();
        String password = ((TextInputField) findViewById(R.id.loginPassword)).getText();
        boolean errorExists = false;

        String errorMessage = "";
        if (Util.isEmpty(username)) {
            errorMessage = getString(R.string.alertMessageLoginErrorUsername);
            errorExists = true;
        }

        // The password check runs second and overrides the message. An empty username alone gives
        // the username message, an empty password alone gives the password message, and both empty
        // gives the combined one.
        if (Util.isEmpty(password)) {
            errorExists = true;
            errorMessage = Util.isEmpty(username) ? getString(R.string.alertMessageLoginErrorUsernameAndPassword) : getString(R.string.alertMessageLoginErrorPassword);
        }

        // Nothing is sent unless both fields are filled. The progress dialog then stays up until
        // loginSuccess or loginFailure dismisses it.
        if (!errorExists) {
            progress.setMessage(getString(R.string.progressLoggingIn));
            progress.show();
            AppDataController.getInstance(getApplication()).loginWithUserNamePassword(username, password);
        } else {
            Util.showAlertDialog(this, errorMessage);
        }

    }

    public void forgotPassword(View v) {
        // The reset path is appended to the site base and opened in whichever app handles web
        // links.
        String passwordResetUrl = "https://www.app.example" + PATH_PASSWORD_RESET;
        Uri uri = Uri.parse(passwordResetUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void loginSuccess() {
        progress.dismiss();
        // This activity is not finished, so it stays in the back stack below the games list.
        startActivity(new Intent(this, MyGamesActivity.class));
    }

    @Override
    public void loginFailure(String message) {
        try {
            // dismiss can throw IllegalArgumentException if the dialog's window is no longer
            // attached. The exception is ignored so the failure is still reported.
            progress.dismiss();
        } catch (IllegalArgumentException e) {
            // do nothing
        }

        // An empty message gets the generic network-failure dialog. Any other text is shown as
        // given under the sorry title.
        if (message.equals("")) {
            Util.showNetworkFailureDialog(this);
        } else {
            Util.showAlertDialog(this, getString(R.string.alertTitleSorry), message);
        }
    }

}
