/*
 * Robolectric tests that sign in, open the in-game screens and check what the tabs, lists, cards
 * and detail screens show, reading results from views, the Realm store and the intents the screens
 * start. Most tests begin with openGame, which signs alice in and goes from the start screen into
 * game 1 with the missions list filled. Each controller that open builds is recorded so
 * closeScreens can tear it down after the test. write wraps store changes in a Realm transaction
 * and idles the main looper, so listeners and views have reacted before the next assertion. The
 * first group follows one user job each, the second checks the rules those jobs rest on.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.awaitSync;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.activities.StartActivity;
import com.selvono.goosechase.activities.TeamSettingsActivity;
import com.selvono.goosechase.adapters.MissionItemAdapter;
import com.selvono.goosechase.adapters.SubmissionsAdapter;
import com.selvono.goosechase.data.ConnectionManager;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.network.HTTPRequest;
import com.selvono.goosechase.fragments.FeedTabFragment;
import com.selvono.goosechase.fragments.MissionTabFragment;
import com.selvono.goosechase.fragments.ProfileFragment;
import com.selvono.goosechase.fragments.RankTabFragment;
import com.selvono.goosechase.listeners.SubmissionListener;
import com.selvono.goosechase.activities.FullscreenMediaActivity;
import com.selvono.goosechase.model.GPSSubmission;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.TextSubmission;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.widgets.BonusList;
import com.selvono.goosechase.widgets.GCMapView;
import com.selvono.goosechase.widgets.HiddenPhotoVideoSubmissionWrapper;
import com.selvono.goosechase.widgets.MissionCard;
import com.selvono.goosechase.widgets.SubmissionCard;
import com.selvono.goosechase.widgets.TintableImageView;
import com.selvono.goosechase.widgets.VideoWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import cc.soham.toggle.Toggle;
import goosechase.standin.server.StandInServer;
import io.realm.Realm;
import io.realm.RealmObject;

/** Inside a game: the tab screen, missions, mission detail, feed, reactions, leaderboard and team profile. */
@RunWith(RobolectricTestRunner.class)
public class InGameJobsTest {

    /**
     * JUnit applies a rule field around every test, and a new test instance is made per test, so
     * each test gets its own AppTestSupport.Server.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * Every activity controller that open builds, in order; closeScreens walks it after each test,
     * and the recreate test takes its last entry as the game screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Each recorded screen is paused, stopped and destroyed in lifecycle order; a screen that is
     * already finished throws, and the catch lets the loop go on to the rest.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished screens
            }
        }
    }

    //region Helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity returned is
        // resumed and shown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded before the looper is idled, so the screen is torn down even if later work in
        // the test fails.
        screens.add(controller);
        // Runs work that onCreate and onResume posted to the main thread, so callers read views
        // that have already bound their data.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The peek inside waitFor leaves the intent queued, and getNextStartedActivity then takes it
     * off, so a later call on the same activity sees the next intent instead.
     */
    private static Intent started(Activity activity, Class<?> expected) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Comparing class names makes the test fail if the activity launched some other screen
        // first.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** alice signs in; the start screen takes her one membership straight into game 1. */
    private GameTabActivity openGame() throws Exception {
        // The start screen sees alice's single membership and starts the game screen; that started
        // intent is reused to open GameTabActivity, so its extras carry over.
        loginWithMemberships("alice", "alicepass");
        StartActivity start = open(StartActivity.class, null);
        GameTabActivity game = open(GameTabActivity.class, started(start, GameTabActivity.class));
        // Tests start from a missions tab whose remaining list already has at least one row.
        ListView remaining = tab(game, MissionTabFragment.class).getView().findViewById(R.id.remainingMissionList);
        waitFor(() -> remaining.getAdapter() != null && remaining.getAdapter().getCount() > 0);
        return game;
    }

    /**
     * Returns the first fragment of the given type attached to the activity's support fragment
     * manager.
     */
    private static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // fail throws an AssertionError, so the return that follows is never reached.
        fail("no " + type.getSimpleName());
        return null;
    }

    /**
     * Selecting the tab and idling lets the tab screen attach and create its fragment; the tests
     * use position 0 for missions, 1 for the feed, 2 for the leaderboard and 4 for the own team
     * profile.
     */
    private static <T extends Fragment> T selectTab(GameTabActivity game, int position, Class<T> type) {
        TabLayout tabs = game.findViewById(R.id.tabs);
        tabs.getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return tab(game, type);
    }

    /**
     * Turns each adapter item into a string the tests can compare: submissions give their id,
     * teams their name, and anything else its String.valueOf, which is how mission rows show up as
     * ids such as "4".
     */
    private static List<String> items(ListView list) {
        List<String> ids = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            ids.add(item instanceof Submission ? ((Submission) item).getId() : item instanceof Team ? ((Team) item).getName() : String.valueOf(item));
        }
        return ids;
    }

    /** A row of a list as it shows the item at the given position. */
    private static View row(ListView list, int position) {
        // Passing no convert view builds a new row from the adapter's current data; the row is not
        // attached and has no size until measured.
        return list.getAdapter().getView(position, null, list);
    }

    /** The same, put on the screen, where its reaction widget hears the server's answers. */
    private static View shownRow(Activity activity, ListView list, int position) {
        View row = row(list, position);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(row);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /**
     * Gives -1 when the id is not among the list's items.
     */
    private static int indexOf(ListView list, String submissionId) {
        return items(list).indexOf(submissionId);
    }

    /**
     * Idles first so pending menu inflation runs before the toolbar's menu is read; findItem
     * returns null for an id the menu lacks.
     */
    private static android.view.MenuItem menuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Fires the first clickable span of the text as a tap on it would; the text must be Spanned
     * and must carry at least one span, or the test fails here.
     */
    private static void clickSpan(TextView text) {
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertTrue(spans.length > 0);
        spans[0].onClick(text);
    }

    /**
     * Reads from the default Realm; null when no submission has the id.
     */
    private static Submission submission(String id) {
        return Realm.getDefaultInstance().where(Submission.class).equalTo("id", id).findFirst();
    }

    /**
     * Realm only accepts changes inside a transaction; idling after the commit lets change
     * listeners and the views that follow them update before the caller asserts.
     */
    private static void write(Runnable change) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        change.run();
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The point a card's map shows. */
    private static LatLng shownPoint(View card) {
        // The map is handed over in a callback, so the point goes through an AtomicReference;
        // idling runs the callback, and null comes back if it never ran.
        AtomicReference<LatLng> point = new AtomicReference<>();
        ((GCMapView) card.findViewById(R.id.mapView)).getMapAsync(map -> point.set(map.getCameraPosition().target));
        shadowOf(Looper.getMainLooper()).idle();
        return point.get();
    }

    /** How many change listeners an object holds. */
    private static int listeners(RealmObject object) throws ReflectiveOperationException {
        // Reads RealmObject's private changeListeners list by reflection to count how many
        // listeners are registered on the object.
        Field field = RealmObject.class.getDeclaredField("changeListeners");
        field.setAccessible(true);
        return ((List<?>) field.get(object)).size();
    }

    /** Sends evidence for a mission as the submit screen does; media keep their local file for the upload. */
    private static Submission send(String missionId, int type, File file) throws Exception {
        // Type 3 builds a text answer of "goose"; any other type builds a media submission, with a
        // .png name for type 0 and .mp4 for the rest.
        Submission evidence = new Submission();
        evidence.setType(type);
        evidence.setMission(Realm.getDefaultInstance().where(Mission.class).equalTo("id", missionId).findFirst());
        evidence.setTeam(app().getCurrentMember().getTeam());
        evidence.setNotes("");
        if (type == 3) {
            TextSubmission text = new TextSubmission();
            text.setAnswer("goose");
            evidence.setTextSubmission(text);
        } else {
            MediaSubmission media = new MediaSubmission();
            // A random UUID gives each call its own file name.
            media.setS3Url(UUID.randomUUID() + (type == 0 ? ".png" : ".mp4"));
            evidence.setMediaSubmission(media);
        }
        AtomicReference<Submission> sent = new AtomicReference<>();
        // The listener is a dynamic proxy: any call other than submissionSuccess fails the test,
        // and that call's first argument, the submission as the data layer returns it, is kept.
        data().submitEvidence(evidence, (SubmissionListener) Proxy.newProxyInstance(InGameJobsTest.class.getClassLoader(),
                new Class<?>[] {SubmissionListener.class}, (proxy, method, args) -> {
                    assertEquals("submissionSuccess", method.getName());
                    sent.set((Submission) args[0]);
                    return null;
                }));
        // The submission is only returned once the success callback has delivered it.
        waitFor(() -> sent.get() != null);
        // With a file, the returned submission gets the file's URI as its local path and is marked
        // processed, in one transaction, so a later upload can read the file.
        if (file != null) {
            write(() -> {
                sent.get().getMediaSubmission().setLocalFilePath(Uri.fromFile(file).toString());
                sent.get().getMediaSubmission().setProcessed(true);
            });
        }
        return sent.get();
    }

    //endregion

    //region One test per job, through the screens

    @Test
    public void gameTabsShowTheirIconsAndBadgeAndLeadHomeAndToTeamSettings() throws Exception {
        // Walks the tab bar: icons in order, the tint that marks the selected tab, the
        // notifications badge, the settings menu and the home button.
        GameTabActivity game = openGame();
        TabLayout tabs = game.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        int[] icons = {R.drawable.ic_tab_missions, R.drawable.ic_tab_newsfeed, R.drawable.ic_tab_leaderboard, R.drawable.ic_tab_notifications, R.drawable.ic_tab_my_activity};
        for (int i = 0; i < 5; i++) {
            TintableImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.tabIcon);
            // getCreatedFromResId tells which drawable resource the tab icon was inflated from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The selected tab's icon is tinted apart from the others, and the tint follows the selection.
        TintableImageView missionsIcon = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabIcon);
        TintableImageView rankIcon = tabs.getTabAt(2).getCustomView().findViewById(R.id.tabIcon);
        // Missions is selected when the game opens, so its filter is the selected tint and the
        // leaderboard's must differ.
        assertNotNull(missionsIcon.getColorFilter());
        assertNotEquals(missionsIcon.getColorFilter(), rankIcon.getColorFilter());
        // Kept so the tint can be compared after the selection moves to the leaderboard tab.
        Object selectedTint = missionsIcon.getColorFilter();
        selectTab(game, 2, RankTabFragment.class);
        assertEquals(selectedTint, rankIcon.getColorFilter());
        assertNotEquals(selectedTint, missionsIcon.getColorFilter());

        // The notifications badge shows alice's undisplayed count and follows it.
        TextView badge = tabs.getTabAt(3).getCustomView().findViewById(R.id.notificationBadge);
        TeamMember member = app().getCurrentMember();
        // The test data gives alice at least one undisplayed notification, so the badge starts
        // shown with that count.
        assertTrue(member.getUndisplayedNotifications() > 0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(String.valueOf(member.getUndisplayedNotifications()), badge.getText().toString());
        // Zeroing the count in the store is enough: the badge updates through the store, with no
        // call on the screen.
        write(() -> member.setUndisplayedNotifications(0));
        // The badge turns INVISIBLE, not GONE, and the feed tab's badge is invisible as well.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(View.INVISIBLE, ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.notificationBadge)).getVisibility());

        // The settings menu item must launch team settings.
        shadowOf(game).clickMenuItem(R.id.menu_settings);
        started(game, TeamSettingsActivity.class);

        // The toolbar's home button is an ImageButton child, so clicking each ImageButton child
        // presses it.
        ViewGroup toolbar = game.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent home = started(game, MyGamesActivity.class);
        // Both flags and no others, so the games list starts a new task and clears the game screen
        // from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void missionsTabSplitsRemainingFromCompletedFiltersAndOpensAMission() throws Exception {
        // Checks how the missions tab splits missions into remaining and completed lists, filters
        // them and opens one.
        GameTabActivity game = openGame();
        MissionTabFragment missions = tab(game, MissionTabFragment.class);
        View view = missions.getView();
        ListView remaining = view.findViewById(R.id.remainingMissionList);
        ListView completed = view.findViewById(R.id.completedMissionList);
        // Mission 1 holds alice's photo; the hidden mission 7 is in neither list.
        assertEquals(List.of("1"), items(completed));
        // containsAll leaves room for other released missions among the remaining ones.
        assertTrue(items(remaining).containsAll(List.of("2", "3", "4", "5", "10")));
        assertFalse(items(remaining).contains("7"));
        assertFalse(items(remaining).contains("1"));

        // The segmented filter swaps the lists.
        view.findViewById(R.id.completed).performClick();
        // The completed filter shows the completed list's refresh wrapper and hides the remaining
        // one; the remaining filter switches back.
        assertEquals(View.VISIBLE, view.findViewById(R.id.completedPullToRefresh).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.remainingPullToRefresh).getVisibility());
        view.findViewById(R.id.remaining).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.remainingPullToRefresh).getVisibility());

        // The search menu shows once there are missions and filters both lists by name.
        android.view.MenuItem search = menuItem(game, R.id.menu_mission_search);
        assertTrue(search.isVisible());
        // The query goes straight to the fragment's listener; "riddle" matches only mission 4, and
        // the adapter's item is its id string.
        missions.onQueryTextChange("riddle");
        waitFor(() -> remaining.getAdapter().getCount() == 1);
        assertEquals("4", remaining.getAdapter().getItem(0));
        // An empty query brings the full lists back.
        missions.onQueryTextChange("");
        waitFor(() -> remaining.getAdapter().getCount() > 1);

        // A row opens the mission.
        int position = items(remaining).indexOf("4");
        // The position also serves as the row id passed to the click.
        remaining.performItemClick(remaining.getAdapter().getView(position, null, remaining), position, position);
        // The started detail screen gets the mission id as the "missionId" extra.
        assertEquals("4", started(game, MissionDetailActivity.class).getStringExtra("missionId"));

        // Pulled after the organizer hides every other mission: nothing remains, and the tab says so.
        for (int id = 2; id <= 10; id++) {
            StandInServer.setMissionStatus(String.valueOf(id), 0);
        }
        // onRefresh pulls the missions again, as a pull-to-refresh gesture would.
        missions.onRefresh();
        waitFor(() -> remaining.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.allCompletedPullToRefresh).getVisibility());
    }

    @Test
    public void missionDetailShowsTheMissionAndTheTeamsOwnSubmission() throws Exception {
        // Mission 1 holds the team's own photo, so the detail screen shows the own card, offers a
        // retake and keeps the button enabled.
        openGame();
        MissionDetailActivity detail = open(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", "1"));
        View card = detail.findViewById(R.id.submissionCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Red Geese", ((TextView) card.findViewById(R.id.username)).getText().toString());
        TextView capture = detail.findViewById(R.id.captureEvidence);
        assertEquals(detail.getString(R.string.retakeEvidence), capture.getText().toString());
        assertTrue(capture.isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.missionExpiryWrapper).getVisibility());

        // The team name on the own card opens the team's profile.
        clickSpan(card.findViewById(R.id.username));
        // Team 1 is Red Geese, alice's team.
        assertEquals("1", started(detail, ProfileActivity.class).getStringExtra("teamId"));

        // A mission's card offers its hint picture and its link.
        MissionDetailActivity hunt = open(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", "10"));
        assertEquals("Photo Hint Hunt", ((TextView) hunt.findViewById(R.id.title)).getText().toString());
        // The link button starts an ACTION_VIEW intent with the mission's URL as its data.
        hunt.findViewById(R.id.link_button).performClick();
        Intent link = shadowOf(hunt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.org/hunt", link.getDataString());
        hunt.findViewById(R.id.attached_image_view).performClick();
        // The hint picture opens full screen with the image path as the "imagePath" extra.
        assertTrue(started(hunt, FullscreenMediaActivity.class).getStringExtra("imagePath").endsWith("missions/10/hint.png"));
    }

    @Test
    public void feedShowsApprovedSubmissionsNewestFirstAndItsCardsOpenTeamsAndMissions() throws Exception {
        // Checks the feed's order and content, and that a card's header links open the mission and
        // the team.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Newest first: alice's photo (3 h), bob's answer (4 h), bob's photo (5 h); the deleted one is out.
        assertEquals(List.of("3", "2", "1"), items(list));
        // Exactly three stored submissions carry the feed flag.
        assertEquals(3, Realm.getDefaultInstance().where(Submission.class).equalTo("feed", true).count());

        // Position 2 is bob's photo, submission 1 of mission 1.
        View bobsPhoto = row(list, 2);
        TextView explainer = bobsPhoto.findViewById(R.id.explainer);
        assertTrue(explainer.getText().toString().startsWith("Goose Selfie"));
        // Laid out at the list's width, the header leaves room for the team name and the mission line.
        bobsPhoto.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        bobsPhoto.layout(0, 0, bobsPhoto.getMeasuredWidth(), bobsPhoto.getMeasuredHeight());
        assertTrue(explainer.getWidth() > 0 && bobsPhoto.findViewById(R.id.username).getWidth() > 0);
        // The mission span opens mission 1, and the team name opens bob's team 2.
        clickSpan(explainer);
        assertEquals("1", started(game, MissionDetailActivity.class).getStringExtra("missionId"));
        clickSpan(bobsPhoto.findViewById(R.id.username));
        assertEquals("2", started(game, ProfileActivity.class).getStringExtra("teamId"));
    }

    @Test
    public void likingASubmissionCountsItOnTheServerAndUnlikingTakesItBack() throws Exception {
        // Liking and unliking bob's answer from the feed, then checking the stored reaction.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Bob's answer (submission 2) has no likes yet.
        View widget = shownRow(game, list, indexOf(list, "2")).findViewById(R.id.reactionWidget);
        waitFor(() -> widget.getVisibility() == View.VISIBLE);
        TextView count = widget.findViewById(R.id.reactionCount);
        View button = widget.findViewById(R.id.reactionButtonWrapper);
        // With no likes the count is hidden.
        assertEquals(View.GONE, count.getVisibility());

        button.performClick();
        // The button turns selected and the count reads "1 like" as soon as it is tapped, before
        // any answer from the server.
        assertTrue(button.isSelected());
        assertEquals("1 like", count.getText().toString());
        // The stored reaction gains an id once the server has taken the like.
        waitFor(() -> submission("2").getMyReaction() != null && submission("2").getMyReaction().getId() != null);

        button.performClick();
        assertFalse(button.isSelected());
        assertEquals(View.GONE, count.getVisibility());
        // After the unlike the stored reaction is either gone or marked deleted.
        waitFor(() -> submission("2").getMyReaction() == null || submission("2").getMyReaction().isDeleted());
    }

    @Test
    public void leaderboardRanksTeamsByPointsAndARowOpensTheTeam() throws Exception {
        // The leaderboard's order, a row's place and points text, and a row opening its team's
        // profile.
        GameTabActivity game = openGame();
        RankTabFragment rank = selectTab(game, 2, RankTabFragment.class);
        ListView list = rank.getView().findViewById(R.id.rankList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Blue Herons 155, Red Geese 125, Green Ducks 0; the deleted team is out.
        assertEquals(List.of("Blue Herons", "Red Geese", "Green Ducks"), items(list));
        View redGeese = row(list, 1);
        // The second row shows the place "2" and points as "125 pts".
        assertEquals("2", ((TextView) redGeese.findViewById(R.id.rankOrdinal)).getText().toString());
        assertEquals("125 pts", ((TextView) redGeese.findViewById(R.id.points)).getText().toString());
        redGeese.findViewById(R.id.team_container).performClick();
        // Red Geese is team 1.
        assertEquals("1", started(game, ProfileActivity.class).getStringExtra("teamId"));
    }

    @Test
    public void teamProfileShowsHeaderBonusesAndTheTeamsSubmissions() throws Exception {
        // Opens another team's profile, then alice's own profile tab.
        GameTabActivity game = openGame();
        // Another team's profile, as a leaderboard row opens it.
        selectTab(game, 2, RankTabFragment.class);
        // Opening the leaderboard tab is what brings team 2 into the store before its profile is
        // opened.
        waitFor(() -> Realm.getDefaultInstance().where(Team.class).equalTo("id", "2").findFirst() != null);
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class).putExtra("teamId", "2"));
        ProfileFragment fragment = tab(profile, ProfileFragment.class);
        ListView list = fragment.getView().findViewById(R.id.profileList);
        // Header plus bob's two submissions.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Blue Herons", ((TextView) header.findViewById(R.id.username)).getText().toString());
        // Points total and submissions count show as bare numbers, with no "pts".
        assertEquals("155", ((TextView) header.findViewById(R.id.pointsTotal)).getText().toString());
        assertEquals("2", ((TextView) header.findViewById(R.id.submissionsCount)).getText().toString());
        BonusList bonuses = header.findViewById(R.id.bonusList);
        waitFor(() -> bonuses.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, bonuses.getVisibility());
        // Rows after the header: bob's answer (submission 2, 4 h) before his photo (submission 1,
        // 5 h), newest first.
        assertEquals(List.of("2", "1"), items(list).subList(1, 3));

        // The fifth tab is alice's own team, and it offers the team settings.
        ProfileFragment own = selectTab(game, 4, ProfileFragment.class);
        ListView ownList = own.getView().findViewById(R.id.profileList);
        // Two rows: the header and alice's one submission.
        waitFor(() -> ownList.getAdapter() != null && ownList.getAdapter().getCount() == 2);
        View ownHeader = ownList.getAdapter().getView(0, null, ownList);
        assertEquals("Red Geese", ((TextView) ownHeader.findViewById(R.id.username)).getText().toString());
        assertEquals("125", ((TextView) ownHeader.findViewById(R.id.pointsTotal)).getText().toString());
        // The menu is rebuilt for the profile tab; menuItem idles before it reads, so the settings
        // item is checked on the rebuilt menu.
        game.invalidateOptionsMenu();
        assertTrue(menuItem(game, R.id.menu_settings).isVisible());
    }

    //endregion

    //region The rules the jobs rest on

    @Test
    public void captureButtonIsEnabledOnlyForAReleasedMissionThatHasNotExpired() throws Exception {
        openGame();
        // Each case is a mission id, whether capture is expected to be enabled (as text, for the
        // table), and the expiry text to expect, or null when it is not checked.
        String[][] cases = {
                // mission, enabled, expiry text
                {"2", "true", null},      // released, expires in 2 h
                {"6", "false", "This mission has expired"},
                {"7", "false", null},     // hidden
        };
        for (String[] c : cases) {
            MissionDetailActivity detail = open(MissionDetailActivity.class,
                    new Intent(app(), MissionDetailActivity.class).putExtra("missionId", c[0]));
            View capture = detail.findViewById(R.id.captureEvidence);
            // The mission id is the assertion message, so a failure names the case.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), capture.isEnabled());
            // None of these missions holds a team submission, so the button offers the mission and
            // no own card shows.
            assertEquals(detail.getString(R.string.doMission), ((TextView) capture).getText().toString());
            assertEquals(View.GONE, detail.findViewById(R.id.submissionCard).getVisibility());
            if (c[2] != null) {
                assertEquals(c[2], ((TextView) detail.findViewById(R.id.missionExpiryText)).getText().toString());
            }
        }
        // Mission 2 expires within hours: its expiry shows once the upcoming expiry is known.
        MissionDetailActivity soon = open(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", "2"));
        // Opening mission 2 again, the expiry wrapper is visible.
        assertEquals(View.VISIBLE, soon.findViewById(R.id.missionExpiryWrapper).getVisibility());
    }

    @Test
    public void feedQueryKeepsOnlyApprovedFeedRowsOfTheGameAndBannerStaysDismissed() throws Exception {
        // Checks which rows the feed query keeps, how paging and refresh bring new rows, and that
        // a dismissed banner stays away.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Unapproved, failed uploads and rows not fetched for the feed stay out.
        write(() -> {
            submission("1").setUploadFailed(true);
            submission("2").setFeed(false);
        });
        // populateList rebuilds the list from the store alone, so only the two changes in the
        // store explain the dropped rows.
        feed.populateList();
        assertEquals(List.of("3"), items(list));

        // Near the end of a long list the next page is asked for: it starts after the stored rows,
        // so a newer answer only comes with a refresh.
        write(() -> {
            submission("1").setUploadFailed(false);
            submission("2").setFeed(true);
        });
        // Type 3 sends a text answer to mission 4, which gives the server a newer submission than
        // any stored one.
        String newest = send("4", 3, null).getId();
        // First visible 17, 0 visible and 20 in total puts the list near its end, which asks for
        // the next page; that page starts after the stored rows, so the list still holds the same
        // three.
        awaitSync(3, () -> feed.onScroll(list, 17, 0, 20));
        assertEquals(List.of("3", "2", "1"), items(list));
        feed.onRefresh();
        // The refresh brings four rows, and the new answer is first.
        waitFor(() -> items(list).size() == 4);
        assertEquals(newest, items(list).get(0));

        // A moderated game shows the banner above the feed until it is dismissed for good.
        StandInServer.setSubmissionApproval("1", true);
        awaitSync(7, () -> data().fetchDetailsForGame("1", 7));
        feed.populateList(true);
        assertEquals(5, list.getAdapter().getCount());
        View banner = list.getAdapter().getView(0, null, list);
        banner.findViewById(R.id.closeBanner).performClick();
        // Closing the banner leaves the 4 submissions, and repopulating keeps it out.
        assertEquals(4, list.getAdapter().getCount());
        feed.populateList(true);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void missingMissionNamesAreFetchedForTheCards() throws Exception {
        // Blanks a mission name in the store and checks that the card shows "Loading..." and then
        // the fetched name.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        write(() -> submission("2").getMission().setName(""));
        // populateList(true) rebuilds the rows from the store.
        feed.populateList(true);
        TextView explainer = row(list, indexOf(list, "2")).findViewById(R.id.explainer);
        assertEquals("Loading...", explainer.getText().toString());
        waitFor(() -> "Riddle of the Pond".equals(submission("2").getMission().getName()));
        // The first row keeps its old text, so a new row is built to read the fetched name.
        explainer = row(list, indexOf(list, "2")).findViewById(R.id.explainer);
        assertTrue(explainer.getText().toString().startsWith("Riddle of the Pond"));
    }

    @Test
    public void reactionFailureRollsTheCountBackWithAToastAndTheToggleHidesTheWidget() throws Exception {
        // A failed unlike returns the button and count to their old state with a toast; then the
        // feature toggle hides the widget.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Bob's photo (submission 1) has alice's like.
        View widget = shownRow(game, list, indexOf(list, "1")).findViewById(R.id.reactionWidget);
        waitFor(() -> widget.getVisibility() == View.VISIBLE);
        View button = widget.findViewById(R.id.reactionButtonWrapper);
        TextView count = widget.findViewById(R.id.reactionCount);
        assertTrue(button.isSelected());
        assertEquals("1 like", count.getText().toString());

        // With the server stopped, the tap unselects the button at once, the removal fails, and
        // the button turns selected again with "1 like" and the removal-failed toast.
        StandInServer.stop();
        button.performClick();
        assertFalse(button.isSelected());
        waitFor(() -> button.isSelected());
        assertEquals("1 like", count.getText().toString());
        assertEquals(game.getString(R.string.toastReactionRemovalFailed), ShadowToast.getTextOfLatestToast());

        // With the "reactions" toggle off, cards show no reaction widget.
        Toggle.setFeatureState("reactions", "disabled");
        feed.populateList(true);
        View hidden = row(list, indexOf(list, "3")).findViewById(R.id.reactionWidget);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hidden.getVisibility());
    }

    @Test
    public void aVideoCardInTheFeedPlaysThroughTheMediaPlayer() throws Exception {
        GameTabActivity game = openGame();
        // Writes a few bytes to a file in the app's files directory; send attaches it to a type 1
        // submission for mission 2, and the upload is queued.
        File clip = new File(app().getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Submission video = send("2", 1, clip);
        SubmissionManager.getInstance(app()).queueUpload(video);
        String id = video.getId();
        // The feed is only refreshed once the server reports the upload done, so the video comes
        // back from the server.
        waitFor(() -> StandInServer.isUploaded(id));

        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        feed.onRefresh();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The new video is the newest row.
        assertEquals(id, items(list).get(0));
        VideoWrapper player = shownRow(game, list, 0).findViewById(R.id.videoWrapper);
        assertEquals(View.VISIBLE, player.getVisibility());
        SurfaceTexture texture = new SurfaceTexture(0);
        // The player gets a surface directly, as it would once its TextureView's surface is ready.
        player.onSurfaceTextureAvailable(texture, 640, 360);
        player.findViewById(R.id.textureView).performClick();
        // The first tap plays: the thumbnail and play icon hide.
        waitFor(() -> player.findViewById(R.id.thumbnailView).getVisibility() == View.GONE);
        assertEquals(View.GONE, player.findViewById(R.id.playIcon).getVisibility());
        player.findViewById(R.id.textureView).performClick();
        // The second tap pauses and brings the play icon back.
        assertEquals(View.VISIBLE, player.findViewById(R.id.playIcon).getVisibility());
        // The view leaves the surface for its TextureView to release.
        assertTrue(player.onSurfaceTextureDestroyed(texture));
    }

    @Test
    public void aTabReselectedAfterTheScreenIsRecreatedScrollsTheListItShows() throws Exception {
        openGame();
        // The last recorded controller is the game screen that openGame opened.
        ActivityController<?> controller = screens.get(screens.size() - 1);
        // recreate destroys the activity and builds a new one, so get returns the new instance and
        // the list is looked up again from its new fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        GameTabActivity game = (GameTabActivity) controller.get();
        ListView remaining = tab(game, MissionTabFragment.class).getView().findViewById(R.id.remainingMissionList);
        waitFor(() -> remaining.getAdapter() != null && remaining.getAdapter().getCount() > 0);
        // Tapping the tab already selected scrolls its list back to the top.
        ((TabLayout) game.findViewById(R.id.tabs)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, remaining.getFirstVisiblePosition());
    }

    @Test
    public void missionDetailOpenedWithoutExtrasShowsNoMission() throws Exception {
        openGame();
        // No "missionId" extra: the screen stays open and shows no submission card.
        MissionDetailActivity detail = open(MissionDetailActivity.class, new Intent(app(), MissionDetailActivity.class));
        assertFalse(detail.isFinishing());
        assertEquals(View.GONE, detail.findViewById(R.id.submissionCard).getVisibility());
    }

    @Test
    public void leaderboardTiesShareAPlaceAndSortByName() throws Exception {
        GameTabActivity game = openGame();
        RankTabFragment rank = selectTab(game, 2, RankTabFragment.class);
        ListView list = rank.getView().findViewById(R.id.rankList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Setting Red Geese to 155 ties it with Blue Herons; both get place 1, the tie is ordered
        // by name (Blue before Red), and Green Ducks takes place 3, not 2.
        write(() -> Realm.getDefaultInstance().where(Team.class).equalTo("id", "1").findFirst().setPoints(155L));
        // populateList rebuilds the ranking from the store.
        rank.populateList();
        assertEquals(List.of("Blue Herons", "Red Geese", "Green Ducks"), items(list));
        List<Integer> places = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            places.add(((Team) list.getItemAtPosition(i)).getPosition());
        }
        assertEquals(List.of(1, 1, 3), places);
    }

    @Test
    public void aCardBoundAgainShowsOnlyTheNewSubmissionAndAHiddenPlaceStaysPut() throws Exception {
        // Rebinds one feed card to other submissions and checks that nothing of the previous
        // submission shows and that a shifted place stays the same across binds.
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The card of bob's answer, bound to his photo, shows no answer.
        SubmissionCard card = row(list, indexOf(list, "2")).findViewById(R.id.submissionCard);
        // The row of bob's answer is bound to his photo: the answer part hides and the image part
        // shows.
        card.setSubmission(submission("1"), SubmissionCard.SubmissionCardType.FEED);
        assertEquals(View.GONE, card.findViewById(R.id.answerWrapper).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageWrapper).getVisibility());

        // Bob's place on the private mission 9 is shifted for alice, to the same point each time.
        Submission place = submission("1");
        // Turns submission 1 into a type 4 place on the private mission 9, with a GPS record whose
        // key is "place" at 43.65, -79.38.
        write(() -> {
            GPSSubmission gps = Realm.getDefaultInstance().createObject(GPSSubmission.class, "place");
            gps.setLatitude(43.65);
            gps.setLongitude(-79.38);
            place.setGPSSubmission(gps);
            place.setType(4);
            place.setMission(Realm.getDefaultInstance().where(Mission.class).equalTo("id", "9").findFirst());
        });
        card.setSubmission(place, SubmissionCard.SubmissionCardType.FEED);
        assertEquals(View.GONE, card.findViewById(R.id.imageWrapper).getVisibility());
        LatLng shown = shownPoint(card);
        // The map does not show the stored point for a private mission.
        assertNotEquals(new LatLng(43.65, -79.38), shown);
        card.setSubmission(place, SubmissionCard.SubmissionCardType.FEED);
        // A second bind of the same place shows the same shifted point as the first.
        assertEquals(shown, shownPoint(card));
    }

    @Test
    public void aHiddenCardShowsOnlyTheLatestPictureItWasGiven() throws Exception {
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        String earlier = submission("1").getMediaSubmission().getMediaPath();
        String latest = submission("3").getMediaSubmission().getMediaPath();
        // A hidden card built from code; setImage is given image paths of two feed submissions.
        HiddenPhotoVideoSubmissionWrapper hidden = new HiddenPhotoVideoSubmissionWrapper(game);
        ImageView image = hidden.findViewById(R.id.zoomImageView);
        hidden.setImage(latest);
        // The latest picture is loaded and shown before the race is set up.
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        // The earlier picture is still loading when the latest, already loaded, is shown.
        hidden.setImage(earlier);
        hidden.setImage(latest);
        // The drawable shown for the latest picture is kept to be compared by identity.
        Drawable shown = image.getDrawable();
        // Once the memory cache holds a key starting with the earlier path, the earlier load has
        // ended.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(earlier)));
        // The pause and idle let any display of the earlier picture run before the check that the
        // same drawable object is still shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown == image.getDrawable());
    }

    @Test
    public void aBonusListMadeInCodeShowsTheBonuses() throws Exception {
        GameTabActivity game = openGame();
        selectTab(game, 1, FeedTabFragment.class);
        // Opening the feed tab loads submission 1 with at least one bonus.
        waitFor(() -> submission("1") != null && submission("1").getBonuses().size() > 0);
        // Built from code instead of from a layout, and still visible with one row per bonus.
        BonusList bonuses = new BonusList(game);
        bonuses.setBonuses(submission("1").getBonuses());
        assertEquals(View.VISIBLE, bonuses.getVisibility());
        assertEquals(1, bonuses.getAdapter().getCount());
    }

    @Test
    public void aMissionCardBoundAgainAfterAnExpiredMissionLooksAndLinksAsActive() throws Exception {
        GameTabActivity game = openGame();
        MissionCard card = new MissionCard(game);
        // Binding expired mission 6 and then mission 10 must leave the link enabled and the title
        // in core_black.
        card.setMission(Realm.getDefaultInstance().where(Mission.class).equalTo("id", "6").findFirst(), false);
        card.setMission(Realm.getDefaultInstance().where(Mission.class).equalTo("id", "10").findFirst(), false);
        assertTrue(card.findViewById(R.id.link_button).isEnabled());
        assertEquals(game.getColor(R.color.core_black), ((TextView) card.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void theOwnSubmissionCardListensOnceHoweverOftenItIsBoundOrResumed() throws Exception {
        GameTabActivity game = openGame();
        Submission own = submission("3");
        SubmissionCard card = new SubmissionCard(game);
        // Two binds and a resume of the same submission leave one change listener on it, and so do
        // a pause and a resume.
        card.setSubmission(own, SubmissionCard.SubmissionCardType.MISSION_COMPLETE);
        card.setSubmission(own, SubmissionCard.SubmissionCardType.MISSION_COMPLETE);
        card.resumeView();
        assertEquals(1, listeners(own));
        card.pauseView();
        card.resumeView();
        assertEquals(1, listeners(own));
    }

    @Test
    public void aRequestQueuedBehindFiveHundredOneActiveOnesStartsWhenOneEnds() {
        // With 502 requests added, requests 0 to 500 start, 501 in all, and request 501 waits;
        // removing request 0 starts it, so it becomes the 502nd started.
        ConnectionManager manager = new ConnectionManager();
        List<HTTPRequest> started = new ArrayList<>();
        List<HTTPRequest> requests = new ArrayList<>();
        for (int i = 0; i < 502; i++) {
            // Each request records itself when started.
            requests.add(new HTTPRequest(i, 0, 0, "", "") {
                @Override public void startRequest() { started.add(this); }
            });
            manager.addRequest(requests.get(i));
        }
        assertEquals(501, started.size());
        manager.removeRequest(requests.get(0));
        assertEquals(requests.get(501), started.get(501));
    }

    @Test
    public void missionRowsDropTheRedOfASoonerExpiryAndHideAMissionGoneFromTheStore() throws Exception {
        GameTabActivity game = openGame();
        ListView remaining = tab(game, MissionTabFragment.class).getView().findViewById(R.id.remainingMissionList);
        // Waits until mission 2 is marked to expire.
        waitFor(() -> Realm.getDefaultInstance().where(Mission.class).equalTo("id", "2").findFirst().willExpire());
        // Mission 3 gets an upcoming expiry 600000 ms, 10 minutes, from now; parsing it changes
        // the stored mission, so it runs inside write.
        JSONObject soon = new JSONObject().put("resource_uri", Realm.getDefaultInstance().where(Mission.class).equalTo("id", "3").findFirst().getResourceUri())
                .put("upcoming_expiry_date", DateUtil.getFullDateString(new Date(System.currentTimeMillis() + 600000), true));
        write(() -> Mission.parseUpcomingExpiration(soon, null));
        // Mission 3 expires in 10 minutes (red), mission 2 in 2 hours.
        View row = remaining.getAdapter().getView(items(remaining).indexOf("3"), null, remaining);
        TextView expiry = row.findViewById(R.id.missionExpiryDescription);
        assertEquals(game.getColor(R.color.error), expiry.getCurrentTextColor());
        // The same row, passed as the convert view, is bound to mission 2, whose later expiry must
        // not keep the red.
        remaining.getAdapter().getView(items(remaining).indexOf("2"), row, remaining);
        assertEquals(game.getColor(R.color.black_64), expiry.getCurrentTextColor());

        // An adapter given an id with no stored mission returns a GONE row.
        View gone = new MissionItemAdapter(game, new ArrayList<>(List.of("gone"))).getView(0, null, remaining);
        assertEquals(View.GONE, gone.getVisibility());
    }

    @Test
    public void feedMarksTheMostVisibleCardPrimaryUnderTheBanner() throws Exception {
        GameTabActivity game = openGame();
        FeedTabFragment feed = selectTab(game, 1, FeedTabFragment.class);
        ListView list = feed.getView().findViewById(R.id.feedList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Approval makes the game moderated, so the feed has the banner above its cards, as in the
        // feed query test.
        StandInServer.setSubmissionApproval("1", true);
        awaitSync(7, () -> data().fetchDetailsForGame("1", 7));
        feed.populateList(true);
        int wide = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // A first tall layout sizes the banner and first card rows.
        list.measure(wide, View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The screen holds the banner and the first card.
        int height = list.getChildAt(0).getHeight() + list.getChildAt(1).getHeight();
        list.measure(wide, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        // The scroll call passes first visible 0, the number of child views and the adapter count.
        feed.onScroll(list, 0, list.getChildCount(), list.getAdapter().getCount());
        // The adapter is a private field, read by reflection to ask which card is primary.
        Field cards = FeedTabFragment.class.getDeclaredField("submissionsAdapter");
        cards.setAccessible(true);
        assertEquals(0, ((SubmissionsAdapter) cards.get(feed)).getPrimaryPosition());
    }

    @Test
    public void missionsTabCopesWithNoGameAndWithAGameThatLostMyMembership() throws Exception {
        // Made with no current game: the view is not built, and the tab is resumed and paused.
        ActivityController<GameTabActivity> empty = Robolectric.buildActivity(GameTabActivity.class).setup();
        // commitNow adds the fragment at once, bringing it to the activity's resumed state.
        empty.get().getSupportFragmentManager().beginTransaction().add(new MissionTabFragment(), null).commitNow();
        empty.pause().stop().destroy();

        // bob's hub of game 1, resumed after game 1 dropped him and the current game became game 4.
        loginWithMemberships("bob", "bobpass");
        app().setCurrentGameId("1");
        ActivityController<GameTabActivity> hub = Robolectric.buildActivity(GameTabActivity.class).setup();
        screens.add(hub);
        hub.pause();
        // While paused, the server drops bob from game 1 and his memberships are fetched again.
        StandInServer.removeMember("bob", "1");
        awaitSync(0, () -> data().fetchMyTeamMembers(0));
        // The current game changes to 4 before the screen of game 1 resumes; the test passes if
        // resume throws nothing.
        app().setCurrentGameId("4");
        hub.resume();
    }

    //endregion
}
