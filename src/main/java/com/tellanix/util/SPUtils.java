/*
 * Opens one private SharedPreferences file under a fixed name, so every caller shares the same
 * store.
 */
package com.tellanix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static final String GAGENT_SP = "__tellanix";

    public static SharedPreferences getGAgentSP(Context context) {
        return context.getSharedPreferences(GAGENT_SP, Context.MODE_PRIVATE);
    }
}
