package com.selvono.goosechase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.LoginListener;
import com.selvono.goosechase.notifications.NotificationController;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cc.soham.toggle.Toggle;
import goosechase.standin.server.StandInServer;

/** Shared by the tests: the stand-in server around each test, waiting for replies, signing in. */
public class AppTestSupport {

    /**
     * Starts the stand-in server from its seed before each test and points the app at it. What
     * outlives an Application in static fields (the notification controller, the upload manager,
     * FileProvider's roots, the toggles a test set) is reset, since each test has a new Application.
     */
    public static class Server extends ExternalResource {
        @Override
        protected void before() throws Throwable {
            NotificationController.instance = null;
            forgetSubmissionManager();
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Toggle.resetFeatureStates();
            StandInServer.start(0);
            StandInServer.pointAppHere();
        }

        @Override
        protected void after() {
            StandInServer.stop();
            Toggle.resetFeatureStates();
        }
    }

    /** Drops the upload manager that outlives an Application, so the next getInstance makes a new one. */
    public static void forgetSubmissionManager() throws ReflectiveOperationException {
        Field manager = SubmissionManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper until the condition holds: replies arrive from background threads. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GooseChaseApplication app() {
        return (GooseChaseApplication) RuntimeEnvironment.getApplication();
    }

    public static AppDataController data() {
        return AppDataController.getInstance(app());
    }

    /** Signs in through the data layer, as LoginActivity does. */
    public static void login(String username, String password) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        data().setLoginListener(new LoginListener() {
            @Override
            public void loginSuccess() {
                result.set("ok");
            }

            @Override
            public void loginFailure(String message) {
                result.set("failed: " + message);
            }
        });
        data().loginWithUserNamePassword(username, password);
        waitFor(() -> result.get() != null);
        data().removeLoginListener();
        assertEquals("ok", result.get());
    }

    /** Signs in and fetches the memberships, as StartActivity and MyGamesActivity find them after a log-in. */
    public static void loginWithMemberships(String username, String password) throws Exception {
        login(username, password);
        awaitSync(0, () -> data().fetchMyTeamMembers(0));
    }

    /** Runs a fetch of the data layer and waits until its data listeners hear of it under the sync type. */
    public static void awaitSync(int syncType, Runnable fetch) throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        DataListener listener = new DataListener() {
            @Override
            public void DataUpdateSuccess(Integer type) {
                done.set(true);
            }

            @Override
            public void DataUpdateFailure(Integer type) {
                done.set(false);
            }
        };
        data().addDataListener(listener, syncType);
        fetch.run();
        waitFor(() -> done.get() != null);
        data().removeDataListener(listener, syncType);
        assertEquals(true, done.get());
    }

    /** The class name of the next activity the given one started, waiting for it. */
    public static String nextStarted(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
