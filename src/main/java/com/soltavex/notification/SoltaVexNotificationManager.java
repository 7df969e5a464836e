/*
 * Schedules local notifications with AlarmManager and receives both those alarms and
 * notification-dismissal broadcasts, keeping the shown set in a static list. ScheduleNotification
 * derives each id from a counter persisted in SharedPreferences, and
 * CancelAllScheduledNotifications cancels the same range of ids. onReceive trims the list to what
 * the system still shows, applies the add or delete, and then reposts everything. A single
 * notification stands alone, while two or more are grouped under a summary with id 1. On Android O
 * and later, CreateNotificationChannel has to run before posts on CHANNEL_ID can appear.
 * Scheduling, cancelling and channel creation read UnityPlayer.currentActivity, but onReceive does
 * not.
 */
package com.soltavex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class SoltaVexNotificationManager extends BroadcastReceiver {
    /**
     * Used both by every notification builder and by the channel that CreateNotificationChannel
     * registers.
     */
    public static final String CHANNEL_ID = "com.nornetia.tinker.DefaultChannel";
    /**
     * Channel id that CreateNotificationChannel deletes when it finds it.
     */
    public static final String OLD_CHANNEL_ID = "com.soltavex.DefaultChannel";
    public static final String SUMMARY_NAME = "com.nornetia.tinker.TinkerIslandGroup";
    /**
     * Scheduled ids start at 2, so the summary never replaces a real notification.
     */
    public static final int GROUP_NOTIFICATION_ID = 1;

    /**
     * Marks delete-intent broadcasts. Alarm intents carry no action, so they take the add branch
     * of onReceive.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    /**
     * In-memory copy of the persisted count. It is used only as the default when the preferences
     * lack the key, and it is reloaded before each use.
     */
    private static int scheduledNotificationCount = 0;
    /** The count is kept here too, so that a restarted app goes on from it and still cancels earlier alarms. */
    private static final String COUNT_PREFERENCES = "SoltaVexNotificationManager";
    private static final String COUNT_KEY = "scheduledNotificationCount";

    private Uri uri = null;
    /**
     * Static because a new receiver object handles each broadcast. The list therefore lasts only
     * as long as the process.
     */
    private static ArrayList<NotificationData> m_activeNotifications = new ArrayList<NotificationData>(0);
    /**
     * Per-instance cache. Most methods refresh it through GetNotificationManager before use, while
     * onReceive builds it from the receiver context.
     */
    private NotificationManagerCompat m_notificationManager;

    /**
     * List size taken at the start of onReceive and taken again after the add or delete.
     */
    private int m_size = 0;

    /**
     * A request code of 1000 plus the id keeps each notification's delete PendingIntent separate,
     * so id 3 gets 1003. FLAG_UPDATE_CURRENT refreshes the extra when the notification is
     * reposted.
     */
    private PendingIntent GetDeleteIntent(Context context, int notificationID) {
        Intent intent = new Intent(context, SoltaVexNotificationManager.class);
        intent.setAction(NOTIFICATION_DELETED_ACTION);
        intent.putExtra("delete", notificationID);

        return PendingIntent.getBroadcast(context, 1000 + notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null when the package has no launcher entry. The callers then throw inside their try
     * block and only log the error.
     */
    private Intent GetMainNotification(Context context) {
        String packageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        return manager.getLaunchIntentForPackage(packageName);
    }

    /**
     * Cancels only the group summary and leaves the child notifications in place.
     */
    private void RemoveSummaryNotification(Context context) {
        try {
            m_notificationManager = this.GetNotificationManager();
            m_notificationManager.cancel(GROUP_NOTIFICATION_ID);
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Posts or replaces the notification under its own id. Grouped posts get SUMMARY_NAME as their
     * group key, and standalone posts get a null key.
     */
    private void UpdateLocalNotification(Context context, NotificationData notificationData, boolean isPartOfGroup, boolean isLatestAlert) {
        try {
            m_notificationManager = this.GetNotificationManager();
            // The sound uri points at the app's raw "ping" resource and is built once per receiver
            // instance.
            if (uri == null) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ping");
            }

            Intent mainNotification = this.GetMainNotification(context);
            mainNotification.setAction("android.intent.action.MAIN");
            mainNotification.addCategory("android.intent.category.LAUNCHER");
            mainNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 and flags 0, so every notification shares one PendingIntent that
            // opens the launcher activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainNotification, 0);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID);

            String groupKey = isPartOfGroup ? SUMMARY_NAME : null;

            notification.setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(notificationData.title)
                    .setContentText(notificationData.message)
                    .setSmallIcon(R.drawable.ic_driftwood_icon)
                    .setColor(Color.argb(255, 18, 180, 178))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setGroup(groupKey)
                    .setDeleteIntent(this.GetDeleteIntent(context, notificationData.id))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // Only a newly added notification outside a group alerts on its own
            if (isLatestAlert && !isPartOfGroup) {
                notification.setLights(Color.argb(255, 18, 180, 178), 1000, 1000)
                        .setVibrate(new long[]{200L, 200L})
                        .setSound(uri);
                // GROUP_ALERT_ALL lets this standalone notification play its own lights, vibration
                // and sound.
                notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
            }
            else {
                // Reposted standalone notifications and all grouped children get no lights,
                // vibration or sound on the builder. GROUP_ALERT_SUMMARY leaves any group alert to
                // the summary.
                notification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            }

            Notification updatedNotification = notification.build();
            updatedNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
            m_notificationManager.notify(notificationData.id, updatedNotification);
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Posts the group summary under GROUP_NOTIFICATION_ID. hasAlert is true only when this
     * broadcast added a notification.
     */
    private void UpdateSummaryNotification(Context context, boolean hasAlert) {
        try {
            m_notificationManager = this.GetNotificationManager();

            Intent mainNotification = this.GetMainNotification(context);
            mainNotification.setAction("android.intent.action.MAIN");
            mainNotification.addCategory("android.intent.category.LAUNCHER");
            mainNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainNotification, 0);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID);

            notification.setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_driftwood_icon)
                    .setColor(Color.argb(255, 18, 180, 178))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(SUMMARY_NAME)
                    .setGroupSummary(true);

            if (hasAlert) {
                notification.setLights(Color.argb(255, 18, 180, 178), 1000, 1000)
                        .setVibrate(new long[]{200L, 200L})
                        .setSound(uri);
            }

            Notification updatedNotification = notification.build();
            updatedNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // FLAG_ONLY_ALERT_ONCE stops the summary from sounding again when it replaces a
            // summary that is still shown.
            updatedNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            m_notificationManager.notify(GROUP_NOTIFICATION_ID, updatedNotification);
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Reads the persisted count, cancels every alarm request code from count+1 down to 1, and then
     * resets the count in memory and in storage.
     */
    public void CancelAllScheduledNotifications() {
        Log.i(this.getClass().getName(), "CancelAllScheduledNotifications");

        try {
            Activity context = UnityPlayer.currentActivity;
            AlarmManager amAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            SharedPreferences preferences = context.getSharedPreferences(COUNT_PREFERENCES, Context.MODE_PRIVATE);
            // The persisted value wins. The in-memory count is only the fallback when the key is
            // missing.
            scheduledNotificationCount = preferences.getInt(COUNT_KEY, scheduledNotificationCount);

            // With two alarms scheduled, the count is 2 and the ids were 2 and 3, so this loop
            // cancels codes 3, 2 and 1. The intents carry no extras, but PendingIntent matching
            // ignores extras, so they still match.
            for (int i = scheduledNotificationCount; i >= 0; i--) {
                amAlarmManager.cancel(
                        PendingIntent.getBroadcast(context, 1 + i, new Intent(context, SoltaVexNotificationManager.class), PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // The count is reset only when every cancel succeeded. An exception leaves it
            // unchanged.
            scheduledNotificationCount = 0;
            preferences.edit().putInt(COUNT_KEY, 0).apply();
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Removes every shown notification from this app and empties the static list, so the two stay
     * in step.
     */
    public void ClearAllNotifications() {
        try {
            m_notificationManager = this.GetNotificationManager();
            m_notificationManager.cancelAll();
            m_activeNotifications.clear();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Does nothing below Android O apart from caching the sound uri. On O and later it removes the
     * old channel and registers CHANNEL_ID with lights, vibration and the ping sound.
     */
    public void CreateNotificationChannel() {
        try {
            m_notificationManager = this.GetNotificationManager();
            if (uri == null) {
                uri = Uri.parse("android.resource://" + UnityPlayer.currentActivity.getApplicationContext().getPackageName() + "/raw/ping");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = UnityPlayer.currentActivity.getApplicationContext().getSystemService(NotificationManager.class);
                NotificationChannel oldChannel = notificationManager.getNotificationChannel(OLD_CHANNEL_ID);
                if (oldChannel != null) {
                    notificationManager.deleteNotificationChannel(OLD_CHANNEL_ID);
                }

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "普遍", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("普遍");
                channel.setLightColor(Color.argb(255, 18, 180, 178));
                channel.setVibrationPattern(new long[]{200L, 200L});

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();

                channel.setSound(uri, attributes);

                // Creating a channel whose id already exists keeps its existing sound and
                // vibration settings.
                notificationManager.createNotificationChannel(channel);
            }
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * When the cached manager is null and an activity is current, returns a new compat manager
     * built from the application context. Otherwise it returns the field, which can still be null.
     * It never assigns the field itself; callers store the result.
     */
    NotificationManagerCompat GetNotificationManager() {
        try {
            if (this.m_notificationManager==null) {
                Activity context = UnityPlayer.currentActivity;
                if (context != null) {
                    Context appContext = context.getApplicationContext();
                    return NotificationManagerCompat.from(appContext);
                }
            }
            return this.m_notificationManager;
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
            return null;
        }
    }

    /**
     * Each call registers one alarm whose broadcast returns to onReceive carrying an id, a title
     * and a message.
     */
    public void ScheduleNotification(String title, String message, long triggerTime, boolean allowWhileIdle) {
        int notificationId = scheduledNotificationCount;
        try {
            SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(COUNT_PREFERENCES, Context.MODE_PRIVATE);
            // The persisted count is the base, so the ids keep rising across process restarts.
            notificationId = scheduledNotificationCount = preferences.getInt(COUNT_KEY, scheduledNotificationCount);
            // The offset of 2 keeps ids clear of GROUP_NOTIFICATION_ID 1. With a stored count of 0
            // the id is 2, and the next call gives 3.
            notificationId += 2;
            AlarmManager amAlarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(UnityPlayer.currentActivity, SoltaVexNotificationManager.class);
            intent.putExtra("id", notificationId);
            intent.putExtra("title", title);
            intent.putExtra("message", message);

            // RTC_WAKEUP wakes the device when the alarm fires; RTC waits until the device is
            // awake. Both use wall-clock milliseconds.
            int alarmType = allowWhileIdle ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
            AlarmManagerCompat.setAndAllowWhileIdle(amAlarmManager, alarmType, triggerTime,
                    PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // The count rises only after the alarm is set, so a failed schedule does not use up an
            // id.
            scheduledNotificationCount++;
            preferences.edit().putInt(COUNT_KEY, scheduledNotificationCount).apply();
        }
        catch(Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Size before pruning, which the delete branch uses to skip an empty list.
            m_size = m_activeNotifications.size();
            NotificationData addedNotification = null;
            // The receiver's own context: an alarm may fire when no activity is current.
            m_notificationManager = NotificationManagerCompat.from(context.getApplicationContext());

            // A tap cancels a notification without sending its delete intent: keep only those still shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<Integer> shownIds = new ArrayList<Integer>();
                for (StatusBarNotification shown : ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                    shownIds.add(shown.getId());
                }
                for (int i = m_activeNotifications.size() - 1; i >= 0; i--) {
                    if (!shownIds.contains(m_activeNotifications.get(i).id)) {
                        m_activeNotifications.remove(i);
                    }
                }
            }

            String action = intent.getAction();
            if (NOTIFICATION_DELETED_ACTION.equals(action)) {
                // A missing extra reads as 0, which the guard below ignores because real ids start
                // at 2.
                int notificationId = intent.getIntExtra("delete", 0);
                Log.i(this.getClass().getName(), "delete notification with id " + notificationId);
                if (m_size>0 && notificationId>0) {
                    int deletedIndex = m_activeNotifications.size()-1;
                    while (deletedIndex >= 0) {
                        NotificationData notification = m_activeNotifications.get(deletedIndex);
                        if (notification!=null && notification.id == notificationId) {
                            // Every entry with the id is removed, not just the first, since the
                            // loop keeps walking down after a match.
                            m_activeNotifications.remove(deletedIndex);
                        }
                        deletedIndex--;
                    }
                }
            }
            else {
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                // Any broadcast without the delete action is treated as an alarm. A missing id
                // becomes 0.
                int notificationId = intent.getIntExtra("id", 0);
                addedNotification = new NotificationData();
                addedNotification.message = message;
                addedNotification.title = title;
                addedNotification.id = notificationId;

                m_activeNotifications.add(addedNotification);
                Log.i(this.getClass().getName(), "add notification with id " + addedNotification.id);
            }

            m_size = m_activeNotifications.size();
            boolean action_add = addedNotification != null;
            if (m_size == 0) {
                // An empty list cancels every notification, the summary included.
                this.ClearAllNotifications();
            }
            else if (m_size==1) {
                // One entry is reposted outside any group. It alerts only if it is the
                // notification this broadcast added.
                NotificationData notification = m_activeNotifications.get(0);
                this.UpdateLocalNotification(context, notification, false, // partOfGroup
                        action_add && notification.id==addedNotification.id);
                if (!action_add) {
                    // After a delete leaves one entry, the summary is removed. For example,
                    // deleting 3 from [2, 3] reposts 2 alone.
                    this.RemoveSummaryNotification(context);
                }
            }
            else if (m_size>1) {
                // Two or more entries are all reposted into the group, so an earlier standalone
                // notification joins it. For example, adding 4 to [2, 3] reposts 2, 3 and 4, and
                // only the summary alerts.
                for (int i=0; i<m_activeNotifications.size(); i++) {
                    NotificationData notification = m_activeNotifications.get(i);
                    this.UpdateLocalNotification(context, notification, true, // partOfGroup
                            action_add && addedNotification.id==notification.id);
                }
                this.UpdateSummaryNotification(context, action_add);
            }
        }
        catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Holds one shown notification. Instances are created only in onReceive and matched by id.
     */
    class NotificationData {
        public String title;
        public String message;
        public int id;
    }
}
