/*
 * Turns analytics calls for pages, events, key-value events, Activity and Fragment lifecycle
 * steps, reported errors and crashes into timestamped records written by RecordSaver.
 * DurationManager times the span between each start call and its matching end. Record types are
 * passed as ints: 5 resume, 6 pause, 7 page start, 8 page end, 9 event start, 10 event end, 11
 * single event, 12 destroy, 13 create. The event, lifecycle and error methods initialize the agent
 * on demand from their context, so the first such call sets up the saver, the duration manager and
 * the one-off app, misc and device records. When showReport is on, page and event calls also show
 * a toast describing themselves.
 */
package com.tellanix;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.tellanix.util.GLog;
import com.tellanix.util.ToastUtil;

import java.util.Date;
import java.util.Map;

class RealAgent implements CrashListener {

    /**
     * This field is static, so one switch governs toasts for every agent instance.
     */
    private static boolean showReport = false;

    static void setShowReport(boolean show) {
        showReport = show;
    }

    private RecordSaver recordSaver;
    private DurationManager durationManager;
    private Context ctx;
    private boolean isInitialized;

    Context getCtx() {
        return ctx;
    }

    private void showToast(String content) {
        if (showReport) {
            ToastUtil.show(ctx, content);
        }
    }

    public void init(Context ctx) {
        // Runs only once. The application context is stored so the agent keeps no Activity, and
        // the app, misc and device records are saved only on this first call.
        if (!this.isInitialized) {
            this.ctx = ctx.getApplicationContext();

            recordSaver = RecordSaver.getInstance(this.ctx);
            durationManager = DurationManager.getInstance();
            this.isInitialized = true;

            recordSaver.saveAppInfo(new Date().getTime());
            recordSaver.saveMiscInfo(new Date().getTime());
            recordSaver.saveDeviceInfo(new Date().getTime());

        }
    }

    /**
     * Neither page method checks context or calls init, so init must already have run, or
     * durationManager is still null.
     */
    void onPageStart(String pageName) {
        showToast("pageStart:" + pageName);
        durationManager.startPage(pageName);
        recordSaver.save(7, pageName, new Date().getTime(), null);
    }

    void onPageEnd(String pageName) {
        showToast("pageEnd:" + pageName);
        // The duration is -1 when no start was recorded for this page, and the record is saved
        // with it anyway.
        long duration = durationManager.endPage(pageName);
        recordSaver.save(8, pageName, new Date().getTime(), null, duration);
    }

    /**
     * Each event method returns early on a null context and otherwise initializes from it, so the
     * first event can set the agent up.
     */
    void onEventStart(Context context, String eventName, String tag) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEventBegin");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("startEvent:" + eventName + "; tag:" + tag);
        durationManager.startEvent(eventName, tag);
        recordSaver.save(9, eventName, new Date().getTime(), tag);
    }

    void onEventStart(Context context, String eventName) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEventBegin");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("startEvent:" + eventName);
        // An untagged timer has a different key from any tagged one, so only the untagged
        // onEventEnd can close it.
        durationManager.startEvent(eventName);
        recordSaver.save(9, eventName, new Date().getTime(), null);
    }

    /**
     * The key-value data goes only on the start record. The timer is keyed by name and tag, so
     * either onKVEventEnd or the tagged onEventEnd with the same tag closes it.
     */
    void onKVEventStart(Context context, String eventName, Map<String, String> data, String tag) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onKVEventBegin");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("startEvent:" + eventName + "; tag:" + tag + "; data:" + toMapString(data));
        durationManager.startEvent(eventName, tag);
        recordSaver.save(9, eventName, new Date().getTime(), tag, data);
    }

    void onEventEnd(Context context, String eventName, String tag) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEventEnd");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("endEvent:" + eventName + "; tag:" + tag);
        long duration = durationManager.endEvent(eventName, tag);
        recordSaver.save(10, eventName, new Date().getTime(), tag, duration);
    }

    void onEventEnd(Context context, String eventName) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEventEnd");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("endEvent:" + eventName);
        long duration = durationManager.endEvent(eventName);
        recordSaver.save(10, eventName, new Date().getTime(), null, duration);
    }

    /**
     * Behaves exactly like the tagged onEventEnd.
     */
    void onKVEventEnd(Context context, String eventName, String tag) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onKVEventEnd");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("endEvent:" + eventName + "; tag:" + tag);
        long duration = durationManager.endEvent(eventName, tag);
        recordSaver.save(10, eventName, new Date().getTime(), tag, duration);
    }

    /**
     * Saved as type 11, a one-off event with no timer.
     */
    void onEvent(Context context, String eventName, String tag, Map<String, String> additional) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEvent");
            return;
        }

        if (!this.isInitialized) {
            init(context);
        }
        showToast("event:" + eventName + "; tag:" + tag + "; data:" + toMapString(additional));
        recordSaver.save(11, eventName, new Date().getTime(), tag, additional);
    }

    void onEvent(Context context, String eventName, Map<String, String> additional) {
        onEvent(context, eventName, null, additional);
    }

    void onEvent(Context context, String eventName, String tag) {
        onEvent(context, eventName, tag, null);
    }

    /**
     * Uses the save overload without tag or data rather than passing nulls through the
     * four-argument onEvent.
     */
    void onEvent(Context context, String eventName) {
        if (context == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null context in onEvent");
            return;
        }
        if (!this.isInitialized) {
            init(context);
        }
        showToast("event:" + eventName);
        recordSaver.save(11, eventName, new Date().getTime(), null);
    }

    /**
     * Builds the text for toasts only: {a=1, b=2} becomes "{a:1,b:2}" in the map's iteration
     * order, an empty map becomes "{}", and null becomes "".
     */
    private String toMapString(Map<String, String> data) {
        if (data == null) return "";
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        boolean hasMoreOne = false;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append(hasMoreOne ? "," : "");
            hasMoreOne = true;
            builder.append(key).append(":").append(value);
        }
        builder.append("}");
        return builder.toString();
    }

    void onCreate(Activity ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null activity in onCreate");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getApplicationContext());
        }
        // The "onCreate" postfix keeps this timer apart from the resume timer of the same class;
        // onDestroy ends it.
        durationManager.startContext(ctx, "onCreate");
        recordSaver.save(13, "onCreate", new Date().getTime(), null, data);
    }

    void onDestroy(Activity ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null activity in onDestroy");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getApplicationContext());
        }
        // Closes the timer started by onCreate; its elapsed time is not part of the destroy
        // record.
        durationManager.endContext(ctx, "onCreate");
        recordSaver.save(12, "onDestroy", new Date().getTime(), null, data);
    }

    void onResume(Activity ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null activity in onResume");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getApplicationContext());
        }
        durationManager.startContext(ctx, "onResume");
        recordSaver.save(5, "onResume", new Date().getTime(), null, data);
    }

    void onPause(Activity ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null activity in onPause");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getApplicationContext());
        }
        // Ends the timer that onResume started. Keys use only the class name, so two live
        // instances of one class share this timer.
        long duration = durationManager.endContext(ctx, "onResume");
        // Unlike onResume, the pause record carries the visible duration, or -1 when there was no
        // prior resume.
        recordSaver.save(6, "onPause", new Date().getTime(), null, duration, data);
    }

    void onCreate(Fragment ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null fragment in onCreate");
            return;
        }

        if (!this.isInitialized) {
            // A Fragment initializes through its host Activity, so an uninitialized agent needs
            // the fragment attached at this point.
            init(ctx.getActivity().getApplicationContext());
        }
        durationManager.startContext(ctx, "onCreate");
        recordSaver.save(13, "onCreate", new Date().getTime(), null, data);
    }


    void onDestroy(Fragment ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null fragment in onDestroy");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getActivity().getApplicationContext());
        }
        durationManager.endContext(ctx, "onCreate");
        recordSaver.save(12, "onDestroy", new Date().getTime(), null, data);
    }

    void onResume(Fragment ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null fragment in onResume");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getActivity().getApplicationContext());
        }
        durationManager.startContext(ctx, "onResume");
        recordSaver.save(5, "onResume", new Date().getTime(), null, data);
    }

    void onPause(Fragment ctx, Map<String, String> data) {
        if (ctx == null) {
            GLog.e(TellaNixConfig.TAG, "unexpected null fragment in onPause");
            return;
        }

        if (!this.isInitialized) {
            init(ctx.getActivity().getApplicationContext());
        }
        long duration = durationManager.endContext(ctx, "onResume");
        recordSaver.save(6, "onPause", new Date().getTime(), null, duration, data);
    }


    /**
     * The single-argument lifecycle overloads pass no extra data.
     */
    void onResume(Activity ctx) {
        onResume(ctx, null);
    }

    void onDestroy(Fragment ctx) {
        onDestroy(ctx, null);
    }

    void onPause(Activity ctx) {
        onPause(ctx, null);
    }

    void onCreate(Activity ctx) {
        onCreate(ctx, null);
    }

    void onDestroy(Activity ctx) {
        onDestroy(ctx, null);
    }

    void onResume(Fragment ctx) {
        onResume(ctx, null);
    }

    void onPause(Fragment ctx) {
        onPause(ctx, null);
    }

    void onCreate(Fragment ctx) {
        onCreate(ctx, null);
    }


    /**
     * Saves an uncaught crash as an error record.
     */
    @Override
    public void onAppCrash(Throwable error) {
        // recordSaver is null until init has run, so a crash before then is passed on without
        // being saved.
        if (recordSaver != null) {
            recordSaver.saveError(error, new Date().getTime());
        }
    }

    /**
     * Unlike the event methods, nothing checks context for null, so it must be non-null unless
     * init has already run.
     */
    void reportError(Context context, Throwable error) {
        if (!this.isInitialized) {
            init(context);
        }
        recordSaver.saveError(error, new Date().getTime());
    }

    void reportError(Context context, String desc) {
        if (!this.isInitialized) {
            init(context);
        }
        recordSaver.saveError(desc, new Date().getTime());
    }
}
