package com.galmera.sdk.gameplus.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtil {

    /**
     * The app's versionCode as text, "" when the package cannot be read.
     */
    public static String getApkVersionCode(Context context) {
        try {
            // Flags 0: only the basic package info is needed to read versionCode.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
