/*
 * Stand-in for Swrve's push service (a push service, not rebuilt): builds a plain notification
 * for a push message and posts it.
 */
package com.swrve.unity.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Posts a notification for each intent whose extras hold a text string, using the hash of the push
 * id, or of "0", as its id.
 */
public class SwrveGcmIntentService extends IntentService {

    public static final String PUSH_ID_KEY = "_p";
    public static final String TEXT_KEY = "text";

    public SwrveGcmIntentService() {
        super("SwrveGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.getString(TEXT_KEY) == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(extras.getString(PUSH_ID_KEY, "0").hashCode(),
                createNotificationBuilder(extras.getString(TEXT_KEY), extras).build());
    }

    public NotificationCompat.Builder createNotificationBuilder(String msg, Bundle extras) {
        Context context = getApplicationContext();
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setAutoCancel(true);
    }
}
