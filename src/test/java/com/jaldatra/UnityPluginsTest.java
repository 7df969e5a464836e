/*
 * Drives the Unity plug-in classes through UnityHost lines. "call <class> <method> <args>" invokes
 * a plug-in method, "time N" is followed by checks on notifications due by then, and "start"
 * launches an activity. Results are read back from the notification manager through shown(), the
 * scheduled alarm count through alarms(), log messages by tag through logs(), and
 * UnityPlayer.sentMessages. The tests cover local and SoltaVex notifications, permission checks,
 * the cloud connection, the memory-warning activity and push notification building.
 */
package com.jaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.nornetia.tinker.R;
import com.soltavex.notification.SoltaVexNotificationManager;
import com.soltavex.permission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import standin.UnityHost;

/** The plug-in classes as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    private final UnityHost host = new UnityHost();
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        host.start();
        UnityPlayer.sentMessages.clear();
    }

    /** id -> "title | text" of what shows. */
    private TreeMap<Integer, String> shown() {
        // A TreeMap orders entries by id, so firstKey and firstEntry give the lowest id. A missing
        // title or text shows as "null".
        TreeMap<Integer, String> shown = new TreeMap<>();
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            shown.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Returns only the message text. Levels are dropped.
     */
    private List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void localNotificationsGroupWhileAwayGoToUnityWhileActiveAndCancel() throws Exception {
        String manager = "call com.jaldatra.LocalNotificationManager ";
        host.line(manager + "instance");
        // Resuming and then pausing leaves the manager in the away state, where fired
        // notifications are posted to the system.
        host.line(manager + "onResume");
        host.line("time 2");
        host.line(manager + "onPause");
        host.line(manager + "scheduleNotification 5 Title Summary First ic_driftwood_icon 60");
        host.line("time 61");
        // Scheduled as 5, yet expected under id 12345678.
        assertEquals("Title | First", shown().get(12345678));
        // A second notification arriving while the first still shows turns that same id into a
        // group summary: the title with "Summary" as its text and two lines.
        host.line(manager + "scheduleNotification 6 Title Summary Second ic_driftwood_icon 10");
        host.line("time 11");
        Notification grouped = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Title | Summary", shown().get(12345678));
        assertEquals(2, grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertTrue(grouped.isGroupSummary());

        host.line(manager + "scheduleNotification 7 Title Summary Third ic_driftwood_icon 10");
        int scheduled = alarms();
        // Cancelling 7 drops exactly one alarm. Cancelling 12345678 removes the shown summary.
        host.line(manager + "cancelNotification 7");
        host.line(manager + "cancelNotification 12345678");
        assertEquals(scheduled - 1, alarms());
        assertTrue(shown().isEmpty());

        // After onStart a fired notification is not posted, which is why shown() stays empty after
        // time 6.
        host.line(manager + "onStart");
        host.line(manager + "scheduleNotification 8 Title Summary Fourth ic_driftwood_icon 5");
        host.line("time 6");
        assertTrue(shown().isEmpty());
        UnityPlayer.currentActivity.getIntent().putExtra("data", "payload");
        host.line(manager + "checkNotifications");
        // The list holds a message with an empty payload followed by one carrying the intent's
        // data extra.
        assertEquals(List.of("LocalNotificationManager notificationReceived ",
                "LocalNotificationManager notificationReceived payload"), UnityPlayer.sentMessages);
        host.line(manager + "onPause");
    }

    @Test
    public void soltaVexShowsOneAloneGroupsTwoUpdatesOnDismissAndCancels() throws Exception {
        String manager = "call com.soltavex.notification.SoltaVexNotificationManager ";
        // The old channel is created first so the call can be shown to delete it and to create
        // CHANNEL_ID.
        nm.createNotificationChannel(new NotificationChannel(SoltaVexNotificationManager.OLD_CHANNEL_ID, "old",
                NotificationManager.IMPORTANCE_LOW));
        host.line(manager + "CreateNotificationChannel");
        assertNull(nm.getNotificationChannel(SoltaVexNotificationManager.OLD_CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(SoltaVexNotificationManager.CHANNEL_ID));

        // A time of 0 makes the notification due at the next time step.
        host.line(manager + "ScheduleNotification Chest Ready 0 true");
        host.line("time 0");
        assertEquals(1, shown().size());
        int first = shown().firstKey();
        assertEquals("Chest | Ready", shown().get(first));
        assertEquals(R.drawable.ic_driftwood_icon, nm.getActiveNotifications()[0].getNotification().getSmallIcon().getResId());

        host.line(manager + "ScheduleNotification Boat Built 0 false");
        host.line("time 0");
        // Two notifications plus a group summary under GROUP_NOTIFICATION_ID.
        assertEquals(3, shown().size());
        assertTrue(shown().containsKey(SoltaVexNotificationManager.GROUP_NOTIFICATION_ID));

        // This mimics a swipe. The system removes the notification, and the delete broadcast tells
        // the manager. Once settled, a single notification remains with no summary.
        nm.cancel(first);
        Intent dismissed = new Intent(app, SoltaVexNotificationManager.class).setAction("NOTIFICATION_DELETED")
                .putExtra("delete", first);
        app.sendBroadcast(dismissed);
        host.settle();
        assertEquals(1, shown().size());
        assertEquals("Boat | Built", shown().firstEntry().getValue());

        // Times here are epoch milliseconds one hour ahead, so each call leaves a pending alarm.
        host.line(manager + "ScheduleNotification Later One " + (System.currentTimeMillis() + 3_600_000L) + " true");
        host.line(manager + "ScheduleNotification Later Two " + (System.currentTimeMillis() + 3_600_000L) + " true");
        assertEquals(2, alarms());
        host.line(manager + "CancelAllScheduledNotifications");
        assertEquals(0, alarms());
        host.line(manager + "ClearAllNotifications");
        assertTrue(shown().isEmpty());
    }

    @Test
    public void soltaVexShowsWithNoActivityForgetsTappedAndClearedOnesAndCancelsAfterARestart() throws Exception {
        String manager = "call com.soltavex.notification.SoltaVexNotificationManager ";
        // The notification fires while UnityPlayer has no current activity, and it still shows.
        host.line(manager + "ScheduleNotification Chest Ready 0 true");
        Activity current = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        host.line("time 0");
        UnityPlayer.currentActivity = current;
        assertEquals(List.of("Chest | Ready"), new ArrayList<>(shown().values()));

        nm.cancel(shown().firstKey()); // a tap: auto-cancel sends no delete intent
        // A tapped notification sends no delete intent, yet this one shows alone rather than
        // grouped with the tapped one.
        host.line(manager + "ScheduleNotification Boat Built 0 true");
        host.line("time 0");
        assertEquals(List.of("Boat | Built"), new ArrayList<>(shown().values()));
        host.line(manager + "ClearAllNotifications");
        // After ClearAllNotifications, a new one also shows alone.
        host.line(manager + "ScheduleNotification Key Found 0 true");
        host.line("time 0");
        assertEquals(List.of("Key | Found"), new ArrayList<>(shown().values()));

        host.line(manager + "ScheduleNotification Later One " + (System.currentTimeMillis() + 3_600_000L) + " true");
        Field count = SoltaVexNotificationManager.class.getDeclaredField("scheduledNotificationCount");
        count.setAccessible(true);
        // The static counter is reset as a fresh process would have it.
        // CancelAllScheduledNotifications still leaves no alarm, so cancelling does not depend on
        // that count.
        count.setInt(null, 0); // the app's process starts again
        host.line(manager + "CancelAllScheduledNotifications");
        assertEquals(0, alarms());
    }

    @Test
    public void permissionsAreGrantedNeededPreviouslyDeniedOrDisabledAndAskedWithCode1000() throws Exception {
        Activity front = host.front();
        List<String> answers = new ArrayList<>();
        PermissionUtil.PermissionAskListener listener = new PermissionUtil.PermissionAskListener() {
            public void onNeedPermission() {
                answers.add("need");
            }

            public void onPermissionPreviouslyDenied() {
                answers.add("denied");
            }

            public void onPermissionDisabled() {
                answers.add("disabled");
            }

            public void onPermissionGranted() {
                answers.add("granted");
            }
        };
        // First check: "need". Second check, already asked and with no rationale: "disabled". With
        // a rationale: "denied". Once granted: "granted".
        PermissionUtil.CheckPermission(front, Manifest.permission.CAMERA, listener);
        PermissionUtil.CheckPermission(front, Manifest.permission.CAMERA, listener);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionUtil.CheckPermission(front, Manifest.permission.CAMERA, listener);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionUtil.CheckPermission(front, Manifest.permission.CAMERA, listener);
        assertEquals(List.of("need", "disabled", "denied", "granted"), answers);

        PermissionUtil.AskForPermission(front, Manifest.permission.RECORD_AUDIO);
        // AskForPermission uses request code 1000 and asks for the single given permission.
        assertEquals(1000, shadowOf(front).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void cloudConnectsWithPlusGamesAndDriveAndLogsAFailedConnection() throws Exception {
        // With a network the connection succeeds. Clearing the network makes the second Initialize
        // fail, which is logged with code 7.
        host.line("call com.jaldatra.CloudManager Initialize CloudObject");
        assertTrue(CloudManager.instance().IsAccessible());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.line("call com.jaldatra.CloudManager Initialize CloudObject");
        assertFalse(CloudManager.instance().IsAccessible());
        assertEquals(List.of("Connection success", "Connection error failed with 7"), logs("CloudManager"));
    }

    @Test
    public void memoryWarningActivityTracksConversionsHidesBarsAndLogsMemory() throws Exception {
        host.line("start com.jaldatra.Prime31MainActivityWithMemoryWarning");
        // Starting the activity first sends conversion data with af_status Organic.
        assertTrue(UnityPlayer.sentMessages.get(0).matches(
                "AppsFlyerTrackerCallbacks didReceiveConversionData \\{.*\"af_status\":\"Organic\".*}"));
        Activity activity = host.front();
        // Five milliseconds let the delayed hide run, after which the navigation bar is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        activity.onLowMemory();
        activity.onTrimMemory(15);
        // The two memory callbacks log eight lines in all, and the sixth starts with "Total
        // Memory=".
        assertEquals(8, logs("MemoryManagerActivity").size());
        assertTrue(logs("MemoryManagerActivity").get(5).startsWith("Total Memory="));

        // Without the dev key metadata, a second activity sends Unity nothing and its last log
        // line reports the missing key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("AppsFlyerDevKey");
        UnityPlayer.sentMessages.clear();
        ActivityController<Prime31MainActivityWithMemoryWarning> second =
                Robolectric.buildActivity(Prime31MainActivityWithMemoryWarning.class).setup();
        host.settle();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertTrue(logs("AppsFlyerUnity").get(logs("AppsFlyerUnity").size() - 1).startsWith("AppsFlyer dev key missing"));

        // Paused, the bars are left as they are; resumed, they are hidden again.
        View decor = second.get().getWindow().getDecorView();
        second.pause();
        decor.setSystemUiVisibility(0);
        // Three seconds of idling while paused leave the cleared flags at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, decor.getSystemUiVisibility());
        second.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void pushNotificationsTakeTheManifestIconsAndAccentColour() throws Exception {
        SwrveCustomGcmIntentService service = Robolectric.setupService(SwrveCustomGcmIntentService.class);
        // The colour and icons come from the manifest metadata, and a large icon is set.
        Notification notification = service.createNotificationBuilder("Come back", new Bundle()).build();
        assertEquals(0xFF12B4B2, notification.color);
        assertEquals(R.drawable.push_icon_material, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // With the three keys removed, the app icon and COLOR_DEFAULT are used instead.
        metaData.remove("SWRVE_PUSH_ICON_LARGE");
        metaData.remove("SWRVE_PUSH_ICON_MATERIAL");
        metaData.remove("SWRVE_PUSH_ACCENT_COLOR");
        notification = service.createNotificationBuilder("Come back", new Bundle()).build();
        assertEquals(R.drawable.ic_driftwood_icon, notification.getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, notification.color);
        // Counts log lines from both builds together.
        assertEquals(3, logs("SwrveCustomGcmIntentSvc").size());
    }
}
