/*
 * Shows the settings screen: the activity sets up a toolbar and version label, then puts a
 * PrefsFragment into the preferences frame, but only while the application has a current user. The
 * fragment inflates the preference XML, finds each entry by its key constant and attaches a click
 * listener that opens another activity, a web page, an email chooser or a confirm dialog. Which
 * entries stay visible depends on whether that user is a guest account. Analytics sessions open in
 * onStart and close in onStop.
 */
package com.selvono.goosechase.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.util.Util;

public class PreferencesActivity extends GooseChaseActivity {

    /**
     * These keys must match the keys in R.xml.preferences; findPreference returns null for a key
     * it cannot find, and each result is used below without a null check.
     */
    private static final String
    PREFERENCE_CREATE_EXPERIENCE = "preferenceCreateExperience",
    PREFERENCE_NOTIFICATIONS = "preferenceNotifications",
    PREFERENCE_ACCOUNT = "preferenceAccount",
    PREFERENCE_GET_HELP = "preferenceGetHelp",
    PREFERENCE_GIVE_FEEDBACK = "preferenceGiveFeedback",
    PREFERENCE_RATE_APP = "preferenceRateApp",
    PREFERENCE_CREATE_ACCOUNT = "preferenceCreateAccount",
    PREFERENCE_RESET = "preferenceResetApp",
    PREFERENCE_LOGOUT = "preferenceLogout",
    PREFERENCE_TOS = "preferenceTermsOfService",
    PREFERENCE_PRIVACY = "preferencePrivacyPolicy",
    REDIRECT_APP_SETTINGS = "App Settings",
    URI_GOOSECHASE_EMAIL = "mailto:support@app.example",
    PREFERENCE_SUBMISSIONS = "preferenceSubmissions",
     URL_PATH_TOS = "/terms-of-service/",
            URL_PATH_PRIVACY = "/privacy/";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Finishing here, before the fragment is committed, matters because PrefsFragment calls
        // methods on the current user with no null check.
        if (((GooseChaseApplication) getApplication()).getCurrentUser() == null) {
            finish();
            return;
        }

        PrefsFragment prefsFragment = new PrefsFragment();
        // replace, not add, so a fragment the fragment manager restores after recreation is
        // swapped for a new one rather than stacked under it.
        getSupportFragmentManager().beginTransaction().replace(R.id.preferencesFrame, prefsFragment).commit();

        ((TextView) findViewById(R.id.appVersion)).setText(getString(R.string.version, "5.0.2"));
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Paired with endSession in onStop, so each visible period of the screen is one analytics
        // session.
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop () {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow only closes this screen and returns to whatever activity lies
            // below it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Static, so the system can recreate it without an outer activity instance; it reads the user
     * from the application singleton instead.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat{

        @Override
        public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {

            // Relies on the activity having finished when there was no current user.
            final User user = GooseChaseApplication.getInstance().getCurrentUser();
            boolean isGuest = user.isGuestAccount();
            // The XML must be inflated before any findPreference call, or every lookup returns
            // null.
            addPreferencesFromResource(R.xml.preferences);
            Preference pAccount = findPreference(PREFERENCE_ACCOUNT);
            Preference pNotifications = findPreference(PREFERENCE_NOTIFICATIONS);
            Preference pSubmissions = findPreference(PREFERENCE_SUBMISSIONS);
            Preference pCreateExperience = findPreference(PREFERENCE_CREATE_EXPERIENCE);
            Preference pHelp = findPreference(PREFERENCE_GET_HELP);
            Preference pFeedback = findPreference(PREFERENCE_GIVE_FEEDBACK);
            Preference pTerms = findPreference(PREFERENCE_TOS);
            Preference pPrivacy = findPreference(PREFERENCE_PRIVACY);
            Preference pRateApp = findPreference(PREFERENCE_RATE_APP);
            Preference pCreateAccount = findPreference(PREFERENCE_CREATE_ACCOUNT);
            Preference pReset = findPreference(PREFERENCE_RESET);
            Preference pLogout = findPreference(PREFERENCE_LOGOUT);

            // Every listener in this method returns true to mark the click as handled.
            pAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            pNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            pSubmissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    Intent intent = new Intent(getActivity(), SubmissionSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            pCreateExperience.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    String url = "https://support.app.example/en/articles/4437552-how-do-i-create-a-game";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            });
            // The body is built once, when the preferences are created, so the details are fixed
            // at that moment. For a guest the username line is left out and the text starts with
            // the separator, then the User ID line.
            String emailBody = "<html><br/><br/><br/><br/>---<br/>";
            emailBody += (isGuest) ? "" : "Username: " + user.getUsername() + "<br/>";
            emailBody += "User ID: " + user.getId() + "<br/>";
            emailBody += "App Version: 5.0.2<br />";
            emailBody += "Android Version: " + Build.VERSION.RELEASE + "<br />";
            emailBody += "Device Model: " + Build.MANUFACTURER + " " + Build.MODEL;
            emailBody += "<br/></html>";

            // Html.fromHtml turns the br tags into line breaks; the one Spanned result is shared
            // by the help and feedback listeners.
            final Spanned emailBodyValues = Html.fromHtml(emailBody);

            pHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {

                    // ACTION_SENDTO with a mailto URI only matches email apps, and the chooser
                    // lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(URI_GOOSECHASE_EMAIL));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.supportEmailSubject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyValues);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.chooseEmailApp)));
                    return true;
                }
            });
            pFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    // Same recipient and body as the help entry; only the subject string differs.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(URI_GOOSECHASE_EMAIL));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackEmailSubject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyValues);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.chooseEmailApp)));
                    return true;
                }
            });
            pTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    String url = "https://www.app.example" + URL_PATH_TOS;
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                    return true;
                }
            });
            pPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    String url = "https://www.app.example" + URL_PATH_PRIVACY;
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                    return true;
                }
            });
            pRateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    FragmentActivity activity = requireActivity();
                    Util.redirectToAppStoreForReview(activity, REDIRECT_APP_SETTINGS, null);
                    return true;
                }
            });
            pCreateAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            pReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    // Runs only when the dialog's reset button is pressed; cancel just closes the
                    // dialog.
                    DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            // requireActivity throws IllegalStateException if the fragment is
                            // detached when the button is pressed.
                            Application application = requireActivity().getApplication();
                            // Reset and logout confirm into the same AppDataController.logout
                            // call.
                            AppDataController.getInstance(application).logout(getActivity());
                        }
                    };

                    Util.showCancelDialog(getActivity(), getString(R.string.alertTitleResetApp), getString(R.string.alertMessageResetApp),
                            getString(R.string.alertButtonReset), getString(android.R.string.cancel), resetListener);
                    return true;
                }
            });
            pLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            Application application = requireActivity().getApplication();
                            AppDataController.getInstance(application).logout(getActivity());
                        }
                    };

                    Util.showCancelDialog(getActivity(), getString(R.string.alertTitleLogout), getString(R.string.alertMessageLogout),
                            getString(R.string.alertButtonLogout), getString(android.R.string.cancel), logoutListener);
                    return true;
                }
            });
            // Guests see create account and reset; signed-up users see account and logout instead.
            // The two pairs never show together.
            if (isGuest) {
                pAccount.setVisible(false);
                pLogout.setVisible(false);

            } else {
                pCreateAccount.setVisible(false);
                pReset.setVisible(false);
            }
        }

    }
}
