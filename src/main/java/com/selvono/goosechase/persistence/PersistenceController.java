/*
 * Wraps the app's default SharedPreferences behind a lazily created, process-wide singleton that
 * offers typed reads and writes keyed by the string constants declared here. setContext must run
 * before any other call, because every accessor goes through the preferences field it assigns.
 * Writes use apply, so the in-memory value changes at once and the disk write happens in the
 * background. Dates are stored as epoch milliseconds in long entries, and logout wipes every entry
 * except the install date.
 */
package com.selvono.goosechase.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class PersistenceController {

    public static final String SAVE_TO_CAMERA_ROLL_KEY = "SaveToCameraRollKey";
    public static final String CAMERA_GRID_OVERLAY = "CameraGridOverlay";
    public static final String APP_REVIEW_POPUP_SHOULD_DISPLAY = "AppReviewPopupShouldDisplay";
    public static final String APP_REVIEW_POPUP_HAS_BEEN_DISPLAYED = "AppReviewPopupHasBeenDisplayed";
    public static final String APP_INSTALL_DATE = "AppInstallDate";
    public static final String HAS_PROMPTED_FOR_GAME_RECOMMENDATIONS = "GameRecommendationsPrompt";
    public static final String BANNER_PROMPT_MODERATED_GAME_DISMISSED = "BannerPromptModeratedGameDismissed";
    public static final String GUEST_ACCOUNT_EMAIL_SHARING = "GuestAccountEmailSharing";

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static PersistenceController instance;

    public static PersistenceController getInstance() {
        if (null == instance) {
            instance = new PersistenceController();
        }
        return instance;
    }

    private SharedPreferences preferences;

    public void setContext(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isEnabled(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean isEnabled(String key) {
        // Keys that are absent read as false.
        return this.isEnabled(key, false);
    }

    public void setEnabled(String key, boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, enabled);
        editor.apply();
    }

    public String getString(String key) {
        // A missing key yields an empty string rather than null, so callers cannot tell a missing
        // key from a stored empty value.
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public Long getLong(String key) { return preferences.getLong(key, 0); }

    public void setLong(String key, Long newLongValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, newLongValue);
        editor.apply();
    }

    public Date getDate(String key) {
        // A stored 0 is treated as no date, so the epoch instant itself reads back as null; a
        // missing key also gets getLong's default of 0 and therefore returns null.
        long retrievedValue = preferences.getLong(key, 0);
        return (retrievedValue == 0) ? null : new Date(retrievedValue);
    }

    public void setDate(String key, Date newDateValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, newDateValue.getTime());
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public void logout() {
        // The install date is read before the clear so it can be written back afterwards; reading
        // it after the clear would always give null.
        Date rememberApplicationInstallDate = this.getDate(APP_INSTALL_DATE);
        this.preferences.edit().clear().apply();
        // Keep the app installation date across logout.
        this.setDate(APP_INSTALL_DATE,rememberApplicationInstallDate);
    }

}
