/*
 * Turns Firebase data messages into system notifications and keeps Realm-stored notification
 * records in step with them. handleRemoteMessage finds the game and the user's member by game id,
 * updates the undisplayed count, refreshes game details on start or end, and hands enabled
 * messages to generateLocalNotification. That method picks a channel and target screen by type,
 * and may show an in-app alert or remove the member instead of posting. When it does post, it
 * saves a LocalNotification record and adds a per-game summary once enough are active. The clear
 * methods cancel notifications by member notification id and mark the matching records closed.
 */
package com.selvono.goosechase.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.DeletedSubmissionActivity;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MessageDetailActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.NewMissionsDetailActivity;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.LocalNotification;
import com.selvono.goosechase.model.Sync;
import com.selvono.goosechase.model.TeamMember;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Handles all notification related filtering, interpretation, and handling
public class NotificationController {

    // The last notification channel is a fallback. Basically means don't display
    private static final String NOTIFICATION_CHANNEL_ID_GAME_ACTIVITY = "game_activity_channel_id";
    private static final String NOTIFICATION_CHANNEL_ID_REACTION = "reaction_channel_id";
    private static final String NOTIFICATION_CHANNEL_ID_MESSAGE = "message_channel_id";
    private static final String NOTIFICATION_CHANNEL_ID_START_STOP = "start_stop_channel";
    /**
     * Never registered by initializeNotificationChannels, and chosen only for types outside 0 to
     * 9.
     */
    private static final String NOTIFICATION_CHANNEL_ID_NONE = "no_channel";

    /**
     * Captured once when the singleton is built; supplies the current user, current activity and
     * current game id.
     */
    private final GooseChaseApplication application;

    /**
     * Builds the single shared instance on first call; both Firebase services reach the controller
     * only through here.
     */
    public static NotificationController getInstance() {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    public static NotificationController instance;

    /**
     * Filled lazily by getNotificationManagerService. clearLocalNotificationObject reads this
     * field directly, so that getter must have run first.
     */
    protected NotificationManager mNotificationManager;

    private NotificationController() {
        application = GooseChaseApplication.getInstance();
    }

    /**
     * Resolved from the application singleton on each call rather than stored.
     */
    private Context getContext() {
        return GooseChaseApplication.getInstance().getApplicationContext();
    }

    //region DeviceRegistration

    // Sends the current device token to the server when a user is logged in
    public void persistDeviceTokenOnServer() {
        // The token can be null before Firebase has issued one; in that case nothing is sent, and
        // a later token refresh callback calls this method again.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Both a logged in user and a device token are needed.
        GooseChaseApplication application = GooseChaseApplication.getInstance();

        if (application.getCurrentUser() != null && refreshedToken != null) {
            AppDataController appDataController = AppDataController.getInstance(application);
            appDataController.registerDevice(refreshedToken);
        }
    }

    /**
     * Unlike registration, this needs no logged-in user, only a non-null token.
     */
    public void removeDeviceTokenFromServer() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (refreshedToken != null) {
            AppDataController appDataController = AppDataController.getInstance(application);
            appDataController.unregisterDevice(refreshedToken);
        }
    }

    //endregion

    //region Clearing and Creating

    public void clearAllNotifications() {
        // Cancels every notification this app has posted, summaries included. The
        // LocalNotification records are left as they are, so they stay marked open.
        getNotificationManagerService().cancelAll();
    }

    protected NotificationManager getNotificationManagerService() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    //endregion

    //region Setup Descriptive Channels

    public void initializeNotificationChannels() {
        // Channels exist only on Android O and later. Each channel is created only if missing, so
        // repeat calls are harmless and an existing channel's settings are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nManager = getNotificationManagerService();

            // Start and Stop Notifications.
            if (nManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_START_STOP) == null) {
                String name = getContext().getString(R.string.channelNameGameStartStop);
                // Start and stop updates use low importance; the other three channels use high
                // importance.
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_START_STOP, name, importance);
                nManager.createNotificationChannel(channel);
            }

            // The biggest of notification channels: game activity updates
            if (nManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_GAME_ACTIVITY) == null) {
                String name = getContext().getString(R.string.channelNameAppUpdates);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_GAME_ACTIVITY, name, importance);
                nManager.createNotificationChannel(channel);
            }

            // Reactions
            if (nManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_REACTION) == null) {
                String name = getContext().getString(R.string.channelNameReactions);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_REACTION, name, importance);
                nManager.createNotificationChannel(channel);
            }

            // Announcements
            if (nManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_MESSAGE) == null) {
                String name = getContext().getString(R.string.channelNameAnnouncements);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_MESSAGE, name, importance);
                nManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Maps the payload type to a channel; for example, type 9 gives the reaction channel and type
     * 5 the announcement channel. A missing or non-numeric type makes getNotificationType throw
     * before the switch runs.
     */
    private String getNotificationChannelId(RemoteNotification notification) {
        switch (notification.getNotificationType()) {
            case 0:
            case 1:
                return NotificationController.NOTIFICATION_CHANNEL_ID_START_STOP;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                return NotificationController.NOTIFICATION_CHANNEL_ID_GAME_ACTIVITY;
            case 5:
                return NotificationController.NOTIFICATION_CHANNEL_ID_MESSAGE;
            case 9:
                return NotificationController.NOTIFICATION_CHANNEL_ID_REACTION;
        }
        return NotificationController.NOTIFICATION_CHANNEL_ID_NONE;
    }

    //endregion

    //region Foreground/Background Messages
    // Receives the remote notification, updates local data and shows it if enabled.

    // Called directly by Messaging Service
    public void handleRemoteMessage(RemoteMessage remoteMessage) {
        // Only the data map is read; a message with no data entries is dropped without opening
        // Realm.
        Map<String, String> data = remoteMessage.getData();

        if (data.size() == 0) {
            return;
        }

        RemoteNotification notification = new RemoteNotification(data);

        // Closed at the end, whichever way the message is handled.
        Realm realm = Realm.getDefaultInstance();
        // Looks the game up by the payload's game_id. If the game is not stored locally, or the
        // user has no member in it, nothing below runs and nothing is shown.
        Game game = realm.where(Game.class).equalTo("id", notification.getGameId()).findFirst();

        if (game != null) {
            // If the notification has an undisplayed notification count, which is a part of the
            // TeamMember object, update that instance.
            TeamMember member = game.getMyMember();
            if (member != null) {

                Integer undisplayedNotifications = notification.getUndisplayedNotificationsForGame();
                Boolean shouldDisplay = notification.isNotificationEnabled();

                // Writes only when the payload carries a count and it differs from the stored one,
                // for example stored 2 and payload 3. An absent count leaves the member unchanged.
                if (undisplayedNotifications != null && member.getUndisplayedNotifications() != undisplayedNotifications) {
                    realm.beginTransaction();

                    member.setUndisplayedNotifications(undisplayedNotifications);

                    // The Sync record that Sync.getLastSync returns for this member id is flagged
                    // for refresh. The flag is written in the same transaction as the count.
                    Sync memberSync = Sync.getLastSync(5, null, null, notification.getMemberId(), realm);
                    if (memberSync != null) {
                        memberSync.setRequiresRefresh(true);
                    }

                    realm.commitTransaction();
                }

                // Game start (0) or game end (1)
                if (notification.getNotificationType() == 0 || notification.getNotificationType() == 1) {
                    // Update game details regardless of whether the notification is shown.
                    AppDataController appDataController = AppDataController.getInstance(application);
                    appDataController.fetchDetailsForGame(game.getId(), null);
                }

                // Taken from is_enabled. Even when it is true, the type routing below can still
                // end without posting a system notification.
                if (shouldDisplay) {

                    Analytics.getInstance().trackNotificationDisplayedSystemLevel(notification);

                    // Foreground or Background, doesn't matter. If isEnabled is set to true, that means we're supposed to show this notification.
                    generateLocalNotification(realm, notification, game, member);
                }
            }
        }
        // The same Realm instance is passed through generateLocalNotification and its helpers, so
        // it must stay open until all handling is done.
        realm.close();
    }
    //endregion

    //region Shared Methods

    private void generateLocalNotification(Realm realm, RemoteNotification notification, Game game, TeamMember member) {
        // Routes all notifications.
        Context context = getContext();
        // May be null. topActivity is used only when currentActivityOfSameGame has already shown
        // it is non-null.
        Activity currentActivity = application.getCurrentActivity();

        boolean appRunningInForeground = this.isAppRunningInForeground();

        // Game is present and for the same game
        boolean currentActivityOfSameGame
                = (currentActivity != null
                && application.getCurrentGameId() != null
                && application.getCurrentGameId().equals(notification.getGameId()));

        // Be sure to set the notification channel ID to a value in the channel ID list
        String notificationChannelId = getNotificationChannelId(notification);

        int envelopeIcon = R.drawable.ic_footprints;

        // Built before the type switch so every posting path shares it. The group key is the game
        // id, which sendGroupingNotificationIfNeeded uses to find this game's notifications.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setChannelId(notificationChannelId)
                .setSmallIcon(envelopeIcon)
                .setColor(ContextCompat.getColor(context, R.color.gc_orange))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setGroup(notification.getGameId())
                .setAutoCancel(true);

        // Assigned in every branch that reaches the posting code; branches that return post
        // nothing and save no record.
        final Intent intent;

        switch (notification.getNotificationType()) {
            // Game start / game end
            case 0:
            case 1:

                // Dismiss open game start/end notifications for this game
                RealmResults<LocalNotification> startStopNotifications = realm.where(LocalNotification.class)
                        .equalTo("gameId", game.getId())
                        .equalTo("closed", false)
                        .beginGroup()
                        .equalTo("type", 0)
                        .or()
                        .equalTo("type", 1)
                        .endGroup()
                        .findAll();

                // clearLocalNotification cancels each system notification and closes its record
                // through its own Realm instance. The passed realm is not in a transaction at this
                // point, so each close commits separately.
                for (LocalNotification toClose : startStopNotifications) {
                    clearLocalNotification(toClose.getMemberNotificationId());
                }

                // If current activity is present and for the same game,
                // we just need to run on UI thread and show an alert
                final Activity topActivity = currentActivity;

                // When the app is foreground or visible and the current game id matches, the user
                // gets an alert instead of a system notification, and no record is saved.
                if (appRunningInForeground && currentActivityOfSameGame) {
                    final boolean isGameStart = notification.getNotificationType() == 0;

                    // Messages arrive off the UI thread, so the dialog is posted to the activity's
                    // UI thread.
                    topActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(topActivity)
                                    .setTitle(isGameStart ? R.string.alertTitleGameLive : R.string.alertTitleGameOver)
                                    .setMessage(isGameStart ? R.string.alertMessageGameLive : R.string.alertMessageGameOver)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });

                    return;
                } else {
                    intent = new Intent(context, GameTabActivity.class);
                }

                break;

            // Mission Related
            case 2:
            case 9:
                // Mission updates and reactions both open the mission detail screen.
                intent = new Intent(context, MissionDetailActivity.class);
                break;
            case 3:
                intent = new Intent(context, ProfileActivity.class);
                break;
            case 4:
                intent = new Intent(context, DeletedSubmissionActivity.class);
                break;
            case 5:
                intent = new Intent(context, MessageDetailActivity.class);
                break;
            // Member removed from game
            case 6:
                // When the user is viewing this game or the game list, removal happens in place
                // and no notification is posted.
                if (appRunningInForeground && (currentActivityOfSameGame || currentActivity instanceof MyGamesActivity)) {
                    member.removeFromGame(currentActivity, realm, true, true);
                } else {
                    // Shift the app to MyGamesActivity on load, if basically anything else...
                    member.removeFromGame(currentActivity, realm, false, false);

                    // Otherwise the member is removed and the notification opens the game list as
                    // a fresh task. Its extras name the removed member and the game.
                    intent = new Intent(context, MyGamesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("memberRemoved", true);
                    intent.putExtra("showAlert", true);
                    intent.putExtra("memberId", member.getId());
                    intent.putExtra("gameName", game.getName());
                    // This break leaves the switch to post the notification, while the foreground
                    // branch reaches the return below.
                    break;
                }
                return;
            case 7:
            case 8:
                intent = new Intent(context, NewMissionsDetailActivity.class);
                break;
            default:
                // Unknown types return here, so a builder set to the fallback channel is never
                // posted.
                return;
        }

        // NotificationUtil checks gameId and memberNotificationId to decide whether to rebuild the
        // back stack under the launched activity.
        intent.putExtra("gameId", notification.getGameId());
        intent.putExtra("memberNotificationId", notification.getMemberNotificationId());
        intent.putExtra("notificationSource", 1);

        // The member notification id serves as both the request code and the notification id, so
        // it must parse as an int or this throws. For id "482" both are 482, so
        // clearLocalNotification("482") cancels it and a repeat of 482 replaces it.
        int uniqueNotificationId = Integer.parseInt(notification.getMemberNotificationId());

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code instead of keeping stale ones. FLAG_IMMUTABLE is added from Android M,
        // where that flag exists.
        int intentUpdateFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentUpdateFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(),
                uniqueNotificationId,
                intent,
                intentUpdateFlag);

        builder.setContentIntent(pendingIntent);

        NotificationManager nManager = getNotificationManagerService();

        Notification actualNotification = builder.build();

        // Notify
        nManager.notify(Integer.parseInt(notification.getMemberNotificationId()), actualNotification);

        // Save locally
        realm.beginTransaction();

        // Records the notification through LocalNotification.parse. The start/stop query above and
        // the clear methods find these records by gameId, type, memberId or memberNotificationId
        // where closed is false.
        LocalNotification.parse(notification, realm);

        realm.commitTransaction();

        // Runs only after posting, since a summary is added only once the game has enough active
        // notifications.
        sendGroupingNotificationIfNeeded(notification);
    }

    /**
     * Posts one summary per game once at least four of the game's notifications are active, for
     * example when a fourth arrives while three are showing. The summary uses the game id as tag
     * and TYPE_STACK as id, so a later one for the same game replaces it.
     */
    private void sendGroupingNotificationIfNeeded(RemoteNotification notification) {
        // If the count is high enough, group the game's notifications under a summary notification.
        // Only on Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<StatusBarNotification> notificationsForGame = new ArrayList<>();

            for (StatusBarNotification statusBarNotification : getNotificationManagerService().getActiveNotifications()) {
                // Matches on the group key, which is the game id. It skips the summary itself,
                // whose id is TYPE_STACK, so the summary never counts toward the threshold.
                if (notification.getGameId() != null && notification.getGameId().equals(statusBarNotification.getNotification().getGroup()) && statusBarNotification.getId() != RemoteNotification.TYPE_STACK) {
                    notificationsForGame.add(statusBarNotification);
                }
            }

            // Enough notifications for this game; post a summary notification.
            if (notificationsForGame.size() >= 4) {
                String notificationChannelId = getNotificationChannelId(notification);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), notificationChannelId)
                        .setChannelId(notificationChannelId)
                        .setSmallIcon(R.drawable.ic_footprints)
                        .setColor(ContextCompat.getColor(getContext(), R.color.gc_orange))
                        .setAutoCancel(true)
                        .setGroup(notification.getGameId())
                        .setGroupSummary(true);

                // Tapping the summary opens the game's tab screen, marked as launched from a
                // notification.
                Intent intent = new Intent(getContext(), GameTabActivity.class);
                intent.putExtra("gameId", notification.getGameId());
                intent.putExtra("notificationLaunched", true);

                int uniqueNotificationId = (int) System.currentTimeMillis() / 1000;

                // FLAG_ONE_SHOT lets this PendingIntent launch only once; its request code comes
                // from the clock.
                int intentUpdateFlag = PendingIntent.FLAG_ONE_SHOT;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentUpdateFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
                        getContext(),
                        uniqueNotificationId,
                        intent,
                        intentUpdateFlag);

                builder.setContentIntent(pendingIntent);

                android.app.Notification notificationToPost = builder.build();

                getNotificationManagerService().notify(notification.getGameId(), RemoteNotification.TYPE_STACK, notificationToPost);
            }
        }
    }

    /**
     * Returns a copy cropped to the oval inscribed in the bitmap's bounds, which is a circle only
     * when width equals height. The oval is drawn first, then SRC_IN keeps source pixels only
     * inside it. The input is recycled, so callers must not use it afterwards.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap rounderBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounderBmp);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();
        return rounderBmp;
    }

    /**
     * Cancels the system notification even when no open record exists, then closes the first
     * matching open record in its own Realm instance. A non-numeric id throws before anything
     * changes.
     */
    public void clearLocalNotification(String idString) {
        getNotificationManagerService().cancel(Integer.parseInt(idString));

        Realm realm = Realm.getDefaultInstance();

        LocalNotification result = realm.where(LocalNotification.class)
                .equalTo("memberNotificationId", idString)
                .equalTo("closed", false)
                .findFirst();

        clearLocalNotificationObject(realm, result);
        realm.close();
    }

    /**
     * Cancels only notifications that have an open record for this member, all in one transaction,
     * so clearLocalNotificationObject only sets the flag and does not commit itself.
     */
    public void clearAllLocalNotificationsForMember(String memberId) {
        getNotificationManagerService(); // Initialize mNotificationManager

        Realm realm = Realm.getDefaultInstance();
        RealmResults<LocalNotification> notifications = realm.where(LocalNotification.class)
                .equalTo("memberId", memberId)
                .equalTo("closed", false)
                .findAll();

        if (notifications.size() > 0) {
            realm.beginTransaction();

            for (LocalNotification notification : notifications) {
                clearLocalNotificationObject(realm, notification);
            }

            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * A null object is ignored. Outside a transaction, this commits its own write.
     */
    private void clearLocalNotificationObject(Realm realm, LocalNotification object) {
        if (object != null) {
            // Uses the cached field directly; both callers call getNotificationManagerService
            // before reaching this line.
            mNotificationManager.cancel(Integer.parseInt(object.getMemberNotificationId()));

            // Joins the caller's open transaction when there is one, since Realm rejects beginning
            // a second transaction on an instance already in one.
            if (realm.isInTransaction()) {
                object.closed = true;
            } else {
                realm.beginTransaction();

                object.closed = true;

                realm.commitTransaction();
            }
        }
    }

    /**
     * Judges the app by the first running process whose name contains the package name. If no
     * process matches, the app counts as background.
     */
    private boolean isAppRunningInForeground() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.contains(getContext().getPackageName())) {
                return checkIfAppIsRunningInForegroundByAppImportance(appProcess.importance);
            }
        }

        return false;
    }

    /**
     * Visible importance also counts as foreground, so a partly covered activity still takes the
     * in-app paths.
     */
    private boolean checkIfAppIsRunningInForegroundByAppImportance(int appImportance) {
        return appImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    //endregion

}
