/*
 * Stores one boolean per permission name in a private SharedPreferences file.
 */
package com.soltavex.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per permission, whether it has been asked for yet.
 */
public class PreferencesUtil {
    private static final String PREFS_NAME = "soltavex_permissions";

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        getPreferences(context).edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // A permission never recorded reads as true, so the first ask is the default state.
        return getPreferences(context).getBoolean(permission, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
