/*
 * Keeps named timers for pages, Activity or Fragment contexts and events, shared by all threads
 * through one instance from getInstance. Each start method builds a prefixed string key and stores
 * the current time under it. The matching end method rebuilds the same key, removes it and returns
 * the elapsed milliseconds, or -1 when no start was stored or the stored start lies in the future.
 * endAll saves every open timer to a RecordSaver, reading the kind and names back out of each key,
 * and then clears them all.
 */
package com.tellanix;

import com.tellanix.util.GLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DurationManager {

    private static DurationManager instance;
    private static final Object lock = new Object();
    private String currentPage;
    private String currentController;
    /**
     * Maps timer keys to start times in epoch milliseconds. Insertion order is kept, so endAll
     * saves timers in the order they started. Restarting a key keeps its place in that order but
     * stores the new time.
     */
    private Map<String, Long> map = new LinkedHashMap<String, Long>();

    private DurationManager() {
    }

    /**
     * Creates the shared instance on first use; the second null check inside the lock stops a
     * thread that waited from replacing an instance another thread just built.
     */
    static DurationManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every key carries one of three prefixes, so pages, contexts and events can share one map and
     * endAll can tell them apart.
     */
    private static final String KEY_PAGE_PREFIX = "__gpage:";

    private String getPageKey(String pageName) {
        return KEY_PAGE_PREFIX + pageName;
    }

    private static final String KEY_CONTEXT_PREFIX = "__gcontext:";

    /**
     * 得到Ctx的Key值.
     *
     * @param ctx Activity或Fragment
     * @return Key值.
     */
    private String getCtxKey(Object ctx) {
        return getCtxKey(ctx, null);
    }

    /**
     * A null postfix adds nothing, so startContext(ctx) and endContext(ctx) produce matching keys
     * and endAll saves the bare class name.
     */
    private String getCtxKey(Object ctx, String postfix) {
        String name = ctx.getClass().getName();
        return KEY_CONTEXT_PREFIX + name + (postfix == null ? "" : postfix);
    }

    private static final String KEY_EVENT_PREFIX = "__gevent:";
    private static final String KEY_EVENT_TAG_PREFIX = "__gtag:";

    private String getEventKey(String key) {
        return KEY_EVENT_PREFIX + key;
    }

    /**
     * Example: eventName "login" with tag "a" gives "__gevent:login__gtag:a", and endAll splits it
     * back into name and tag at the tag prefix.
     */
    private String getEventKey(String key, String tag) {
        return KEY_EVENT_PREFIX + key + KEY_EVENT_TAG_PREFIX + tag;
    }

    // add start time
    private void start(String key) {
        synchronized (this) {
            map.put(key, new Date().getTime());
        }
    }

    // get running time since start, keeping the entry
    private long getDuration(String key) {
        // This method is not synchronized; its only caller, endAll, already holds the lock.
        if (!map.containsKey(key)) {
            GLog.e(TellaNixConfig.TAG, String.format("end[%s] is call without start[%s]", key, key));
            return -1;
        }
        long start = map.get(key);
        long end = new Date().getTime();
        // A start later than now, as after the system clock is set back, yields -1 instead of a
        // negative duration.
        if (start > end) {
            GLog.e(TellaNixConfig.TAG, String.format("end[%s] is called before start[%s]", key, key));
            return -1;
        }
        return end - start;
    }

    // remove from map when finished to clear
    private long endAndRemove(String key) {
        synchronized (this) {
            if (!map.containsKey(key)) {
                GLog.e(TellaNixConfig.TAG, String.format("end[%s] is call without start[%s]", key, key));
                return -1;
            }
            long start = map.get(key);
            long end = new Date().getTime();
            if (start > end) {
                GLog.e(TellaNixConfig.TAG, String.format("end[%s] is called before start[%s]", key, key));
                return -1;
            }
            // The entry is removed only on success, so an entry whose start is in the future stays
            // in the map.
            map.remove(key);
            return end - start;
        }
    }


    void startPage(String pageName) {
        GLog.d(TellaNixConfig.TAG, "startPage[" + pageName + "]");
        // The value is kept after endPage, so it names the last page started, which may already be
        // closed.
        currentPage = pageName;
        start(getPageKey(pageName));
    }

    long endPage(String pageName) {
        GLog.d(TellaNixConfig.TAG, "endPage[" + pageName + "]");
        return endAndRemove(getPageKey(pageName));
    }

    /**
     * 启动ctx计时.
     *
     * @param ctx Activity或Fragment
     */
    void startContext(Object ctx) {
        startContext(ctx, null);
    }

    void startContext(Object ctx, String postfix) {
        GLog.d(TellaNixConfig.TAG, "startContext[" + ctx + "][" + postfix + "]");
        // Stores the bare class name; the postfix only tells timers apart.
        currentController = ctx.getClass().getName();
        start(getCtxKey(ctx, postfix));
    }

    /**
     * 结束ctx计时.
     *
     * @param ctx Activity或Fragment
     */
    long endContext(Object ctx) {
        return endContext(ctx, null);
    }

    long endContext(Object ctx, String postfix) {
        GLog.d(TellaNixConfig.TAG, "endContext[" + ctx + "][" + postfix + "]");
        return endAndRemove(getCtxKey(ctx, postfix));
    }


    /**
     * 开始计时（根据事件名及tag）.
     *
     * @param eventName 事件名
     * @param tag       tag
     */
    void startEvent(String eventName, String tag) {
        GLog.d(TellaNixConfig.TAG, "startEvent: eventName[" + eventName + "] tag[" + tag + "]");
        start(getEventKey(eventName, tag));
    }

    /**
     * 开始计时（根据事件名）.
     *
     * @param eventName 事件名
     */
    void startEvent(String eventName) {
        GLog.d(TellaNixConfig.TAG, "startEvent: eventName[" + eventName + "]");
        start(getEventKey(eventName));
    }

    /**
     * 结束计时（根据事件名及tag）.
     *
     * @param eventName 事件名
     * @param tag       tag
     * @return 计时时长(ms)
     */
    long endEvent(String eventName, String tag) {
        GLog.d(TellaNixConfig.TAG, "endEvent: eventName[" + eventName + "] tag[" + tag + "]");
        return endAndRemove(getEventKey(eventName, tag));
    }

    /**
     * 结束计时（根据事件名）.
     *
     * @param eventName 事件名
     * @return 计时时长(ms)
     */
    long endEvent(String eventName) {
        GLog.d(TellaNixConfig.TAG, "endEvent: eventName[" + eventName + "]");
        return endAndRemove(getEventKey(eventName));
    }

    String getCurrentPage() {
        return currentPage;
    }

    String getCurrentController() {
        return currentController;
    }

    /**
     * Saves every open timer with its duration so far, then clears them all. Keys are collected
     * first and removed after the loop, because removing during iteration would throw
     * ConcurrentModificationException; other threads wait, as they do to start or end a timer.
     */
    synchronized void endAll(RecordSaver saver) {
        ArrayList<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            String key = entry.getKey();
            keys.add(key);
            // This is the time elapsed so far, or -1. The entry is left in place for the removal
            // loop below.
            long dur = getDuration(key);
            long now = new Date().getTime();
            // Record types match RealAgent's end records: 6 for a context, 8 for a page, 10 for an
            // event. A context timer for class com.app.Main with postfix onResume is saved with
            // tag "com.app.MainonResume", since no separator joins the two.
            if (key.startsWith(KEY_CONTEXT_PREFIX)) {
                saver.save(6, "onPause", now, key.substring(KEY_CONTEXT_PREFIX.length()), dur);
            } else if (key.startsWith(KEY_PAGE_PREFIX)) {
                saver.save(8, key.substring(KEY_PAGE_PREFIX.length()), now, null, dur);
            } else if (key.startsWith(KEY_EVENT_PREFIX) && key.contains(KEY_EVENT_TAG_PREFIX)) {
                // Tagged events have to be tested before plain ones, because both start with the
                // event prefix.
                saver.save(10, key.substring(KEY_EVENT_PREFIX.length(), key.indexOf(KEY_EVENT_TAG_PREFIX)),
                        now, key.substring(key.indexOf(KEY_EVENT_TAG_PREFIX) + KEY_EVENT_TAG_PREFIX.length()), dur);
            } else if (key.startsWith(KEY_EVENT_PREFIX)) {
                saver.save(10, key.substring(KEY_EVENT_PREFIX.length()), now, null, dur);
            }
        }
        for (String k : keys) {
            map.remove(k);
        }
    }
}
