/*
 * Thin wrappers that write debug and error lines to android.util.Log.
 */
package com.tellanix.util;

import android.util.Log;

public class GLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
