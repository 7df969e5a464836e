package com.tellanix;

import android.content.Context;

import java.util.Map;

/**
 * Analytics entry point: every call is handed to one RealAgent, made on first use together with
 * the CrashHandler that reports to it.
 */
public class TellaNix {

    private static RealAgent agent;

    /**
     * Synchronized so that racing first calls make only one agent and one CrashHandler.
     */
    private static synchronized RealAgent getAgent() {
        if (agent == null) {
            agent = new RealAgent();
            new CrashHandler().init(agent);
        }
        return agent;
    }

    public static void onEvent(Context context, String eventName, Map<String, String> data) {
        getAgent().onEvent(context, eventName, data);
    }

    public static void onEvent(Context context, String eventName, String tag, Map<String, String> data) {
        getAgent().onEvent(context, eventName, tag, data);
    }
}
