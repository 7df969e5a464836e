/*
 * Stand-in for the Unity host (the engine is not rebuilt), run under Robolectric as the Android
 * host: starts the backend stand-in, points the settings at it, launches the launcher activity,
 * then does what Unity does with each line read from stdin:
 *   Login | Pay o-1 1 p0001 x | ...     a public method of the Unity activity
 *   call CLASS METHOD args...          a plug-in class: static, on CLASS.instance() or
 *                                      CLASS.getInstance(), else a new one
 *   start CLASS                        another activity
 *   click TEXT                         a button on the top-most screen that has it
 *   time SECONDS                       advance the clock and fire due alarms
 *   push TEXT                          a push message to the manifest's push service
 *   memory [LEVEL]                     onLowMemory (onTrimMemory(LEVEL)) to the activities on screen
 * After each line it lets the main looper and the background requests finish and prints what the
 * user would see: toasts, notifications, activities started or finished, and the app's log lines.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetia.tinker.MainActivity;
import com.swrve.unity.gcm.SwrveGcmIntentService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps every launched activity in a list: the first gets method lines, the last is the front
 * screen passed for Context parameters, and report drops finishing ones but never the last left.
 * Each command ends in settle, which idles the main looper and launches activities the app asked
 * for until three quiet rounds pass with no WORKERS thread alive, or after 1000 rounds of 15 ms.
 * report prints only what is new, tracked by counters of logs and toasts seen and the last
 * notification text. time adds to clockOffset because wall-clock alarms are checked against
 * Instant.now plus that offset.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private static final Set<String> WORKERS = Set.of("GLRequestExecutor", "GHomeRequest", "TellaNix");
    /** Log tags of the test framework, not the app's. */
    private static final Set<String> HOST_TAGS = Set.of("LifecycleMonitor", "OverlayConfig");
    private static Backend backend;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int toastsSeen;
    private String notificationsSeen = "";
    private int logsSeen;
    private long clockOffset;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        start();
        System.out.println("ready: backend at " + backend().baseUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                line(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** The backend stand-in of this class loader, started once, with the settings pointed at it. */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
            backend.pointSettings();
        }
        return backend;
    }

    /** Launches the manifest's launcher activity as Unity would. */
    public MainActivity start() throws Exception {
        backend();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        settle();
        return (MainActivity) activities.get(0).get();
    }

    public Activity front() {
        return activities.get(activities.size() - 1).get();
    }

    /** Does one line as Unity would, then lets everything it started finish. */
    public void line(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 1 ? line.trim().substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "call":
                call(Class.forName(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length));
                break;
            case "start":
                Intent intent = new Intent();
                intent.setClassName(RuntimeEnvironment.getApplication(), words[1]);
                launch(intent);
                break;
            case "click":
                // The top-most screen with such a button: a splash in front does not hide it.
                for (int i = activities.size() - 1; i >= 0 && !click(activities.get(i).get().getWindow().getDecorView(), rest); i--) {
                }
                break;
            case "time":
                time(Long.parseLong(words[1]));
                break;
            case "push":
                push(rest);
                break;
            case "memory":
                for (ActivityController<? extends Activity> activity : activities) {
                    if (words.length > 1) {
                        activity.get().onTrimMemory(Integer.parseInt(words[1]));
                    } else {
                        activity.get().onLowMemory();
                    }
                }
                break;
            default:
                Activity unity = activities.get(0).get();
                invoke(unity, method(unity.getClass(), words[0], words.length - 1),
                        Arrays.copyOfRange(words, 1, words.length));
        }
        settle();
    }

    /** Runs the main looper until no background request is left and nothing more is posted. */
    public void settle() throws Exception {
        Looper main = Looper.getMainLooper();
        for (int quiet = 0, round = 0; quiet < 3 && round < 1000; round++) {
            shadowOf(main).idle();
            boolean busy = workersAlive() | launchStarted();
            quiet = busy || !shadowOf(main).isIdle() ? 0 : quiet + 1;
            Thread.sleep(15);
        }
        shadowOf(main).idle();
        report();
    }

    private static boolean workersAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && WORKERS.contains(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean launchStarted() {
        boolean any = false;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            launch(next);
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("started " + cls.getSimpleName());
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("not started: " + intent);
        }
    }

    /** Does what the push service's library does when a message arrives: hands it to the manifest's push service. */
    private void push(String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> cls = Class.forName(service.name);
            if (SwrveGcmIntentService.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(app, cls)
                        .putExtra(SwrveGcmIntentService.TEXT_KEY, text)
                        .putExtra(SwrveGcmIntentService.PUSH_ID_KEY, String.valueOf(System.nanoTime()));
                System.out.println("started " + cls.getSimpleName());
                Robolectric.buildIntentService(cls.asSubclass(SwrveGcmIntentService.class), intent).create().handleIntent().destroy();
            }
        }
    }

    private void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (!HOST_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object shadow = Shadow.extract(toasts.get(toastsSeen));
            try {
                java.lang.reflect.Field text = shadow.getClass().getDeclaredField("text");
                text.setAccessible(true);
                System.out.println("toast: " + text.get(shadow));
            } catch (ReflectiveOperationException e) {
                System.out.println("toast");
            }
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TreeMap<Integer, String> shown = new TreeMap<>();
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            shown.put(posted.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + (n.getSmallIcon() == null ? "no icon"
                            : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(n.getSmallIcon().getResId()))
                    + (n.color == Notification.COLOR_DEFAULT ? "" : String.format(" #%08X", n.color)));
        }
        if (!shown.toString().equals(notificationsSeen)) {
            notificationsSeen = shown.toString();
            System.out.println("notifications: " + (shown.isEmpty() ? "none" : notificationsSeen));
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (activity.isFinishing() && activities.size() > 1) {
                System.out.println("finished " + activity.getClass().getSimpleName());
                activities.remove(i);
            }
        }
    }

    private void call(Class<?> cls, String name, String[] args) throws Exception {
        Method method = method(cls, name, args.length);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            for (String getter : new String[]{"instance", "getInstance"}) {
                try {
                    target = cls.getMethod(getter).invoke(null);
                    break;
                } catch (NoSuchMethodException e) {
                    // the next getter, else a new instance
                }
            }
            if (target == null) {
                target = cls.getDeclaredConstructor().newInstance();
            }
        }
        invoke(target, method, args);
    }

    private static Method method(Class<?> cls, String name, int words) {
        Method best = null;
        for (Method method : cls.getMethods()) {
            int params = method.getParameterCount();
            if (method.getName().equals(name) && (best == null || Math.abs(params - words) < Math.abs(best.getParameterCount() - words))) {
                best = method;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no method " + name + " in " + cls.getName());
        }
        return best;
    }

    /** Fills the parameters from the words; a Context or Activity is the screen in front, a listener prints its calls. */
    private void invoke(Object target, Method method, String[] words) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        List<Integer> wordParams = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (Context.class.isAssignableFrom(type)) {
                values[i] = front();
            } else if (type.isInterface()) {
                values[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                    System.out.println("callback " + m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                    return null;
                });
            } else {
                wordParams.add(i);
            }
        }
        for (int k = 0; k < wordParams.size(); k++) {
            // The last parameter takes the rest of the line, spaces and all.
            String text = k >= words.length ? "" : k < wordParams.size() - 1 ? words[k]
                    : String.join(" ", Arrays.copyOfRange(words, k, words.length));
            values[wordParams.get(k)] = convert(types[wordParams.get(k)], text);
        }
        Object result = method.invoke(target, values);
        if (method.getReturnType() != void.class) {
            System.out.println("returned " + result);
        }
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Advances the clock by that many seconds and fires every alarm that is due by then. */
    public void time(long seconds) throws Exception {
        clockOffset += seconds * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        for (boolean fired = true; fired; ) {
            fired = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                long now = wallClock ? Instant.now().toEpochMilli() + clockOffset : SystemClock.elapsedRealtime();
                if (alarm.getTriggerAtMs() <= now) {
                    alarms.fireAlarm(alarm);
                    shadowOf(Looper.getMainLooper()).idle();
                    fired = true;
                    break;
                }
            }
        }
    }
}
