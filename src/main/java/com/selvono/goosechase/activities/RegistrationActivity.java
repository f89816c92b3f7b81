/*
 * Registers a new account from username, password and email fields. register validates locally,
 * shows a progress dialog and hands the data to AppDataController.registerUser; the result comes
 * back through the SaveListener callbacks, which are registered only between onResume and onPause.
 * A guest user sees no terms text or login link, and their guest id goes with the request. On
 * success it tracks the registration and opens MyGamesActivity; on failure it shows either a
 * network dialog or the server's message.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;

public class RegistrationActivity extends GooseChaseActivity implements SaveListener {

    private TextInputField mUsernameField;
    private TextInputField mPasswordField;
    private TextInputField mEmailField;

    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate; it decides the terms and login views and whether register sends a
     * guest id.
     */
    private boolean isGuestUser;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUsernameField = findViewById(R.id.registrationUsername);
        mPasswordField = findViewById(R.id.registrationPassword);
        mEmailField = findViewById(R.id.registrationEmail);

        User user = GooseChaseApplication.getInstance().getCurrentUser();
        // A missing current user counts as not a guest.
        isGuestUser = user != null && user.isGuestAccount();

        TextView tvTerms = findViewById(R.id.registrationTerms);
        TextView tvSwitchToLogin = findViewById(R.id.switchToLogin);

        if (isGuestUser) {
            tvTerms.setVisibility(View.GONE);
            tvSwitchToLogin.setVisibility(View.GONE);
        } else {
            // The terms text is HTML with two links; setMovementMethod is what makes taps on the
            // links open them.
            String terms = getString(R.string.registrationTerms) + "<br>" +
                    "<b><a href='https://www.app.example/terms-of-service'>" + getString(R.string.termsOfService) + "</a></b>" +
                    "  and <b><a href='https://www.app.example/privacy'>" + getString(R.string.privacyPolicy) + ".</a></b>";
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            tvTerms.setText(Html.fromHtml(terms));

            Util.makeClickableLinkInString(this,
                    tvSwitchToLogin,
                    R.style.clickableBoldTextViewLink,
                    getResources().getString(R.string.signedUpMessage),
                    getResources().getString(R.string.login),
                    "",
                    new ClickableSpan() {
                        @Override
                        public void onClick (View view) {
                            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                            // LoginActivity in the task instead of stacking a new login screen on
                            // this one.
                            Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
        }
        // Created once and reused by every register attempt and callback.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onStart () {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop () {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // SaveSuccessful and SaveFailure are invoked through this listener, so a result that comes
        // while the screen is paused reaches this activity only if AppDataController keeps it.
        AppDataController.getInstance(getApplication()).setSaveListener(this);
    }

    @Override
    public void onPause () {
        super.onPause();
        AppDataController.getInstance(getApplication()).removeSaveListener();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_proceed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_proceed:
                // The menu passes null because register never reads its view argument; the
                // argument lets a layout click handler call the method too.
                register(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Checks run in order and stop at the first failure with one alert. For example, username
     * "abc", password "secret" and a valid email fail the username length check, since 3 is below
     * 4.
     */
    public void register(View view) {

        String username = mUsernameField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Only the email is trimmed; spaces in the username or password count toward their
        // four-character minimum.
        String email = mEmailField.getText().toString().trim();


        if (Util.isEmpty(username) || Util.isEmpty(password) || Util.isEmpty(email)) {
            Util.showAlertDialog(this, "Please fill in all the required fields.");
            return;
        }

        if (username.length() < 4) {
            Util.showAlertDialog(this, "Please enter a username that is at least 4 characters long.");
            return;
        }

        if (password.length() < 4) {
            Util.showAlertDialog(this, "Please enter a password that is at least 4 characters long.");
            return;
        }

        if (Util.hasSpecialChars(username)) {
            Util.showAlertDialog(this, "Usernames can only contain letters, numbers, periods, dashes and underscores.");
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Util.showAlertDialog(this, "Please enter a valid email address.");
            return;
        }

        progressDialog.show();
        progressDialog.setMessage("Registering...");
        String guestId;
        // A guest sends its current user id so registerUser gets the guest account's id; other
        // users send null.
        if (isGuestUser) {
            guestId = GooseChaseApplication.getInstance().getCurrentUser().getId();
        } else {
            guestId = null;
        }
        AppDataController.getInstance(getApplication()).registerUser(username, password, email, null, guestId);
    }

    @Override
    public void SaveSuccessful () {
        progressDialog.dismiss();
        handleSuccessfulRegistration();
    }

    @Override
    public void SaveFailure (String errorMessage) {
        // The progressDialog may no longer be attached to a window
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ignored) { }

        // An empty message is read as a network failure; any other text is shown to the user as
        // the server gave it.
        if (errorMessage.equals("")) {
            Util.showNetworkFailureDialog(this);
        } else {
            Util.showAlertDialog(this, "Sorry", errorMessage);
        }
    }

    private void handleSuccessfulRegistration() {
        // The string argument names this registration as the email method in analytics.
        Analytics.getInstance().trackUserDidCompleteRegistration("Email");
        // The progressDialog may no longer be attached to a window
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ignored) { }
        // This activity is not finished, so it stays on the back stack below MyGamesActivity.
        startActivity(new Intent(this, MyGamesActivity.class));
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
