/*
 * Static helpers that deliver a result to an IGHomeApi.Callback on the main thread, optionally
 * logging it by type name and showing its message as a toast first.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galmera.gameplus.log.LogDebugger;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GHome callers on the UI thread.
 */
public abstract class GHomeApiBase {

    /**
     * Shared immutable empty result for failure answers; receivers cannot add to it.
     */
    public static final Map<String, String> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>());

    /**
     * Indexed by the type argument, so 0 is "request" and 4 is "logout".
     */
    private static final String[] TYPES = {"request", "initialize", "login", "pay", "logout"};

    public static void doCallback(Activity activity, final IGHomeApi.Callback callback, final int code,
            final String msg, final Map<String, String> data) {
        // With no callback the result is dropped, though the logging overload has already logged
        // it.
        if (callback == null) {
            return;
        }
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                callback.callback(code, msg, data);
            }
        };
        // Without an activity the answer is posted to the main looper, so either way the callback
        // runs on the UI thread, possibly after this method returns.
        if (activity != null) {
            activity.runOnUiThread(answer);
        } else {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }

    /**
     * type: 1 initialize, 2 login, 3 pay, 4 logout; detail and extra only go to the log.
     */
    public static void doCallback(Activity activity, IGHomeApi.Callback callback, int type, String detail,
            String extra, int code, String msg, Map<String, String> data) {
        // Types outside 0..4 are logged by number; e.g. type 7 logs "7 -> code=...".
        String name = type >= 0 && type < TYPES.length ? TYPES[type] : String.valueOf(type);
        // An empty or null extra adds nothing to the line.
        LogDebugger.print(name + " -> code=" + code + ", " + detail + (extra == null || extra.length() == 0 ? "" : ", " + extra));
        doCallback(activity, callback, code, msg, data);
    }

    public static void doToastAndCallback(final Activity activity, IGHomeApi.Callback callback, int type,
            String detail, String extra, int code, final String msg, Map<String, String> data) {
        // The toast needs an activity; without one only the callback is made.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showMessage(activity, msg);
                }
            });
        }
        doCallback(activity, callback, type, detail, extra, code, msg, data);
    }
}
