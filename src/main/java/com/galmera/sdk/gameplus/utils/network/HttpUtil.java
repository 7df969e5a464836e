/*
 * Turns one finished HTTP call into an "ApiStatics" event of string fields for TellaNix.onEvent,
 * and a process-wide flag set through setSandbox gates every report.
 */
package com.galmera.sdk.gameplus.utils.network;

import android.content.Context;

import com.tellanix.TellaNix;

import java.util.HashMap;

/**
 * Sends a timing event per HTTP call to TellaNix, skipped in sandbox mode.
 */
public class HttpUtil {
    /**
     * Shared by all callers and false by default, so reports are sent until setSandbox(true) is
     * called.
     */
    private static boolean isSandbox = false;

    public static void setSandbox(boolean sandbox) {
        isSandbox = sandbox;
    }

    /**
     * startTime must be a System.currentTimeMillis() value taken when the call began, because
     * timeCost subtracts it from the current clock.
     */
    public static void reportTimeCost(Context context, String url, String bizCode, long startTime, String httpCode, int exceptionCode) {
        if (!isSandbox && null != url && url.length() != 0) {
            // The event name is the last path segment without its query, e.g.
            // ".../api/getUser?id=3" gives "getUser"; a url with no slash is used whole, query
            // included.
            int index = url.lastIndexOf('/');
            String methodName;
            if (index >= 0 && index < url.length()) {
                methodName = url.substring(index + 1);
                index = methodName.indexOf('?');
                if (index >= 0 && index < methodName.length()) {
                    methodName = methodName.substring(0, index);
                }
            } else {
                methodName = url;
            }

            HashMap<String, String> eventTable = new HashMap();
            eventTable.put("methodName", methodName);
            // A null bizCode or httpCode is sent as an empty string rather than "null".
            eventTable.put("bizCode", "" + (null == bizCode ? "" : bizCode));
            eventTable.put("timeCost", "" + (System.currentTimeMillis() - startTime));
            eventTable.put("httpCode", "" + (null == httpCode ? "" : httpCode));
            eventTable.put("exceptionCode", "" + exceptionCode);
            eventTable.put("url", url);
            TellaNix.onEvent(context, "ApiStatics", eventTable);
        }
    }
}
