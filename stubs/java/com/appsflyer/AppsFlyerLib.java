/*
 * Stand-in for AppsFlyer's tracker (an ad attribution service, not rebuilt): once tracking has
 * started, a registered conversion listener gets this install's data on the main looper, an
 * organic install at the time tracking started.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private long installTime;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        this.installTime = System.currentTimeMillis();
    }

    public void registerConversionListener(Context context, final AppsFlyerConversionListener listener) {
        // A listener registered before startTracking is dropped here, unlike AppsFlyer, which
        // keeps it.
        if (devKey == null) {
            return;
        }
        final Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Organic");
        data.put("install_time", String.valueOf(installTime));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallConversionDataLoaded(data);
            }
        });
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
    }
}
