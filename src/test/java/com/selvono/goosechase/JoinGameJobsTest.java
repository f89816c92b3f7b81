/*
 * Drives the game-finding and joining screens under Robolectric against a local HTTP server whose
 * address StandInServer.url() gives. Most tests sign in through AppTestSupport, open activities
 * through open or record their own controllers in opened so closeScreens can tear them down, then
 * wait on lists, dialogs and started intents with waitFor before asserting. The dialog helpers
 * pick the alert on top, skipping progress dialogs, press its buttons and then drain the main
 * looper so click handlers finish. The list helpers find a row by the text its adapter binds and
 * tap it. Some tests read the server directly through serverTeams or the Realm store through team,
 * and the failure tests stop the server or point the service host at a socket that never answers.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.login;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selvono.goosechase.activities.EditTeamActivity;
import com.selvono.goosechase.activities.GameDetailsActivity;
import com.selvono.goosechase.activities.GameSearchActivity;
import com.selvono.goosechase.activities.GameSplashActivity;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.TeamLobbyActivity;
import com.selvono.goosechase.activities.TeamSettingsActivity;
import com.selvono.goosechase.adapters.TeamLobbyAdapter;
import com.selvono.goosechase.fragments.MyGamesFragment;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import goosechase.standin.server.StandInServer;
import io.realm.Realm;

/** Finding and joining a game (J8–J14, J28) through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JoinGameJobsTest {

    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    // region helpers

    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /**
     * The controller goes into opened before setup runs, so closeScreens still reaches it when
     * setup throws and the test fails. setup drives create, start and resume, so the returned
     * activity is already on screen.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** The data layer outlives a test: screens left open would go on hearing the next test's replies. */
    @After
    public void closeScreens() {
        // Each controller is taken through pause, stop and destroy in the platform's order. Tests
        // that pause a controller themselves resume it before they end, so every controller
        // arrives here resumed.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The code extra is added only when gameCode is non-null. For example,
     * gameIntent(TeamLobbyActivity.class, "1", null) carries only gameId "1", which is how tests
     * reach a screen without a join code.
     */
    private static Intent gameIntent(Class<?> type, String gameId, String gameCode) {
        Intent intent = new Intent(app(), type).putExtra("gameId", gameId);
        return gameCode != null ? intent.putExtra("gameCode", gameCode) : intent;
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    private static Intent started(Activity activity) throws Exception {
        // peekNextStartedActivity leaves the intent queued while polling, and
        // getNextStartedActivity then removes it. A second call on the same activity therefore
        // returns the next start, as searchByNameAndByJoinCode relies on.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        // Only the class name of the resolved component is compared, so an intent built without an
        // explicit component would fail here with a NullPointerException.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** The dialog on top, waiting for one other than {@code previous} (and than a progress dialog) to show. */
    private static Dialog dialogAfter(Dialog previous) throws Exception {
        // previous is compared by identity; null accepts any dialog. Progress dialogs are skipped
        // because a join shows one before its result alert. In wrongGamePasswordThenFullTeam,
        // dialogAfter(prompt) keeps waiting until the wrong-password alert has replaced the prompt
        // on top.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The dialogs showing now, less the progress dialog. */
    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        // Dismissed dialogs stay in getShownDialogs, so isShowing filters them out. Tests use the
        // result to assert that exactly one alert is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static String textOf(Dialog dialog, int id) {
        // Returns null when the dialog has no view with that id, so a message assertion then fails
        // on a null rather than throwing.
        TextView view = dialog.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }

    private static String messageOf(Dialog dialog) {
        // android.R.id.message is the view both AlertDialog families put their message text in.
        return textOf(dialog, android.R.id.message);
    }

    private static void press(Dialog dialog, int which) {
        // Screens here use both the AndroidX and the platform AlertDialog. Any other dialog type
        // fails the cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling the main looper runs whatever the click handler posted, such as the next prompt
        // or alert, before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Types into the single text field of a prompt and presses OK. */
    private static void answer(Dialog prompt, String text) {
        // The field is found by walking the decor view, so the helper works for any prompt layout.
        // A prompt with no EditText fails with a NullPointerException on setText.
        EditText input = findEditText(prompt.getWindow().getDecorView());
        input.setText(text);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Searches depth-first in child order and returns the first EditText it meets, or null when
     * the subtree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Formats a resource with arguments in the app's locale. For example,
     * str(R.string.alertMessageRemovedFromExperience, "Campus Quest") gives the exact text the
     * removal alert must show.
     */
    private static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Taps the list row whose bound view shows the given text (a game or team name). */
    private static void tapRow(ListView list, String text) {
        // Each row is inflated fresh through getView with no convert view rather than read from
        // the list's children. This finds rows that are not laid out on screen. The first matching
        // row wins, and performItemClick receives that fresh view with its position and id.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (containsText(row, text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Failing with the missing text makes a wrong or still-loading list obvious, instead of
        // the tap being skipped silently.
        throw new AssertionError("no row shows " + text);
    }

    private static boolean listShows(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        // The adapter check lets waitFor poll before the screen has set an adapter; until then the
        // answer is simply false.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (containsText(adapter.getView(i, null, list), text)) return true;
        }
        return false;
    }

    private static boolean containsText(View view, String text) {
        // contentEquals compares the whole text, so "Campus Quest" does not match a row reading
        // "Campus Quest 2".
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only visible children are searched, so text inside a hidden view does not count
                // as shown. The root view's own visibility is not checked.
                if (group.getChildAt(i).getVisibility() == View.VISIBLE && containsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Fragment fragment(FragmentActivity activity, int id) {
        // Looks the fragment up by its container id in the support fragment manager, so it returns
        // null until the fragment has been added.
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** Game 1 (Campus Quest) and its teams stored, as finding it by code does. */
    private static void storeGameByCode(String code) throws Exception {
        // A one-element array lets the anonymous listener set the flag. Only gameFound sets it, so
        // an unknown code or a fetch error leaves waitFor waiting.
        final boolean[] done = {false};
        com.selvono.goosechase.listeners.GameCodeListener listener = new com.selvono.goosechase.listeners.GameCodeListener() {
            public void gameFound(Game game) { done[0] = true; }
            public void gameNotFound() { }
            public void gameFetchError() { }
        };
        // The listener is set before the fetch so the reply cannot arrive unheard. It is removed
        // afterwards so it does not stay on the data layer shared with the screens the test opens
        // next.
        AppTestSupport.data().setGameCodeListener(listener);
        AppTestSupport.data().fetchGameByCode(code);
        waitFor(() -> done[0]);
        AppTestSupport.data().removeGameCodeListener();
    }

    private ListView lobbyOnceLoaded(TeamLobbyActivity lobby, String teamName) throws Exception {
        // The team name showing is the signal that the lobby's teams have loaded, since the list
        // fills in after the screen opens.
        ListView list = lobby.findViewById(R.id.teamLobbyList);
        waitFor(() -> listShows(list, teamName));
        return list;
    }

    private static Team team(String id) {
        // Reads from the default Realm, so it shows what the app stored; findFirst gives null when
        // no team has that id.
        return Realm.getDefaultInstance().where(Team.class).equalTo("id", id).findFirst();
    }

    /** The teams the signed-in user still plays on, as the server has them. */
    private static java.util.List<String> serverTeams() throws Exception {
        // Asks the server itself, with the app's own Authorization header, so a check does not
        // rest on the local store the app may have updated on its own.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(StandInServer.url() + "/api/v1/members/?mine=true").openConnection();
        connection.setRequestProperty("Authorization", app().getAuthorizationHeaderString());
        String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
        org.json.JSONArray objects = new org.json.JSONObject(body).getJSONArray("objects");
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            // Entries flagged deleted are skipped, so a membership the server keeps but marks
            // deleted still counts as left. Names come from objects[i].team.name.
            if (!objects.getJSONObject(i).getBoolean("deleted")) names.add(objects.getJSONObject(i).getJSONObject("team").getString("name"));
        }
        return names;
    }

    // endregion

    // region jobs through the screens

    /** J8: My games lists its sections; a member's row opens the game; pull to refresh brings in a new membership. */
    @Test
    public void myGamesListsSectionsAndOpensMemberGame() throws Exception {
        // Signing in with memberships means the list has member games to group under section
        // headers.
        loginWithMemberships("bob", "bobpass");
        MyGamesActivity activity = open(MyGamesActivity.class, new Intent(app(), MyGamesActivity.class));
        ListView list = activity.findViewById(R.id.userGameList);
        // Both names are awaited because the sections fill in after the screen opens. Asserting
        // the headers before this point could fail on a list that is still empty.
        waitFor(() -> listShows(list, "Campus Quest") && listShows(list, "Spring Fling"));
        assertTrue(listShows(list, str(R.string.header_happening_now)));
        assertTrue(listShows(list, str(R.string.header_ended)));
        assertFalse(listShows(list, "City Hunt"));

        tapRow(list, "Campus Quest");
        Intent hub = started(activity);
        assertStarts(GameTabActivity.class, hub);
        // Tapping a member's row also sets the app's current game, which the hub then reads.
        assertEquals("1", app().getCurrentGameId());
    }

    /** J8: with the location permission, the platform's last location brings nearby games into "recommended"; a row opens its details. */
    @Test
    public void nearbyGamesAppearWithLocationPermission() throws Exception {
        loginWithMemberships("carol", "carolpass");
        // The device must report the location feature and grant fine location before the screen
        // opens, otherwise it does not ask for a position.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6630);
        here.setLongitude(-79.3950);
        here.setAccuracy(20f);
        // The fix is stamped with the current time and an accuracy, and simulateLocation records
        // it as the provider's last location for the screen to read.
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);

        MyGamesActivity activity = open(MyGamesActivity.class, new Intent(app(), MyGamesActivity.class));
        ListView list = activity.findViewById(R.id.userGameList);
        waitFor(() -> listShows(list, "Campus Quest"));
        // The recommended header appears only because a position was available, unlike the plain
        // My games test above.
        assertTrue(listShows(list, str(R.string.header_recommended)));

        tapRow(list, "Campus Quest");
        Intent details = started(activity);
        assertStarts(GameDetailsActivity.class, details);
        // A row in the recommended section opens the details screen with the game's id, not the
        // game hub that a member's row opens.
        assertEquals("1", details.getStringExtra("gameId"));
    }

    /** J8: opened after a removal, My games tells which game the player was removed from. */
    @Test
    public void myGamesShowsRemovedFromExperienceAlert() throws Exception {
        // A plain login with no memberships is used, so the only thing the screen shows on top is
        // the alert driven by the extras.
        login("carol", "carolpass");
        Intent intent = new Intent(app(), MyGamesActivity.class)
                .putExtra("memberRemoved", true).putExtra("showAlert", true)
                .putExtra("memberId", "9").putExtra("gameName", "Campus Quest");
        open(MyGamesActivity.class, intent);
        // The latest dialog is read straight after setup without waiting, so the alert must show
        // while the screen is created.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertEquals(str(R.string.alertMessageRemovedFromExperience, "Campus Quest"), messageOf(alert));
    }

    /** J9 (a): the long-press menu of a game in My games leaves it; the row goes. */
    @Test
    public void leaveGameFromMyGamesLongPressMenu() throws Exception {
        loginWithMemberships("bob", "bobpass");
        MyGamesActivity activity = open(MyGamesActivity.class, new Intent(app(), MyGamesActivity.class));
        ListView list = activity.findViewById(R.id.userGameList);
        waitFor(() -> listShows(list, "Campus Quest"));
        MyGamesFragment fragment = (MyGamesFragment) fragment(activity, R.id.myGamesFragment);

        int position = -1;
        // The adapter mixes section headers with Game items, so the position is found by item type
        // and name. position stays -1 when the game is missing, and getView then fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Game && "Campus Quest".equals(((Game) item).getName())) position = i;
        }
        final RoboMenuItem[] added = {null};
        // A dynamic proxy implements ContextMenu. Only the four-argument add(groupId, itemId,
        // order, title) is captured, as a RoboMenuItem with that item id and title; every other
        // call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        added[0] = new RoboMenuItem((Integer) args[1]);
                        added[0].setTitle((CharSequence) args[3]);
                        return added[0];
                    }
                    return null;
                });
        View row = list.getAdapter().getView(position, null, list);
        // The menu info carries the row view, its position, and the position again as the id, as
        // AdapterView builds it for a long press.
        fragment.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        assertNotNull(added[0]);
        assertEquals(str(R.string.leaveExperience), added[0].getTitle().toString());
        // The selection goes through the activity as the platform delivers context-menu choices,
        // which then reaches the fragment's handler.
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, added[0]);

        Dialog confirm = dialogAfter(null);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Campus Quest leaves "happening now"; being recommended, it stays on as a game to join.
        waitFor(() -> !listShows(list, str(R.string.header_happening_now)));
        assertTrue(listShows(list, str(R.string.header_recommended)));
        assertTrue(listShows(list, "Spring Fling"));
        // The server must no longer list the team, so the leave was sent and not only shown on
        // screen.
        assertFalse(serverTeams().contains("Blue Herons"));
    }

    /** J10: typing three letters searches by name; a row opens its details. A join code opens its game's details with the code. */
    @Test
    public void searchByNameAndByJoinCode() throws Exception {
        GameSearchActivity activity = open(GameSearchActivity.class, new Intent(app(), GameSearchActivity.class));
        SearchView search = activity.findViewById(R.id.gameSearch);
        ListView list = activity.findViewById(R.id.all_games_list);

        // With two letters and the looper idled, the adapter stays empty, so no search has run.
        search.setQuery("ca", false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("cam", false);
        // The third letter starts the name search, and the result arrives from the server, hence
        // the wait.
        waitFor(() -> listShows(list, "Campus Quest"));

        tapRow(list, "Campus Quest");
        Intent details = started(activity);
        assertStarts(GameDetailsActivity.class, details);
        assertEquals("1", details.getStringExtra("gameId"));
        // A game found by name passes only its id; the code extra is reserved for the join-code
        // path below.
        assertNull(details.getStringExtra("gameCode"));

        TextInputField code = activity.findViewById(R.id.gameCodeWrapper);
        code.getInputView().setText("CITY22");
        // Fetching by code starts the details screen with both the id of the game found and the
        // code typed.
        activity.findViewById(R.id.fetchGameByCode).performClick();
        details = started(activity);
        assertStarts(GameDetailsActivity.class, details);
        assertEquals("2", details.getStringExtra("gameId"));
        assertEquals("CITY22", details.getStringExtra("gameCode"));
    }

    /** J11: the details of a game found by code; Join asks for the e-mail to share and goes on to the lobby. */
    @Test
    public void gameDetailsTermsDialogThenLobby() throws Exception {
        login("carol", "carolpass");
        // The game is stored before the screen opens, because the details screen reads game 2 from
        // the store when it is created.
        storeGameByCode("CITY22");
        GameDetailsActivity activity = open(GameDetailsActivity.class, gameIntent(GameDetailsActivity.class, "2", "CITY22"));
        assertEquals("City Hunt", ((TextView) activity.findViewById(R.id.gameTitle)).getText().toString());
        assertEquals("Old Town", ((TextView) activity.findViewById(R.id.locationString)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordWrapper).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tosString)).getText().toString()
                .contains("Stay on public streets"));
        // carol has an account: the terms name the e-mail sharing and offer no guest links.
        assertEquals(Html.fromHtml(str(R.string.gameULACustomPrivacyEmailSharing, "Stay on public streets and respect private property.")).toString(),
                ((TextView) activity.findViewById(R.id.tosString)).getText().toString());

        activity.findViewById(R.id.joinGame).performClick();
        androidx.appcompat.app.AlertDialog terms = (androidx.appcompat.app.AlertDialog) dialogAfter(null);
        assertEquals(str(R.string.alertMessageEmailRequiredCustomTosAndEmailSharing), messageOf(terms));
        // The e-mail field is filled from carol's account. An invalid address disables the
        // positive button, so the dialog cannot be confirmed with it.
        EditText email = terms.findViewById(R.id.email);
        assertEquals("carol@example.com", email.getText().toString());
        email.setText("not an address");
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        email.setText("carol.shared@example.com");
        press(terms, DialogInterface.BUTTON_POSITIVE);

        Intent lobby = started(activity);
        assertStarts(TeamLobbyActivity.class, lobby);
        assertEquals("2", lobby.getStringExtra("gameId"));
        assertEquals("CITY22", lobby.getStringExtra("gameCode"));
        // The shared e-mail is stored under a key ending in the game id: game "2" gives
        // "GuestAccountEmailSharing2".
        assertEquals("carol.shared@example.com", PersistenceController.getInstance().getString("GuestAccountEmailSharing2"));
    }

    /** J12: a team with a passcode in the lobby: the right passcode joins, and the game opens on its splash. */
    @Test
    public void teamLobbyJoinsTeamWithPasscode() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("QUEST1");
        // No join code is passed here, so this lobby path works from the stored game alone.
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "1", null));
        assertEquals("Team Lobby", lobby.getSupportActionBar().getTitle().toString());
        ListView list = lobbyOnceLoaded(lobby, "Red Geese");
        // The lobby does not list every stored team: Old Team must be absent.
        assertFalse(listShows(list, "Old Team"));

        tapRow(list, "Red Geese");
        // Tapping a team with a passcode shows a prompt, and the passcode is typed into it before
        // OK.
        answer(dialogAfter(null), "1234");
        Intent splash = started(lobby);
        assertStarts(GameSplashActivity.class, splash);
        assertEquals("1", splash.getStringExtra("gameId"));
        // Joining sets both the current game and the current member, whose team is the one joined.
        assertEquals("1", app().getCurrentGameId());
        assertEquals("Red Geese", app().getCurrentMember().getTeam().getName());
    }

    /** J12: a visitor with no account is registered as a guest before joining. */
    @Test
    public void visitorJoinsAsGuest() throws Exception {
        storeGameByCode("QUEST1");
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "1", "QUEST1"));
        ListView list = lobbyOnceLoaded(lobby, "Blue Herons");
        // No one is signed in before the tap, so the guest account seen afterwards was made by the
        // join itself.
        assertNull(app().getCurrentUser());

        // Blue Herons has no passcode prompt, so the tap goes straight on to the splash.
        tapRow(list, "Blue Herons");
        assertStarts(GameSplashActivity.class, started(lobby));
        assertTrue(app().getCurrentUser().isGuestAccount());
        assertEquals("Blue Herons", app().getCurrentMember().getTeam().getName());
    }

    /** J13 (create): a game with teams off and no profiles goes from Join straight to a new profile, which joins and opens the game. */
    @Test
    public void createProfileFromDetailsOpensGame() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("SOLO33");
        // Game 3 opens without a code, and Join skips both the lobby and the terms dialog.
        GameDetailsActivity details = open(GameDetailsActivity.class, gameIntent(GameDetailsActivity.class, "3", null));
        details.findViewById(R.id.joinGame).performClick();
        Intent create = started(details);
        assertStarts(EditTeamActivity.class, create);
        assertEquals("3", create.getStringExtra("gameId"));
        // No teamId in the intent is what makes the edit screen create a new profile rather than
        // edit one.
        assertNull(create.getStringExtra("teamId"));

        EditTeamActivity edit = open(EditTeamActivity.class, create);
        assertEquals(str(R.string.heading_create_profile), ((TextView) edit.findViewById(R.id.headerText)).getText().toString());
        // The access-code input is hidden when creating a profile for this game.
        assertEquals(View.GONE, edit.findViewById(R.id.accessCodeInput).getVisibility());
        ((TextInputField) edit.findViewById(R.id.teamNameInput)).setText("Carol Runs");
        edit.findViewById(R.id.save).performClick();
        Intent hub = started(edit);
        assertStarts(GameTabActivity.class, hub);
        assertEquals("Carol Runs", app().getCurrentMember().getTeam().getName());
    }

    /** J28 and J13 (edit): team settings show the team, passcode, live status with its countdown and members; edit saves a new name. */
    @Test
    public void teamSettingsShowTeamAndEditIt() throws Exception {
        loginWithMemberships("alice", "alicepass");
        // The settings screen works on the app's current game, so it is set before opening.
        app().setCurrentGameId("1");
        TeamSettingsActivity settings = open(TeamSettingsActivity.class, new Intent(app(), TeamSettingsActivity.class));
        assertEquals("Red Geese", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        assertEquals(str(R.string.experienceSettingsTeamPasscode, "1234"),
                ((TextView) settings.findViewById(R.id.password)).getText().toString());
        assertEquals(str(R.string.experienceSettingsStatusLive), ((TextView) settings.findViewById(R.id.gameStatus)).getText().toString());
        View countdown = settings.findViewById(R.id.countdownTimer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        TextView days = countdown.findViewById(R.id.dayCard).findViewById(R.id.cardValue);
        // The day card shows the whole days left before the game's end, as the server has it for
        // game 1.
        assertEquals("6", days.getText().toString());
        android.view.ViewGroup members = settings.findViewById(R.id.teamMembersList);
        waitFor(() -> containsText(members, "alice"));

        shadowOf(settings).clickMenuItem(R.id.menu_edit);
        // The edit screen starts as soon as the menu item is clicked, so the intent is read
        // without waiting.
        Intent editIntent = shadowOf(settings).getNextStartedActivity();
        assertStarts(EditTeamActivity.class, editIntent);
        assertEquals("1", editIntent.getStringExtra("teamId"));

        EditTeamActivity edit = open(EditTeamActivity.class, editIntent);
        TextInputField name = edit.findViewById(R.id.teamNameInput);
        assertEquals("Red Geese", name.getText());
        assertEquals("1234", ((TextInputField) edit.findViewById(R.id.accessCodeInput)).getText());
        name.setText("Red Ganders");
        edit.findViewById(R.id.save).performClick();
        // The screen finishes only once the save has been answered, so the store is checked after
        // that.
        waitFor(edit::isFinishing);
        // The new name is checked in the Realm store, which the save updates.
        assertEquals("Red Ganders", team("1").getName());
    }

    /** J9 (b): leaving from team settings goes back to My games, the membership gone. */
    @Test
    public void leaveGameFromTeamSettings() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        TeamSettingsActivity settings = open(TeamSettingsActivity.class, new Intent(app(), TeamSettingsActivity.class));
        settings.findViewById(R.id.leaveGame).performClick();
        // Leaving asks for confirmation first; OK sends the leave.
        press(dialogAfter(null), DialogInterface.BUTTON_POSITIVE);
        Intent myGames = started(settings);
        assertStarts(MyGamesActivity.class, myGames);
        // The extras tell My games to show the removal alert for Campus Quest, as
        // myGamesShowsRemovedFromExperienceAlert covers.
        assertTrue(myGames.getBooleanExtra("memberRemoved", false));
        assertEquals("Campus Quest", myGames.getStringExtra("gameName"));
        // The current member is cleared locally, and the server no longer lists the team.
        assertNull(app().getCurrentMember());
        assertFalse(serverTeams().contains("Red Geese"));
    }

    /** J9 (b): a pause while the leave is under way; its answer still ends the progress and the game. */
    @Test
    public void leaveGameFromTeamSettingsPausedWhileLeaving() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        // The controller is built by hand so the test can pause and resume it itself, and it goes
        // into opened for teardown.
        ActivityController<TeamSettingsActivity> controller = Robolectric.buildActivity(TeamSettingsActivity.class,
                new Intent(app(), TeamSettingsActivity.class));
        opened.add(controller);
        TeamSettingsActivity settings = controller.setup().get();
        settings.findViewById(R.id.leaveGame).performClick();
        ((android.app.AlertDialog) dialogAfter(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Paused as soon as the progress shows, before the leave is answered.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            // The main looper runs one task at a time so the test stops as soon as the progress
            // dialog appears, before the leave's reply is handled. Idling fully could run the
            // reply first and leave nothing to pause through.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The screen is paused while the leave is still open. The reply must still start My games
        // and dismiss the progress.
        controller.pause();
        Intent myGames = started(settings);
        // Resuming leaves the controller ready for closeScreens.
        controller.resume();
        assertStarts(MyGamesActivity.class, myGames);
        assertFalse(progress.isShowing());
    }

    /** J14: the splash left with back while its cover still loads opens nothing. */
    @Test
    public void splashLeftWithBackWhileLoadingOpensNothing() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        // The cover is not in memory, and the main looper has not run: it still loads.
        ImageLoader.getInstance().clearMemoryCache();
        // create, start and resume run without idling the main looper, so the cover load that the
        // splash begins has not finished.
        ActivityController<GameSplashActivity> splash = Robolectric.buildActivity(GameSplashActivity.class,
                gameIntent(GameSplashActivity.class, "1", null)).create().start().resume();
        // Back is pressed, and the screen destroyed, while the cover is still loading.
        splash.get().onBackPressed();
        // The controller is destroyed here, so it is not added to opened.
        splash.pause().stop().destroy();
        // The memory cache filling shows the load finished after the screen was gone, which is
        // when a late callback could open the game.
        waitFor(() -> !ImageLoader.getInstance().getMemoryCache().keys().isEmpty());

        // Ten seconds of clock is more than the five-second countdown, so any delayed start would
        // have run by now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    /** J14: the splash loads the game's cover, counts down five seconds, then opens the game. */
    @Test
    public void splashCountsDownThenOpensGame() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        GameSplashActivity splash = open(GameSplashActivity.class, gameIntent(GameSplashActivity.class, "1", null));
        // Each poll advances the main looper's clock by 500 ms so the countdown ticks, and the
        // wait stops at the first started activity.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // The counter reaches "0" and the spinner is gone, so the cover loaded and the countdown
        // ran to its end before the game opened.
        assertEquals("0", ((TextView) splash.findViewById(R.id.circleCounter)).getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.loadingSpinner).getVisibility());
        assertStarts(GameTabActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    // endregion

    // region branches the joins rest on

    /** A wrong game password is refused and asked again; the right one reaches the join, which a full team refuses. */
    @Test
    public void wrongGamePasswordThenFullTeam() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("CITY22");
        // Game 2 is opened with its code, and Early Birds asks for the game password.
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "2", "CITY22"));
        ListView list = lobbyOnceLoaded(lobby, "Early Birds");

        tapRow(list, "Early Birds");
        Dialog prompt = dialogAfter(null);
        answer(prompt, "guess");
        // dialogAfter(prompt) makes sure the alert found is the refusal and not the prompt still
        // on top.
        Dialog wrong = dialogAfter(prompt);
        assertEquals(str(R.string.alertMessageWrongPassword), messageOf(wrong));
        press(wrong, DialogInterface.BUTTON_POSITIVE);

        // After the refusal is acknowledged, the password prompt is shown again as a new dialog.
        Dialog again = dialogAfter(wrong);
        answer(again, "hunt2024");
        Dialog full = dialogAfter(again);
        // The right password passes, and the server then refuses the join because the team is
        // full; no screen is started.
        assertEquals(str(R.string.alertMessageParticipantLimitReached), messageOf(full));
        assertNull(shadowOf(lobby).peekNextStartedActivity());
    }

    /** A wrong team passcode is refused and asked again; the right one joins, the game password not needed with it. */
    @Test
    public void wrongTeamPasscodeThenRightOne() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("CITY22");
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "2", "CITY22"));
        ListView list = lobbyOnceLoaded(lobby, "Night Owls");

        tapRow(list, "Night Owls");
        Dialog prompt = dialogAfter(null);
        // Night Owls asks for its team passcode rather than the game password.
        answer(prompt, "0000");
        Dialog wrong = dialogAfter(prompt);
        assertEquals(str(R.string.alertMessageWrongPasscode), messageOf(wrong));
        press(wrong, DialogInterface.BUTTON_POSITIVE);

        // Only the passcode is given; the game password is never asked for.
        answer(dialogAfter(wrong), "5678");
        assertStarts(GameTabActivity.class, started(lobby));
        assertEquals("Night Owls", app().getCurrentMember().getTeam().getName());
    }

    /** A name already taken is refused, on create (an alert) and on edit (the server's words). */
    @Test
    public void duplicateNameRefused() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("QUEST1");
        // Without a teamId the screen creates a profile. The name differs only in case from an
        // existing team, and that is still refused.
        EditTeamActivity create = open(EditTeamActivity.class, gameIntent(EditTeamActivity.class, "1", null));
        ((TextInputField) create.findViewById(R.id.teamNameInput)).setText("blue herons");
        create.findViewById(R.id.save).performClick();
        Dialog sorry = dialogAfter(null);
        assertEquals(str(R.string.alertMessageDuplicateParticipantName), messageOf(sorry));
        // The refusal keeps the user on the screen: nothing is started.
        assertNull(shadowOf(create).peekNextStartedActivity());

        // Signing in as alice switches to an account that owns team 1, so the same screen with
        // teamId "1" edits it.
        loginWithMemberships("alice", "alicepass");
        EditTeamActivity edit = open(EditTeamActivity.class, gameIntent(EditTeamActivity.class, "1", null).putExtra("teamId", "1"));
        ((TextInputField) edit.findViewById(R.id.teamNameInput)).setText("Blue Herons");
        edit.findViewById(R.id.save).performClick();
        // dialogAfter(sorry) skips the earlier alert, which may still be the latest dialog. The
        // message is the server's own text, not a resource string.
        assertEquals("That name is already taken.", messageOf(dialogAfter(sorry)));
        assertFalse(edit.isFinishing());
        // The failed edit leaves the stored name untouched.
        assertEquals("Red Geese", team("1").getName());
    }

    /** A team deleted after the lobby listed it can't be joined. */
    @Test
    public void deletedTeamCannotBeJoined() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("QUEST1");
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "1", null));
        ListView list = lobbyOnceLoaded(lobby, "Blue Herons");
        // The team is deleted on the server after the lobby has listed it, so its row is still
        // there to tap.
        StandInServer.deleteTeam("2");

        tapRow(list, "Blue Herons");
        Dialog sorry = dialogAfter(null);
        assertEquals(str(R.string.alertMessageTeamDeleted), messageOf(sorry));
    }

    /** A join code that matches no game, and one that can't be checked (no server), each get their alert. */
    @Test
    public void joinCodeNotFoundOrFetchError() throws Exception {
        GameSearchActivity activity = open(GameSearchActivity.class, new Intent(app(), GameSearchActivity.class));
        TextInputField code = activity.findViewById(R.id.gameCodeWrapper);

        code.getInputView().setText("NOPE99");
        activity.findViewById(R.id.fetchGameByCode).performClick();
        Dialog notFound = dialogAfter(null);
        assertEquals(str(R.string.alertMessageExperienceNotFound), messageOf(notFound));
        // Exactly one alert shows: the not-found one, with no second error dialog on top.
        assertEquals(List.of(notFound), showingDialogs());
        // Dismissing it leaves it out of showingDialogs for the next check.
        notFound.dismiss();

        // With the server stopped, the code cannot be checked at all, which is the fetch-error
        // branch.
        StandInServer.stop();
        code.getInputView().setText("QUEST1");
        activity.findViewById(R.id.fetchGameByCode).performClick();
        Dialog error = dialogAfter(notFound);
        assertEquals(str(R.string.alertMessageJoinCodeError), messageOf(error));
        // Again only one alert shows, and no screen is started.
        assertEquals(List.of(error), showingDialogs());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /** A team photo taken upright whose crop already has the size asked for stays drawable. */
    @Test
    public void anUprightTeamPhotoCroppedToSizeStaysUsable() {
        // A 400 by 300 bitmap is cropped and scaled to 200 by 200 with normal orientation, so no
        // rotation step runs.
        Bitmap photo = Util.cropAndResize(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 200, 200,
                ExifInterface.ORIENTATION_NORMAL);
        assertFalse(photo.isRecycled());
    }

    /** Location tracking ends with the pause, even while the client is still connecting, and starts again on resume. */
    @Test
    public void myGamesLocationTrackingEndsOnPauseAndStartsOnResume() throws Exception {
        loginWithMemberships("carol", "carolpass");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityController<MyGamesActivity> controller = Robolectric.buildActivity(MyGamesActivity.class, new Intent(app(), MyGamesActivity.class));
        opened.add(controller);
        // pause follows resume before the looper has idled, so the location client may still be
        // connecting when tracking is stopped.
        controller.create().start().resume().pause();
        ShadowLooper.idleMainLooper();
        // No location listeners may remain registered with the platform after the pause.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Resuming registers a listener again.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /** A team gone from the store since the lobby listed it gets a hidden row. */
    @Test
    public void lobbyHidesTheRowOfATeamGoneFromTheStore() throws Exception {
        storeGameByCode("QUEST1");
        TeamLobbyActivity lobby = open(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "1", null));
        Game game = Realm.getDefaultInstance().where(Game.class).equalTo("id", "1").findFirst();
        // The adapter is built directly with a team id, "gone", that has no team in the store, and
        // its row is asked for with no parent.
        View row = new TeamLobbyAdapter(lobby, game, new ArrayList<>(List.of("gone"))).getView(0, null, null);
        assertEquals(View.GONE, row.getVisibility());
    }

    /** The lobby paused while a passcode is checked takes its progress dialog down. */
    @Test
    public void pausedLobbyTakesDownItsProgressDialog() throws Exception {
        login("carol", "carolpass");
        storeGameByCode("QUEST1");
        ActivityController<TeamLobbyActivity> controller = Robolectric.buildActivity(TeamLobbyActivity.class, gameIntent(TeamLobbyActivity.class, "1", null));
        opened.add(controller);
        ListView list = lobbyOnceLoaded(controller.setup().get(), "Red Geese");
        tapRow(list, "Red Geese");
        Dialog prompt = dialogAfter(null);
        // Port 0 binds a free port. The socket never accepts, so connections to it get no reply,
        // and it is closed when the block ends.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // A server that never answers keeps the check running.
            System.setProperty("goosechase.serviceHost", "http://127.0.0.1:" + silent.getLocalPort());
            answer(prompt, "1234");
            // The progress dialog is read straight after answer idles the looper, while the check
            // is still waiting on the socket.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            controller.pause();
            // Pausing must dismiss the progress dialog even though the check has not been
            // answered.
            assertFalse(progress.isShowing());
            // Resuming leaves the controller ready for closeScreens.
            controller.resume();
        }
    }

    // endregion
}
