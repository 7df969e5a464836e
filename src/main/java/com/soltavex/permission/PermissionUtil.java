/*
 * Decides how to handle a runtime permission and reports the result through one of four listener
 * callbacks. CheckPermission reports granted on devices below Android 6.0 or when the permission
 * is already held. Otherwise it picks between a prior denial that warrants a rationale, a first
 * request, and a disabled permission, using a per-permission first-time flag kept by
 * PreferencesUtil. AskForPermission then shows the system request dialog.
 */
package com.soltavex.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {
    public static void AskForPermission(Activity activity, String permission) {
        // The activity's onRequestPermissionsResult receives request code 1000, so any handler
        // there must check for that value.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1000);
    }

    public static void CheckPermission(Activity activity, String permission, PermissionAskListener callback) {
        if (shouldAskPermission(activity, permission)) {
            // This is true only after an earlier denial where the user did not choose to stop
            // being asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                callback.onPermissionPreviouslyDenied();
            } else {
                if (PreferencesUtil.isFirstTimeAskingPermission(activity, permission)) {
                    // The flag is cleared before the callback, so a later call that gets no
                    // rationale is reported as disabled instead of needing permission.
                    PreferencesUtil.firstTimeAskingPermission(activity, permission, false);
                    callback.onNeedPermission();
                } else {
                    callback.onPermissionDisabled();
                }
            }
        } else {
            callback.onPermissionGranted();
        }
    }

    public static boolean shouldAskPermission() {
        // Runtime permissions start at API 23; older versions grant them at install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            return (permissionResult != PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    public interface PermissionAskListener {
        /*
         * Callback to ask permission
         * */
        void onNeedPermission();

        /*
         * Callback on permission denied
         * */
        void onPermissionPreviouslyDenied();

        /*
         * Callback on permission "Never show again" checked and denied
         * */
        void onPermissionDisabled();

        /*
         * Callback on permission granted
         * */
        void onPermissionGranted();

    }
}
