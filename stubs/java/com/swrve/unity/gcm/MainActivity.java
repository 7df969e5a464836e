/*
 * Stand-in for Swrve's Unity push helper (a push service, not rebuilt): notes when a push
 * payload opened the app.
 */
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity {

    public static void processIntent(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(SwrveGcmIntentService.PUSH_ID_KEY)) {
            Log.i("SwrvePush", "opened from push " + extras.get(SwrveGcmIntentService.PUSH_ID_KEY));
        }
    }
}
