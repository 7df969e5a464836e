/*
 * Stand-in for the support library's AlarmManagerCompat (not served by Maven Central): hands on
 * to the framework's AlarmManager.
 */
package android.support.v4.app;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class AlarmManagerCompat {

    public static void setAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis,
            PendingIntent operation) {
        // No fallback here, unlike AlarmManagerCompat, which calls set() below API 23.
        alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
