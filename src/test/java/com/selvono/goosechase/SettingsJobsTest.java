/*
 * Robolectric tests of the settings screens, run against the test server that the Server rule
 * provides. Each test logs in through the shared helpers and builds an activity with Robolectric.
 * It then clicks views and checks the next started intent, the latest dialog, or persisted state.
 * Background work is awaited by polling with waitFor, and idle drains the main looper so that
 * dialog clicks and their callbacks have run before an assertion. The update-prompt tests steer
 * StartActivity through a persisted check flag and the Toggle value min_version.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.login;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selvono.goosechase.activities.DeleteAccountActivity;
import com.selvono.goosechase.activities.EditProfileActivity;
import com.selvono.goosechase.activities.NotificationSettingsActivity;
import com.selvono.goosechase.activities.PreferencesActivity;
import com.selvono.goosechase.activities.StartActivity;
import com.selvono.goosechase.activities.SubmissionSettingsActivity;
import com.selvono.goosechase.listeners.LoginListener;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.widgets.TextInputField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import cc.soham.toggle.Toggle;
import goosechase.standin.server.StandInServer;

/** Preferences, the account screen, account deletion, submission settings, the app-update prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * instance; the failed-deletion test also sends a request straight to the server.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * Finds the preference in the fragment hosted by preferencesFrame and asserts it is visible,
     * with the key as the failure message. It then clicks the preference and describes the next
     * started intent. An explicit intent is described by its target class name, anything else by
     * its action, a space and its data URI.
     */
    private static String clickPreference(PreferencesActivity activity, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preferencesFrame);
        Preference preference = fragment.findPreference(key);
        assertTrue(key, preference.isVisible());
        preference.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Links opened through a chooser arrive wrapped in ACTION_CHOOSER, and the intent inside
        // EXTRA_INTENT is the one whose target matters.
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // For example, a SENDTO intent with a mailto URI and no component comes back as the SENDTO
        // action string, one space, then the mailto URI.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData();
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click, such as a dialog
     * callback or an activity start, takes effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and fully starts the deletion screen, then polls until its container layout is
     * visible, because callers read the body text and controls only after that point.
     */
    private static DeleteAccountActivity openDeleteAccount() throws Exception {
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.delete_account_layout_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Sets the confirmation text on the field's inner input view; callers then check the delete
     * button, whose enabled state follows this text.
     */
    private static void type(Activity activity, String text) {
        TextInputField field = activity.findViewById(R.id.delete_account_edit_text);
        ((TextView) field.getInputView()).setText(text);
    }

    /**
     * Logs in through the data layer with a temporary listener and returns the failure message, or
     * an empty string on success. The reference starts null, and each callback sets it to a
     * non-null value.
     */
    private static String loginFailure(String username, String password) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        data().setLoginListener(new LoginListener() {
            @Override
            public void loginSuccess() {
                result.set("");
            }

            @Override
            public void loginFailure(String message) {
                result.set(message);
            }
        });
        data().loginWithUserNamePassword(username, password);
        // A null value means neither callback has fired yet, so this blocks until the login
        // attempt has answered.
        waitFor(() -> result.get() != null);
        // Detaches the listener so that later logins in the same test are not reported to it.
        data().removeLoginListener();
        return result.get();
    }

    @Test
    public void preferencesShowVersionAndOpenEachJob() throws Exception {
        login("alice", "alicepass");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The version line must contain the app's version name.
        assertTrue(((TextView) activity.findViewById(R.id.appVersion)).getText().toString().contains("5.0.2"));

        // Each click checks where one preference leads: a class name for in-app screens, and
        // action plus URI for web and mail links.
        assertEquals(EditProfileActivity.class.getName(), clickPreference(activity, "preferenceAccount"));
        assertEquals(NotificationSettingsActivity.class.getName(), clickPreference(activity, "preferenceNotifications"));
        assertEquals(SubmissionSettingsActivity.class.getName(), clickPreference(activity, "preferenceSubmissions"));
        // Only the prefix is compared here, so any page under the support site passes.
        assertTrue(clickPreference(activity, "preferenceCreateExperience").startsWith(Intent.ACTION_VIEW + " https://support.app.example/"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@app.example", clickPreference(activity, "preferenceGetHelp"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@app.example", clickPreference(activity, "preferenceGiveFeedback"));
        assertEquals(Intent.ACTION_VIEW + " https://www.app.example/terms-of-service/", clickPreference(activity, "preferenceTermsOfService"));
        assertEquals(Intent.ACTION_VIEW + " https://www.app.example/privacy/", clickPreference(activity, "preferencePrivacyPolicy"));
        // The expected rating link is read from the string resource, so this check follows that
        // resource.
        assertEquals(Intent.ACTION_VIEW + " " + app().getString(R.string.ratingLink), clickPreference(activity, "preferenceRateApp"));

        // With a user logged in, the create-account and reset-app entries are hidden.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preferencesFrame);
        assertFalse(fragment.findPreference("preferenceCreateAccount").isVisible());
        assertFalse(fragment.findPreference("preferenceResetApp").isVisible());
    }

    @Test
    public void accountScreenShowsTheUserAndOpensAccountDeletion() throws Exception {
        login("alice", "alicepass");
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The screen shows the logged-in user's username and email.
        assertEquals("alice", ((TextView) activity.findViewById(R.id.editProfileUsername)).getText().toString());
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.editProfileEmail)).getText().toString());
        activity.findViewById(R.id.editProfileDeleteAccount).performClick();
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void participantDeletesTheAccountAndIsLoggedOut() throws Exception {
        login("alice", "alicepass");
        DeleteAccountActivity activity = openDeleteAccount();
        // A plain participant sees the participant message exactly as stored in the resource.
        assertEquals(app().getString(R.string.deleteAccountParticipantMessage),
                ((TextView) activity.findViewById(R.id.delete_account_body)).getText().toString());

        // The confirmation word is the deleteAccount string in upper case; typing it enables the
        // button.
        type(activity, app().getString(R.string.deleteAccount).toUpperCase());
        Button delete = activity.findViewById(R.id.delete_account_button);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Deletion answers after a server round trip, so the test polls until the result dialog
        // exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.deleteAccountDialogSuccessTitle), shadowOf(result).getTitle().toString());
        // Confirming the success dialog and draining the looper sends the user to StartActivity
        // and clears the current user.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(app().getCurrentUser());
        // Logging in again with the old credentials is refused with the server's message, which
        // shows the account is gone on the server too.
        assertEquals("Incorrect username or password.", loginFailure("alice", "alicepass"));
    }

    @Test
    public void submissionSettingsKeepTheCameraRollSwitchAcrossStarts() throws Exception {
        login("carol", "carolpass");
        SubmissionSettingsActivity activity = Robolectric.buildActivity(SubmissionSettingsActivity.class).setup().get();
        SwitchCompat saveSwitch = activity.findViewById(R.id.saveMediaSwitch);
        // The switch starts checked for this user.
        assertTrue(saveSwitch.isChecked());
        saveSwitch.performClick();
        assertFalse(saveSwitch.isChecked());

        // A second, separate instance reads the value back, so the switch state is persisted
        // rather than held by the first activity.
        SubmissionSettingsActivity again = Robolectric.buildActivity(SubmissionSettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.saveMediaSwitch)).isChecked());
    }

    @Test
    public void appUpdatePromptOpensTheStore() throws Exception {
        // The update check runs only while this persisted flag is set; per the later test, it
        // prompts when min_version is above the app's version.
        PersistenceController.getInstance().setEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true);
        Toggle.setFeatureState("min_version", "142");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The dialog comes up once the check completes, so the test polls until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the prompt starts an intent whose data is the store page for the app's
        // package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.selvono.goosechase", store.getDataString());
        // Passing true as the default means a false result proves the flag was stored as false, so
        // the check does not run again.
        assertFalse(PersistenceController.getInstance().isEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true));
    }

    @Test
    public void ownerOnlyReadsWhyOrganizerGetsItsTextAndOnlyTheExactWordEnablesDeletion() throws Exception {
        login("olivia", "oliviapass");
        DeleteAccountActivity owner = openDeleteAccount();
        String body = ((TextView) owner.findViewById(R.id.delete_account_body)).getText().toString();
        // For this user the body contains text from the account's data, here "Sample Events", and
        // both the delete button and the input are gone. Only the dismiss button is left, and it
        // finishes the screen.
        assertTrue(body, body.contains("Sample Events"));
        assertEquals(View.GONE, owner.findViewById(R.id.delete_account_button).getVisibility());
        assertEquals(View.GONE, owner.findViewById(R.id.delete_account_edit_text).getVisibility());
        owner.findViewById(R.id.nevermind_button).performClick();
        assertTrue(owner.isFinishing());

        // A second login inside the same test switches the current user for the next screen.
        login("dave", "davepass");
        DeleteAccountActivity organizer = openDeleteAccount();
        assertEquals(app().getString(R.string.deleteAccountOrganizerMessage),
                ((TextView) organizer.findViewById(R.id.delete_account_body)).getText().toString());
        Button delete = organizer.findViewById(R.id.delete_account_button);
        // With the input still empty, the button starts disabled.
        assertFalse(delete.isEnabled());
        String word = app().getString(R.string.deleteAccount).toUpperCase();
        // Matching is exact: the lower-case word and the word with a trailing space both keep the
        // button disabled.
        type(organizer, word.toLowerCase());
        assertFalse(delete.isEnabled());
        type(organizer, word + " ");
        assertFalse(delete.isEnabled());
        type(organizer, word);
        assertTrue(delete.isEnabled());
    }

    @Test
    public void failedDeletionShowsTheErrorAndEnablesTheButtonAgain() throws Exception {
        login("bob", "bobpass");
        DeleteAccountActivity activity = openDeleteAccount();
        type(activity, app().getString(R.string.deleteAccount).toUpperCase());
        // The session ends on the server meanwhile, so the deletion is refused.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.url() + "/api/v1/logout/").openConnection();
        // The request carries the app's own authorization header, so the server ends the very
        // session the app is still using.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", app().getAuthorizationHeaderString());
        assertEquals(200, connection.getResponseCode());
        Button delete = activity.findViewById(R.id.delete_account_button);
        delete.performClick();
        // The button is disabled as soon as the request is sent, before any answer arrives.
        assertFalse(delete.isEnabled());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.deleteAccountDialogErrorTitle), shadowOf(result).getTitle().toString());
        // Dismissing the error dialog re-enables the button. No screen is started, and the user
        // stays set locally.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(delete.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(app().getCurrentUser());
    }

    @Test
    public void updatePromptComparesTheMinimumVersionWithTheAppsAndNotNowDismisses() throws Exception {
        // Not above the app's version: no prompt, and no check until the next launch.
        PersistenceController.getInstance().setEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true);
        // With 141, no prompt appears, but the flag is still cleared once the check has run.
        Toggle.setFeatureState("min_version", "141");
        Robolectric.buildActivity(StartActivity.class).setup();
        // Because the default is true, the loop ends only after the flag has been stored as false.
        waitFor(() -> !PersistenceController.getInstance().isEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true));
        assertNull(ShadowDialog.getLatestDialog());

        // While the flag is cleared, even a higher minimum shows nothing.
        Toggle.setFeatureState("min_version", "150");
        Robolectric.buildActivity(StartActivity.class).setup();
        // Nothing should appear, so the test drains the looper once instead of polling for a
        // dialog.
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Setting the flag again lets the minimum of 150, still in place, bring up the prompt.
        PersistenceController.getInstance().setEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the dialog.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Declining starts nothing and still clears the flag, so the app does not ask again until
        // the flag is set.
        assertFalse(PersistenceController.getInstance().isEnabled("CHECK_IF_APP_UPDATE_REQUIRED", true));
    }
}
