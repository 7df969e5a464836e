package com.jaldatra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.swrve.unity.gcm.SwrveGcmIntentService;

/**
 * Adds manifest-defined icons and accent colour to push notifications built by the base service.
 */
public class SwrveCustomGcmIntentService extends SwrveGcmIntentService
{
    private static final String TAG = "SwrveCustomGcmIntentSvc";
    
	// Meta-data key of the small icon used on Lollipop (Android 5.0) and later.
	private static final String SWRVE_PUSH_ICON_MATERIAL_METADATA = "SWRVE_PUSH_ICON_MATERIAL";
	
	// Meta-data key of the large icon used for all devices.
	private static final String SWRVE_PUSH_ICON_LARGE_METADATA = "SWRVE_PUSH_ICON_LARGE";
	
	// Meta-data key of the notification accent color.
	private static final String SWRVE_PUSH_ACCENT_COLOR_METADATA = "SWRVE_PUSH_ACCENT_COLOR";
	
    @Override
    public NotificationCompat.Builder createNotificationBuilder( String msg, Bundle extras )
    {
    	// The base builder is returned even if every customization below fails.
    	final NotificationCompat.Builder builder = super.createNotificationBuilder( msg, extras );
        
        try {
        	Context context = getApplicationContext();
            // metaData may be null when the manifest has none; the NullPointerException is caught
            // below and the base builder is kept.
            Bundle applicationExtras = context.getPackageManager()
            		.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        	
            // Custom large icon resource from the manifest.
        	int largeIconId = applicationExtras.getInt(SWRVE_PUSH_ICON_LARGE_METADATA, -1);
            // A resource that cannot be decoded leaves the large icon unset.
            if (largeIconId >= 0)
            {
            	// Set the large icon on the notification builder object
                // to the resource set in your manifest.
            	Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                if (icon != null)
                {
                	builder.setLargeIcon(icon);
                }
            }
            else
            {
            	Log.w(TAG, "No " + SWRVE_PUSH_ICON_LARGE_METADATA + " specified. " +
            			"We recommend setting a large image for your notifications");
            }
            
            // Custom material icon from the manifest.
            int materialId = applicationExtras.getInt(SWRVE_PUSH_ICON_MATERIAL_METADATA, -1);
            if (materialId >= 0)
            {
            	// Set the small icon on the notification builder object
            	// to the material icon set in your manifest, on Android 5.0+ only.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            	{
            		builder.setSmallIcon(materialId);
            	}
            }
            else
            {
            	Log.w(TAG, "No " + SWRVE_PUSH_ICON_MATERIAL_METADATA + " specified. " +
            			"We recommend setting a special material icon for Android L+");
            }

            // Accent color from the manifest.
        	int accentResId = applicationExtras.getInt(SWRVE_PUSH_ACCENT_COLOR_METADATA, -1);
            // The meta-data holds a colour resource id; a missing one falls into the else branch.
            if (accentResId >= 0)
            {
    			// The resource is resolved to its colour.
            	builder.setColor(context.getResources().getColor(accentResId));
            }
            else
            {
            	Log.w(TAG, "No " + SWRVE_PUSH_ACCENT_COLOR_METADATA + " specified. " +
            			"We recommend setting an accent color for your notifications");
            }
        }
        catch (Exception exp)
        {
        	// Missing or unreadable manifest meta-data ends up here.
        	exp.printStackTrace();
        }
    	
    	return builder;
    }
}
