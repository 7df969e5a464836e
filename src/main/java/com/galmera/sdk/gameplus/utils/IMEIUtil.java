/*
 * Returns the device's Settings.Secure ANDROID_ID value as text, read through the context's
 * content resolver.
 */
package com.galmera.sdk.gameplus.utils;

import android.content.Context;
import android.provider.Settings;

public class IMEIUtil {

    public static String getDeviceIdAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
