/*
 * Checks under Robolectric that the package's launcher intent leads to StartActivity, and that
 * each of its three entry points starts the expected screen. launch resolves the launcher intent
 * through the package manager, builds the activity with it and drives it through setup. The test
 * then triggers each control and reads the intent the shadow recorded. Each getNextStartedActivity
 * call takes one recorded intent off the queue, so triggers and checks must alternate in this
 * order.
 */
package com.selvono.goosechase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.selvono.goosechase.activities.GameSearchActivity;
import com.selvono.goosechase.activities.LoginActivity;
import com.selvono.goosechase.activities.RegistrationActivity;
import com.selvono.goosechase.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: Android launches the manifest's Application, then the launcher activity, whose links open their screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static StartActivity launch() {
        // The cast throws ClassCastException unless the manifest's Application is
        // GooseChaseApplication.
        GooseChaseApplication app = (GooseChaseApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the views exist and any
        // start-up redirect has already fired.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void launcherOpensStartScreenWhoseButtonsOpenTheirScreens() {
        StartActivity activity = launch();
        // No saved login: the start screen stays.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.playAsGuestButton).performClick();
        assertEquals(GameSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.registerButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TextView login = activity.findViewById(R.id.loginTextView);
        // The cast fails if the text is a plain String, so the link must be set as spans.
        ClickableSpan[] spans = ((Spanned) login.getText()).getSpans(0, login.getText().length(), ClickableSpan.class);
        assertTrue(spans.length > 0);
        // The link is reached through the span's onClick, not through a click on the TextView.
        spans[0].onClick(login);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
