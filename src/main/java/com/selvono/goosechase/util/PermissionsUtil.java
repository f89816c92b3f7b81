/*
 * Checks runtime permission state for an activity: granted, or denied in a case where the platform
 * would still show a rationale, meaning refused before without the "don't ask again" choice.
 */
package com.selvono.goosechase.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtil {
    public static boolean hasBeenRejected(Activity activity, String key) {
        return ActivityCompat.checkSelfPermission(activity, key) == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(activity, key);
    }

    public static boolean hasBeenGranted(Activity activity, String key) {
        return ContextCompat.checkSelfPermission(activity, key) == PackageManager.PERMISSION_GRANTED;
    }
}
