/*
 * Robolectric tests that drive the account screens and the data layer through log-in,
 * registration, guest accounts, logout and app reset against a local server. The Server rule
 * starts that server and resets shared static state around each test. Helpers type into fields,
 * click buttons and then block in waitFor, because replies come back on background threads and
 * reach the app only when the main looper is idled. Outcomes are read from the next started
 * activity, the alert shown, the current user and game, the saved login, the Realm store and,
 * after a logout, the server refusing the old key.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.login;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.nextStarted;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;

import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.LoginActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.PreferencesActivity;
import com.selvono.goosechase.activities.RegistrationActivity;
import com.selvono.goosechase.activities.StartActivity;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.GuestRegistrationListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.widgets.TextInputField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import goosechase.standin.server.StandInServer;
import io.realm.Realm;

/** The account jobs through their screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * This rule gives every test a freshly seeded server and clean static state, so no test sees
     * accounts or sessions left behind by another.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * This fills a field the way a user would before a click. The id must name a TextInputField,
     * or the cast fails.
     */
    private static void type(Activity activity, int fieldId, String text) {
        ((TextInputField) activity.findViewById(fieldId)).setText(text);
    }

    /** The message of the latest alert, waiting for it to show. */
    private static String alertMessage() throws Exception {
        // The progress dialog is an AlertDialog too: wait for the alert that follows it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissing the dialog and resetting the shadow clears the latest alert, so the next
        // alertMessage call waits for a new alert instead of returning this one again.
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    private static LoginActivity logInThroughTheScreen(String username, String password) {
        // setup takes the activity through create, start and resume, so its views exist and their
        // click listeners are attached before fields are typed into.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.loginUsername, username);
        type(activity, R.id.loginPassword, password);
        // This returns right after the click. The request runs in the background, so callers must
        // wait with nextStarted or alertMessage before checking results.
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    private static RegistrationActivity registerThroughTheScreen(String username, String password, String email) {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(activity, R.id.registrationUsername, username);
        type(activity, R.id.registrationPassword, password);
        type(activity, R.id.registrationEmail, email);
        activity.findViewById(R.id.registerButton).performClick();
        return activity;
    }

    private static String startScreenGoesTo() throws Exception {
        // A fresh StartActivity is built on each call, so the screen it routes to reflects
        // whatever saved login and current game exist at that moment.
        return nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    /** Clicks a preference of the settings screen and confirms its dialog; returns the screen. */
    private static PreferencesActivity confirmPreference(String key) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.preferencesFrame);
        ((PreferenceFragmentCompat) fragment).findPreference(key).performClick();
        // This assumes the preference click opened a confirmation alert. Its positive button runs
        // the logout or reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirmation before the caller
        // inspects the session.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertSessionEnded(Activity from, String apiUser, String apiKey) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        // The session must restart at StartActivity in a new, cleared task so no earlier screen
        // stays on the back stack. The mask compares only these two flags and ignores any others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(from.isFinishing());
        // After the session ends, the saved login, the current game id and every stored User must
        // all be gone.
        assertFalse(data().checkSavedLogin());
        assertNull(app().getCurrentGameId());
        assertEquals(0, Realm.getDefaultInstance().where(User.class).count());
        // The server no longer takes the old key.
        waitFor(() -> {
            // waitFor repeats this request until it is refused with 401, so a key revocation still
            // in progress does not fail the check early.
            HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.url() + "/api/v1/members/?mine=true").openConnection();
            connection.setRequestProperty("Authorization", "ApiKey " + apiUser + ":" + apiKey);
            return connection.getResponseCode() == 401;
        });
    }

    @Test
    public void savedLoginResumesTheSession() throws Exception {
        // After signing in and syncing memberships, the start screen picks a game: it opens the
        // game tabs and records game 1 as current.
        loginWithMemberships("alice", "alicepass");
        assertEquals(GameTabActivity.class.getName(), startScreenGoesTo());
        assertEquals("1", app().getCurrentGameId());

        // The app starts anew: the login is read back from the stored files.
        app().onCreate();
        assertEquals(GameTabActivity.class.getName(), startScreenGoesTo());

        // Signing in as a second account replaces the session. For this account the start screen
        // opens the games list instead.
        loginWithMemberships("bob", "bobpass");
        assertEquals(MyGamesActivity.class.getName(), startScreenGoesTo());
    }

    @Test
    public void startWithoutALoginDropsBrowsedGamesThatAreNotRecommended() throws Exception {
        // Successes add 1 and failures add 100, so a single count shows both how many replies
        // arrived and whether any failed. Three successes give exactly 3.
        final AtomicInteger updates = new AtomicInteger();
        DataListener listener = new DataListener() {
            @Override
            public void DataUpdateSuccess(Integer syncType) {
                updates.incrementAndGet();
            }

            @Override
            public void DataUpdateFailure(Integer syncType) {
                updates.addAndGet(100);
            }
        };
        data().addDataListener(listener);
        data().fetchGameByCode("CITY22");
        // Waiting here means the ranking and query fetches start only after the code lookup has
        // reported.
        waitFor(() -> updates.get() == 1);
        data().fetchRanking("2", 5);
        data().fetchGamesForQuery("Quest");
        // Using >= 3 rather than == 3 lets a failure end the wait, since it jumps the count past
        // 100. The assertEquals below then reports the failure instead of a timeout.
        waitFor(() -> updates.get() >= 3);
        data().removeDataListener(listener);
        assertEquals(3, updates.get());
        Realm realm = Realm.getDefaultInstance();
        // The ranking fetch stored two teams of game 2 before the start screen runs, which gives
        // the cleanup something to remove.
        assertEquals(2, realm.where(Team.class).equalTo("game.id", "2").count());

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With no login, the start screen stays put, drops game 2 and every Team, and keeps game
        // 1.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(realm.where(Game.class).equalTo("id", "2").findFirst());
        assertEquals(0, realm.where(Team.class).count());
        assertNotNull(realm.where(Game.class).equalTo("id", "1").findFirst());
    }

    @Test
    public void logInOpensMyGames() throws Exception {
        LoginActivity activity = logInThroughTheScreen("alice", "alicepass");
        // A successful log-in opens the games list, makes the user current and saves the login for
        // the next start.
        assertEquals(MyGamesActivity.class.getName(), nextStarted(activity));
        assertEquals("alice", app().getCurrentUser().getUsername());
        assertTrue(data().checkSavedLogin());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.forgotPassword).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Forgot password leaves the app: it sends a view intent for a web page rather than
        // opening an app screen.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.app.example/password-reset/", intent.getDataString());
    }

    @Test
    public void registerMakesAnAccountAndOpensMyGames() throws Exception {
        RegistrationActivity activity = registerThroughTheScreen("newgoose", "secret1", "newgoose@example.com");
        assertEquals(MyGamesActivity.class.getName(), nextStarted(activity));
        User user = app().getCurrentUser();
        assertEquals("newgoose", user.getUsername());
        // A newly registered user must be a full account, not a guest.
        assertFalse(user.isGuestAccount());
        // The server keeps the account: it logs in.
        login("newgoose", "secret1");
    }

    @Test
    public void guestAccountIsCurrentBeforeItsCallbackAndBecomesAFullAccount() throws Exception {
        // The listener records the current user at the moment of the callback, which proves the
        // guest is already current when RegistrationSuccessful runs.
        final AtomicReference<User> currentAtCallback = new AtomicReference<>();
        data().setGuestRegistrationListener(new GuestRegistrationListener() {
            @Override
            public void RegistrationSuccessful() {
                currentAtCallback.set(app().getCurrentUser());
            }

            @Override
            public void RegistrationFailure() {
            }
        });
        data().registerGuestUser();
        waitFor(() -> currentAtCallback.get() != null);
        // Removing the listener stops it from reacting to later registrations.
        data().removeGuestRegistrationListener();
        User guest = currentAtCallback.get();
        assertTrue(guest.isGuestAccount());
        String guestId = guest.getId();

        // The guest registers: no terms or log-in link, and the same account becomes a full one.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.registrationTerms).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchToLogin).getVisibility());
        // The same three fields as a normal registration turn the guest into a full account.
        type(activity, R.id.registrationUsername, "wasguest");
        type(activity, R.id.registrationPassword, "secret1");
        type(activity, R.id.registrationEmail, "wasguest@example.com");
        activity.findViewById(R.id.registerButton).performClick();
        assertEquals(MyGamesActivity.class.getName(), nextStarted(activity));
        User user = app().getCurrentUser();
        // Matching ids show the account was changed in place rather than replaced by a new one.
        assertEquals(guestId, user.getId());
        assertEquals("wasguest", user.getUsername());
        assertFalse(user.isGuestAccount());
    }

    @Test
    public void logOutAndGuestResetEndTheSession() throws Exception {
        loginWithMemberships("alice", "alicepass");
        // Setting a current game gives the logout something to clear, so the null check in
        // assertSessionEnded actually means something.
        app().setCurrentGameId("1");
        // The user is read before logging out because its api key is needed afterwards to check
        // that the server refuses it.
        User alice = app().getCurrentUser();
        PreferencesActivity activity = confirmPreference("preferenceLogout");
        assertSessionEnded(activity, "alice", alice.getApiKey());
        // A game list opened without the session (from the back stack) logs out too.
        MyGamesActivity myGames = Robolectric.buildActivity(MyGamesActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), nextStarted(myGames));

        final AtomicReference<String> done = new AtomicReference<>();
        data().setGuestRegistrationListener(new GuestRegistrationListener() {
            @Override
            public void RegistrationSuccessful() {
                done.set("ok");
            }

            @Override
            public void RegistrationFailure() {
                done.set("failed");
            }
        });
        // The logout left no user, so a guest account is registered to give the reset a session to
        // end. The wait ends on either outcome.
        data().registerGuestUser();
        waitFor(() -> done.get() != null);
        data().removeGuestRegistrationListener();
        // The guest's username and key are taken before the reset clears them.
        User guest = app().getCurrentUser();
        activity = confirmPreference("preferenceResetApp");
        assertSessionEnded(activity, guest.getUsername(), guest.getApiKey());
    }

    @Test
    public void logInFailuresShowTheirAlerts() throws Exception {
        // Empty fields are caught before any request is sent. A missing password and a missing
        // username and password each have their own message.
        logInThroughTheScreen("alice", "");
        assertEquals(app().getString(R.string.alertMessageLoginErrorPassword), alertMessage());
        logInThroughTheScreen("", "");
        assertEquals(app().getString(R.string.alertMessageLoginErrorUsernameAndPassword), alertMessage());

        // A wrong password gets its own message and leaves no user current.
        logInThroughTheScreen("alice", "wrongpass");
        assertEquals("Incorrect username or password.", alertMessage());
        assertNull(app().getCurrentUser());

        // With the server stopped, the request cannot connect, which gives the connectivity alert
        // and no move to another screen.
        StandInServer.stop();
        LoginActivity activity = logInThroughTheScreen("alice", "alicepass");
        assertEquals(app().getString(R.string.connectivityIssue), alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registrationChecksItsFieldsAndReportsATakenName() throws Exception {
        // Each invalid case is tried on its own, because alertMessage dismisses and resets each
        // alert before the next attempt.
        registerThroughTheScreen("newgoose", "secret1", "");
        assertEquals("Please fill in all the required fields.", alertMessage());
        // A three-letter name falls short of the four-character minimum, and the password "abc"
        // does too.
        registerThroughTheScreen("gus", "secret1", "gus@example.com");
        assertEquals("Please enter a username that is at least 4 characters long.", alertMessage());
        registerThroughTheScreen("newgoose", "abc", "newgoose@example.com");
        assertEquals("Please enter a password that is at least 4 characters long.", alertMessage());
        // The space and "!" fall outside letters, numbers, periods, dashes and underscores.
        registerThroughTheScreen("new goose!", "secret1", "newgoose@example.com");
        assertEquals("Usernames can only contain letters, numbers, periods, dashes and underscores.", alertMessage());
        registerThroughTheScreen("newgoose", "secret1", "not-an-address");
        assertEquals("Please enter a valid email address.", alertMessage());
        assertNull(app().getCurrentUser());

        // All local checks pass here, so the taken-name alert comes from the server's reply, and
        // no screen is opened.
        RegistrationActivity activity = registerThroughTheScreen("alice", "secret1", "another@example.com");
        assertEquals("That username is already taken.", alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(app().getCurrentUser());
    }

    @Test
    public void registrationFieldsTakeAnEmailKeyboardAndSetNoLimitWithoutACounter() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        TextInputField email = activity.findViewById(R.id.registrationEmail);
        // The email field must bring up the email keyboard: the text class with the email-address
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputView().getInputType());
        // The username has no counter: whatever is typed stays valid.
        TextInputField username = activity.findViewById(R.id.registrationUsername);
        List<Boolean> changes = new ArrayList<>();
        // Every validity change is recorded. An empty list after typing means the field never
        // reported a change.
        username.setValidityListener(changes::add);
        type(activity, R.id.registrationUsername, "newgoose");
        assertEquals(List.of(), changes);
    }
}
