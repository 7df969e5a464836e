/*
 * Main Unity activity that adds immersive full-screen mode, push-intent handling,
 * install-attribution tracking and memory logging. Both onCreate and onResume hand the current
 * intent to the push library's processIntent. onCreate reads a tracking key from the manifest
 * meta-data, starts tracking, and registers listeners that forward conversion and
 * purchase-validation results to the Unity object AppsFlyerTrackerCallbacks. On KitKat and later,
 * onResume starts a self-repeating handler task that reapplies the hide-navigation flags every
 * second, and onPause removes that task.
 */
package com.jaldatra;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.prime31.UnityPlayerNativeActivity;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public class Prime31MainActivityWithMemoryWarning extends UnityPlayerNativeActivity 
{
    public Prime31MainActivityWithMemoryWarning()
    {
    	
    }
    
    /**
     * Method for hiding the system bar in Androids running KitKat (4.4) or later.
	 */
    
    private final Handler handler = new Handler();

    /**
     * Posts one run after delay milliseconds; each run posts the next one, so a single call starts
     * a loop that lasts until the handler's callbacks are removed.
     */
    private void StartHideNavigationLoop(int delay)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavigationBar();
            }
        }, delay);
    }
    
    private void hideNavigationBar()
    {
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment; reapplying the flags every
            // second hides them again if the system has restored them.
            getWindow().getDecorView().setSystemUiVisibility(
                              View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                              View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Re-arms the loop with a one-second delay.
            StartHideNavigationLoop(1000);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // Passes the launching intent to the push library.
        MainActivity.processIntent(getApplicationContext(), getIntent());
        
        String devKey = null;
        try {
            // The key comes from the application's manifest meta-data; a missing package entry or
            // any other failure is caught below.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                Object value = bundle.get("AppsFlyerDevKey");
                if (value == null) {
                    Log.d("AppsFlyerUnity", "AppsFlyer dev key missing, please set in in the menifest file.");
                } else {
                   // Meta-data values can be typed non-strings, such as numbers, so toString
                   // converts those.
                   if(value  instanceof  String)
                   {
                       devKey = ( String ) value;
                   }
                   else{
                       devKey = value.toString();
                   }
                    // Tracking starts and the listeners are registered only when a key is present.
                    AppsFlyerLib.getInstance().startTracking( this.getApplication(), devKey );
                    AppsFlyerLib.getInstance().registerConversionListener( this, new AppsFlyerConversionListener() {
                        @Override
                        public void onInstallConversionDataLoaded( Map<String, String> data ) {
                            Log.i( "AppsFlyerUnity", "getting conversion data: " + data.toString() );
                            // The conversion map is serialized as a JSON object string for Unity.
                            UnityPlayer.UnitySendMessage( "AppsFlyerTrackerCallbacks", "didReceiveConversionData", new JSONObject( data ).toString() );
                        }

                        @Override
                        public void onInstallConversionFailure( String error ) {
                            Log.i( "AppsFlyerUnity", "error getting conversion data: " + error );
                            // The error text is sent to Unity unchanged.
                            UnityPlayer.UnitySendMessage( "AppsFlyerTrackerCallbacks", "didReceiveConversionDataWithError", error );
                        }

                        // Attribution callbacks are accepted and ignored.
                        @Override
                        public void onAppOpenAttribution( Map<String, String> data ) {
                        }
                        
						@Override
						public void onAttributionFailure(String error) {
						}
                    } );

                    AppsFlyerLib.getInstance().registerValidatorListener( this, new AppsFlyerInAppPurchaseValidatorListener() {
                        public void onValidateInApp() {
                            Log.i( "AppsFlyerUnity", "onValidateInApp called" );
                            UnityPlayer.UnitySendMessage( "AppsFlyerTrackerCallbacks", "onInAppBillingSuccess", "Validate success" );
                        }

                        public void onValidateInAppFailure( String error ) {
                            Log.i( "AppsFlyerUnity", "onValidateInAppFailure called " + error );
                            UnityPlayer.UnitySendMessage( "AppsFlyerTrackerCallbacks", "onInAppBillingFailure", error );
                        }
                    } );
                }

            }
        } catch (Exception e) {
            // Every failure is logged, and the activity continues without tracking.
            Log.d("AppsFlyerUnity", "Could not fetch devkey "+ e.getMessage());
        }
 
    }
    
    

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d( "MemoryManagerActivity", "Received onLowMemory" );
    	// Used memory is total minus free heap; max is the heap ceiling the runtime will grow to.
    	Log.d( "MemoryManagerActivity", "Total Memory=" + Runtime.getRuntime().totalMemory());
        Log.d( "MemoryManagerActivity", "Total Memory Used=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        Log.d( "MemoryManagerActivity", "Max Memory=" + Runtime.getRuntime().maxMemory());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // level is one of the ComponentCallbacks2 TRIM_MEMORY constants; after logging, the
        // activity takes no further action.
        Log.d( "MemoryManagerActivity", "Received trim memory : " + level );
        Log.d( "MemoryManagerActivity", "Total Memory=" + Runtime.getRuntime().totalMemory());
        Log.d( "MemoryManagerActivity", "Total Memory Used=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        Log.d( "MemoryManagerActivity", "Max Memory=" + Runtime.getRuntime().maxMemory());
    }
    
    @Override
    public void onResume() {
            super.onResume();
            // The immersive flags need API 19; on older versions the loop is never started.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    //the first call runs almost immediately, later ones every second
                    StartHideNavigationLoop(1);
            }
            
            // The current intent goes to the push library again on every resume, not only in
            // onCreate.
            MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    public void onPause() {
            // removeCallbacksAndMessages(null) drops every pending post on handler, not just the
            // hide task.
            super.onPause();
            // The loop stops while paused; onResume starts it again.
            handler.removeCallbacksAndMessages(null);
    }
}
