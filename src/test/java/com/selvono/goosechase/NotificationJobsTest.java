/*
 * Exercises the app's notification features under Robolectric against a local test server. Each
 * test signs alice in through AppTestSupport, then opens screens with a memberNotificationId extra
 * or delivers pushes by starting GCFirebaseMessagingService with the message data. Results are
 * checked in three places: the Realm store (through stored), the server's own JSON (through
 * serverGet, sent with the app's authorization header), and Android state such as started intents,
 * posted StatusBarNotifications and view visibility. Asynchronous work is awaited with waitFor or
 * by idling the main looper before asserting.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.activities.DeletedSubmissionActivity;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MessageDetailActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.NewMissionsDetailActivity;
import com.selvono.goosechase.activities.NotificationSettingsActivity;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.fragments.ProfileFragment;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.notifications.RemoteNotification;
import com.selvono.goosechase.notifications.GCFirebaseInstanceIdService;
import com.selvono.goosechase.notifications.GCFirebaseMessagingService;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.widgets.PreferenceRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cc.soham.toggle.Toggle;
import goosechase.standin.server.StandInServer;
import io.realm.Realm;

/** The notifications tab and its detail screens, push messages, the device token, notification preferences. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * JUnit applies this rule around every test method, and sign-in, the app's fetches, serverGet
     * and onServer all talk to the server it provides.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * The game id is set before the activity is built, so it is in place when setup runs create,
     * start and resume.
     */
    private static GameTabActivity openNotificationsTab() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        GameTabActivity activity = Robolectric.buildActivity(GameTabActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        return activity;
    }

    private static ListView notificationList(Activity activity) throws Exception {
        // Seven of alice's eight notifications are listed: a game start opens nothing and is not listed.
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.notificationList);
            // The null checks let polling begin while the view or its adapter is still missing.
            // The count must be exactly 7, so one extra listed row or one missing row keeps the
            // condition false.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 7;
        });
        return activity.findViewById(R.id.notificationList);
    }

    /**
     * Opens a detail screen directly, the same way a list click does: the id goes under the
     * "memberNotificationId" extra that the tab's clicks are asserted to carry.
     */
    private static <T extends Activity> T open(Class<T> screen, String memberNotificationId) {
        Intent intent = new Intent(app(), screen).putExtra("memberNotificationId", memberNotificationId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Delivers a push as the system does: the messaging service is started with the message's data. */
    private static void push(Map<String, String> data) {
        // The intent uses Firebase's messaging-event action, and every data entry becomes a string
        // extra, so the service reads the payload from the intent as it would for a real delivery.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // create() followed by startCommand hands the intent to the service as a started command,
        // with flags 0 and start id 1.
        Robolectric.buildService(GCFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds a payload for game "1" and member "1" whose body is derived from the title: "Message
     * 2" gives "Message 2 body". Callers override fields afterwards, as the badge test does with
     * is_enabled "false".
     */
    private static Map<String, String> message(String type, String id, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("game_id", "1");
        data.put("game_name", "Campus Quest");
        data.put("title", title);
        data.put("body", title + " body");
        data.put("id", id);
        data.put("member_id", "1");
        data.put("is_enabled", "true");
        return data;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static MemberNotification stored(String id) {
        // findFirst yields null when no row has the id, and the fetch test waits for exactly that
        // to stop being true.
        return Realm.getDefaultInstance().where(MemberNotification.class).equalTo("id", id).findFirst();
    }

    /** The stand-in server's own view of a resource, read with the signed-in user's credentials. */
    private static JSONObject serverGet(String path) throws Exception {
        // The path is appended after "/api/v1/", so callers pass relative paths such as
        // "members/1/". An error status makes getInputStream throw, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.url() + "/api/v1/" + path).openConnection();
        connection.setRequestProperty("Authorization", app().getAuthorizationHeaderString());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void notificationsTabOpensEachDetailScreenWhichMarksItRead() throws Exception {
        GameTabActivity activity = openNotificationsTab();
        ListView list = notificationList(activity);

        Map<Integer, String> opened = new HashMap<>();
        // Clicks every listed row and reads the intent the tab started. Rows of the same type
        // overwrite each other in the map, so only the last screen recorded per type is asserted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MemberNotification mn = (MemberNotification) list.getAdapter().getItem(i);
            list.performItemClick(null, i, list.getItemIdAtPosition(i));
            // getNextStartedActivity only records the intent; none of these screens is created, so
            // every notification is still unread when the second loop queries for unread rows.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(mn.getId(), started.getStringExtra("memberNotificationId"));
            opened.put(mn.getNotification().getType(), started.getComponent().getClassName());
        }
        assertEquals(MessageDetailActivity.class.getName(), opened.get(5));
        assertEquals(DeletedSubmissionActivity.class.getName(), opened.get(4));
        // Types 7 and 8 both open NewMissionsDetailActivity, which is why type 8 is not opened
        // again in the loop below.
        assertEquals(NewMissionsDetailActivity.class.getName(), opened.get(7));
        assertEquals(NewMissionsDetailActivity.class.getName(), opened.get(8));
        assertEquals(MissionDetailActivity.class.getName(), opened.get(9));
        assertEquals(ProfileActivity.class.getName(), opened.get(3));

        // Each detail screen shows its notification and marks it read on the server.
        for (int type : new int[]{5, 4, 7, 9, 3}) {
            MemberNotification mn = Realm.getDefaultInstance().where(MemberNotification.class)
                    .equalTo("notification.type", type).equalTo("read", false).findFirst();
            assertNotNull("unread of type " + type, mn);
            String id = mn.getId();
            // This chain mirrors the type-to-screen map asserted above, with ProfileActivity as
            // the fallback for type 3.
            Class<? extends Activity> screen = type == 5 ? MessageDetailActivity.class
                    : type == 4 ? DeletedSubmissionActivity.class
                    : type == 7 ? NewMissionsDetailActivity.class
                    : type == 9 ? MissionDetailActivity.class : ProfileActivity.class;
            Activity detail = open(screen, id);
            // The read flag is awaited in Realm first; the server is then queried directly to
            // confirm the screen reported it, not just stored it locally.
            waitFor(() -> stored(id).isRead());
            assertTrue(serverGet("member_notifications/" + id + "/").getBoolean("read"));
            if (type == 5) {
                assertEquals(mn.getNotification().getMessage().getBody(), ((TextView) detail.findViewById(R.id.body)).getText().toString());
            }
            if (type == 7) {
                // The released missions are listed; a row opens its mission.
                ListView missions = detail.findViewById(R.id.missionList);
                // At least five missions must load before the first row is clicked, so the click
                // lands on a populated adapter.
                waitFor(() -> missions.getAdapter() != null && missions.getAdapter().getCount() >= 5);
                missions.performItemClick(null, 0, 0);
                assertEquals(MissionDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    /** The id of alice's member notification of the given type, as the server has it. */
    private static String onServer(int type) throws Exception {
        JSONArray objects = serverGet("member_notifications/?member=1").getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject mn = objects.getJSONObject(i);
            if (mn.getJSONObject("notification").getInt("type") == type) {
                return mn.getString("id");
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    private static int notificationReadEvents(String memberNotificationId) throws Exception {
        // The token is private to Analytics, so reflection reads it to obtain the same MixpanelAPI
        // instance the app tracks with. Only "Notification Read" events whose
        // member_notification_id property equals the given id are counted.
        java.lang.reflect.Field token = Analytics.class.getDeclaredField("MIXPANEL_TOKEN");
        token.setAccessible(true);
        int count = 0;
        for (MixpanelAPI.TrackedEvent event : MixpanelAPI.getInstance(app(), (String) token.get(null)).getTrackedEvents()) {
            if (event.name.equals("Notification Read") && memberNotificationId.equals(event.properties.optString("member_notification_id"))) count++;
        }
        return count;
    }

    @Test
    public void teamProfileOfANotificationRecreatedShowsOneProfileAndCountsTheReadOnce() throws Exception {
        notificationList(openNotificationsTab());
        String id = Realm.getDefaultInstance().where(MemberNotification.class).equalTo("notification.type", 3).findFirst().getId();
        // The analytics keep what earlier tests told them.
        int before = notificationReadEvents(id);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("memberNotificationId", id)).setup();
        // Waits for both the read flag and exactly one new event, so the check after recreation
        // starts from a known count of before + 1.
        waitFor(() -> stored(id).isRead() && notificationReadEvents(id) == before + 1);

        // Recreation rebuilds the activity as a configuration change does. Idling the main looper
        // lets restored fragments attach before they are counted.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int profiles = 0;
        for (androidx.fragment.app.Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) profiles++;
        }
        assertEquals(1, profiles);
        // The count must still be before + 1: recreation shows one ProfileFragment and records no
        // second read.
        assertEquals(before + 1, notificationReadEvents(id));
    }

    @Test
    public void notificationScreensLeftWhileFetchingShowTheNotificationOnReturn() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        // Each pair is a screen class and the notification type whose id it is opened with.
        Object[][] screens = {{ProfileActivity.class, 3}, {MessageDetailActivity.class, 5}, {MissionDetailActivity.class, 9}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            String id = onServer((Integer) screen[1]);
            // Left before the fetch answers (the main looper has not run); the answer is stored meanwhile.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(app(), type).putExtra("memberNotificationId", id)).create().start().resume();
            controller.pause().stop();
            // The fetched notification reaches Realm while the screen is stopped. Returning
            // afterwards must still hide the spinner, and the assertion message names the failing
            // screen class.
            waitFor(() -> stored(id) != null);
            controller.restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type.getSimpleName(), View.GONE, controller.get().findViewById(R.id.fetchLoadingSpinner).getVisibility());
        }
    }

    @Test
    public void newMissionsPulledBeforeTheirNotificationLoadedStopRefreshing() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        // Pulled before the fetch of the notification answers (the main looper has not run).
        NewMissionsDetailActivity detail = Robolectric.buildActivity(NewMissionsDetailActivity.class,
                new Intent(app(), NewMissionsDetailActivity.class).putExtra("memberNotificationId", onServer(7))).create().start().resume().get();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = detail.findViewById(R.id.pullToRefresh);
        // onRefresh is called directly while the notification is still unloaded. The refresh
        // indicator must be off at once, and the mission list must still fill once the fetch
        // completes.
        detail.onRefresh();
        assertFalse(pull.isRefreshing());
        ListView missions = detail.findViewById(R.id.missionList);
        waitFor(() -> missions.getAdapter() != null && missions.getAdapter().getCount() >= 5);
    }

    @Test
    public void pushOfGameStartPostsNotificationUpdatesBadgeAndRefetchesGame() throws Exception {
        loginWithMemberships("alice", "alicepass");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Clearing the start date makes the game not live, as asserted next. Only a fresh fetch
        // from the server can make it live again, which is how the push's refetch is detected.
        realm.where(Game.class).equalTo("id", "1").findFirst().setStartDate(null);
        realm.commitTransaction();
        assertFalse(realm.where(Game.class).equalTo("id", "1").findFirst().isLive());

        Map<String, String> data = message("0", "101", "Campus Quest has started");
        data.put("game_undisplayed_notifications", "7");
        push(data);

        // The game is fetched again, so it is live once more.
        waitFor(() -> Realm.getDefaultInstance().where(Game.class).equalTo("id", "1").findFirst().isLive());
        // The member's undisplayed count comes from the push's game_undisplayed_notifications
        // field, here 7.
        assertEquals(7, Realm.getDefaultInstance().where(Game.class).equalTo("id", "1").findFirst().getMyMember().getUndisplayedNotifications());

        StatusBarNotification posted = null;
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            // The posted system notification's id equals the message id 101.
            if (n.getId() == 101) posted = n;
        }
        assertNotNull(posted);
        assertEquals("start_stop_channel", posted.getNotification().getChannelId());
        assertEquals("Campus Quest has started", posted.getNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
        // Tapping the notification opens the game tabs for game "1", carried in the "gameId"
        // extra.
        assertEquals(GameTabActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1", opens.getStringExtra("gameId"));
    }

    @Test
    public void signingInRegistersTheTokenARefreshSendsTheNewOneAndLogOutRemovesIt() throws Exception {
        AppTestSupport.login("alice", "alicepass");
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        // Signing in must register the current Firebase token with the server for alice.
        waitFor(() -> StandInServer.deviceTokens("alice").contains(token));

        // The push service hands the device a new token and tells the service.
        app().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", "newtoken42").commit();
        Robolectric.buildService(GCFirebaseInstanceIdService.class, new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH))
                .create().startCommand(0, 1);
        waitFor(() -> StandInServer.deviceTokens("alice").contains("newtoken42"));

        AppTestSupport.data().logout(null);
        // Logging out must remove the refreshed token, not just the one registered at sign-in.
        waitFor(() -> !StandInServer.deviceTokens("alice").contains("newtoken42"));
    }

    @Test
    public void notificationPreferenceChangedOnLeavingIsReadBack() throws Exception {
        AppTestSupport.login("alice", "alicepass");
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        NotificationSettingsActivity activity = controller.get();
        PreferenceRow messageRow = activity.findViewById(R.id.messageRow);
        // The message switch turning on shows that the preferences have loaded before the test
        // changes anything.
        waitFor(() -> messageRow.switcher.isChecked());
        // The reactions toggle is enabled in this build, so its row shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reactionRow).getVisibility());

        // Turning the switch off changes only the screen; the server is checked after pause, stop
        // and destroy, so the change must be sent when the screen is left.
        messageRow.switcher.performClick();
        assertFalse(messageRow.switcher.isChecked());
        controller.pause().stop().destroy();
        waitFor(() -> !serverGet("notification_preferences/").getBoolean("message_push_enabled"));

        // Disabling the "reactions" feature before building the second screen makes its row GONE,
        // whereas it was visible above.
        Toggle.setFeatureState("reactions", "disabled");
        NotificationSettingsActivity again = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        PreferenceRow announcementRow = again.findViewById(R.id.announcementRow);
        // The announcement switch turning on marks the reload as done. The message switch must
        // then be off, read back from the server.
        waitFor(() -> announcementRow.switcher.isChecked());
        assertFalse(((PreferenceRow) again.findViewById(R.id.messageRow)).switcher.isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.reactionRow).getVisibility());
    }

    @Test
    public void badgeCountsUndisplayedAndClearsWhenTheTabShowsThem() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        GameTabActivity activity = Robolectric.buildActivity(GameTabActivity.class).setup().get();
        TextView badge = ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs))
                .getTabAt(3).getCustomView().findViewById(R.id.notificationBadge);
        // Alice has six notifications not yet displayed.
        assertEquals(View.VISIBLE, badge.getVisibility());
        // "6" is alice's undisplayed count from the server's data, before any push.
        assertEquals("6", badge.getText().toString());

        // A push carries the new count.
        Map<String, String> data = message("5", "301", "A message");
        data.put("game_undisplayed_notifications", "9");
        // The push carries a new count of 9 and is_enabled "false"; the badge must still update to
        // 9.
        data.put("is_enabled", "false");
        push(data);
        waitFor(() -> "9".equals(badge.getText().toString()));

        // Showing the tab marks them displayed here and on the server, and clears the badge.
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Showing the tab and waiting for its seven rows is what marks notifications displayed.
        // The badge then hides, the server's count drops to 0, and no Realm row remains
        // undisplayed.
        notificationList(activity);
        waitFor(() -> badge.getVisibility() != View.VISIBLE);
        waitFor(() -> serverGet("members/1/").getInt("undisplayed_notifications") == 0);
        assertEquals(0, Realm.getDefaultInstance().where(MemberNotification.class).equalTo("displayed", false).count());
    }

    @Test
    public void pushRulesSummaryFromFourAndInAppAlertForTheGameOnScreen() throws Exception {
        loginWithMemberships("alice", "alicepass");
        for (int i = 1; i <= 4; i++) {
            // Ids "201" to "204" are pushed one at a time. A summary is a notification with id
            // TYPE_STACK tagged with game id "1".
            push(message("5", "20" + i, "Message " + i));
            boolean summary = false;
            for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
                summary |= n.getId() == RemoteNotification.TYPE_STACK && "1".equals(n.getTag());
            }
            // The summary must be absent after pushes 1 to 3 and present once the fourth arrives.
            assertEquals("summary after " + i, i >= 4, summary);
        }

        // The end of the game on screen is an alert, not a system notification.
        app().setCurrentGameId("1");
        GameTabActivity activity = Robolectric.buildActivity(GameTabActivity.class).setup().get();
        int before = notificationManager().getActiveNotifications().length;
        push(message("1", "401", "Campus Quest is over"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        // With game "1" on screen, a type "1" push shows an AlertDialog, and the number of system
        // notifications is unchanged.
        assertTrue(alert instanceof androidx.appcompat.app.AlertDialog && alert.isShowing());
        assertEquals(before, notificationManager().getActiveNotifications().length);

        // Removed from the game on screen: its notifications go, the membership ends, and My games opens.
        push(message("6", "501", "You were removed"));
        // A type "6" push for the game on screen starts My games with memberRemoved true and
        // deletes member "1" from Realm.
        Intent myGames = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyGamesActivity.class.getName(), myGames.getComponent().getClassName());
        assertTrue(myGames.getBooleanExtra("memberRemoved", false));
        assertTrue(Realm.getDefaultInstance().where(TeamMember.class).equalTo("id", "1").findFirst().isDeleted());
        // Only notifications with the TYPE_STACK id may remain; the loop also passes when none
        // remain.
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            assertEquals(RemoteNotification.TYPE_STACK, n.getId());
        }
    }

    @Test
    public void aLikeWhoseSubmissionIsMissingStillReadsAndShowsNoThumbnail() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The notification is parsed inside a transaction because parse writes to the Realm given
        // to it. The JSON carries a creator but no submission.
        Notification like = Notification.parse(new JSONObject().put("id", "990").put("resource_uri", "/api/v1/notifications/990/")
                .put("type", 9).put("timestamp", "2026-03-01T12:00:00.000000").put("deleted", false).put("game", "/api/v1/games/1/")
                .put("creator", new JSONObject().put("id", "2").put("resource_uri", "/api/v1/users/2/").put("username", "bob")
                        .put("guest_account", false).put("fb_id", "").put("access_token", "")), realm);
        realm.commitTransaction();

        // With no submission, the explainer text still forms, reading a count of 0.
        assertEquals("0 people like your submission", like.getNotificationExplainerText(true));
        // Null arguments must not throw; the test passes if this call returns normally.
        MissionUtil.setThumbnailForSubmission(new ImageView(app()), null, null);
    }
}
