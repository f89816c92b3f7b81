package com.selvono.goosechase.notifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.GooseChaseActivity;

//
// Used with notification launched activities, for the case where the notification
// belongs to a game other than the current one. Here, we put the GameTabActivity
// of that game in the back stack and relaunch the activity on top of it.

public class NotificationUtil {
    /**
     * Needs both gameId and memberNotificationId in the bundle. It returns true after starting a
     * new task stack, in which case the caller should stop launching. It returns false when the
     * game is already current.
     */
    public static boolean rejigStackIfMemberNotificationLaunch(GooseChaseActivity launchedActivity, Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("gameId") != null && savedInstanceState.getString("memberNotificationId") != null) {
            // This is a notification launched mode.
            String gameId = savedInstanceState.getString("gameId");
            String memberNotificationId = savedInstanceState.getString("memberNotificationId");

            GooseChaseApplication application = GooseChaseApplication.getInstance();

            if (gameId == null || !gameId.equals(application.getCurrentGameId())) {
                // We got a game Id, let's go to that game.
                application.setCurrentGameId(gameId);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(launchedActivity);
                Intent originalIntent = new Intent(launchedActivity, GameTabActivity.class);
                // Clearing the task means back from the relaunched activity returns to that game's
                // tabs.
                originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                stackBuilder.addNextIntent(originalIntent);

                Intent nextIntent = new Intent(launchedActivity, launchedActivity.getClass());
                nextIntent.putExtra("memberNotificationId", memberNotificationId);
                stackBuilder.addNextIntent(nextIntent);
                stackBuilder.startActivities();

                return true; // aka, do not continue launching this activity
            }
        }

        return false;
    }
}
