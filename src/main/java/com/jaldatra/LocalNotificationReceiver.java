/*
 * Handles the alarms that LocalNotificationManager sets. The reserved clear id empties the
 * accumulated message list. Any other broadcast is first offered to the running Unity activity. If
 * that activity is not active, the message is added to a static list and shown as one grouped
 * inbox-style notification that lists every message since the last clear and opens the app's
 * launch activity when tapped. The list is static so it lasts across receiver instances while the
 * process lives, and each post replaces the previous notification because all posts share one id.
 */
package com.jaldatra;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.List;
import java.util.Vector;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private final String GROUP_TAG = "local_notification";
    /**
     * One fixed id, so each new message updates the single notification instead of stacking new
     * ones.
     */
    private final int NOTIFICATION_ID = 12345678;
    
    /**
     * Vector makes add and clear synchronized; being static, the history persists between
     * broadcasts for the life of the process.
     */
    private static List<String> m_tabNotificationMessages = new Vector<String>();
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Bundle bundle = intent.getExtras();
    	// The id was written as text by scheduleNotification.
    	String idString = bundle.getString("notificationID");
    	// The null check short-circuits, so parseInt never receives null.
    	if( idString != null && Integer.parseInt( idString ) == LocalNotificationManager.CLEAR_NOTIFICATION_ID )
    	{
    		//Clear the previous messages history
    		m_tabNotificationMessages.clear();
    	}
    	else if ( !LocalNotificationManager.instance().receivedNotification(bundle.getString("data")) )
    	{
        	// Exceptions while building or posting are logged and swallowed, so onReceive still
        	// returns normally.
        	try
            {
        		String title = bundle.getString("title");
        		String summaryMessage = bundle.getString("summaryMessage");
        		String message = bundle.getString("message");
        		String iconName = bundle.getString("iconName");
        		Log.i(LocalNotificationManager.LOG_TAG, "Posting notification " + message);
        		showNotification( context, title, summaryMessage, message, iconName);
            }
            catch(Exception e)
            {
            	Log.i(LocalNotificationManager.LOG_TAG, "Error while creating or sending notification: " + e);
            }
    	}
    }
    
    private void showNotification(Context context, String title, String summaryMessage, String alert, String iconName)
    {
    	//Add the new message in the messages history
    	m_tabNotificationMessages.add(alert);
    	
    	//Gets the class name to launch
    	PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Resolves the app's launcher activity so that a tap opens its entry screen.
        String className = launchIntent.getComponent().getClassName();
        
        //A single message is shown as the content text itself
        if(m_tabNotificationMessages.size() <= 1)
        {
        	// With one message, the collapsed view shows that message; with more, the caller's
        	// summary is used. For example, after two alarms the content text is summaryMessage
        	// and the expanded view lists both lines.
        	summaryMessage = alert;
        }
        
        //Get the class
        ComponentName cn = new ComponentName(context.getPackageName(), className);
        
        //Sets the intent to launch that Activity
        Intent notificationIntent = new Intent().setComponent(cn);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous content intent and creates
        // a fresh one on each post.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        //Gets the icons
        Resources resources = context.getResources();
        
    	//Builds the text for Android JellyBean
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        // Lines are added in arrival order, oldest first.
        for(int i=0; i<m_tabNotificationMessages.size(); i++)
        {
        	inboxStyle.addLine(m_tabNotificationMessages.get(i));
        }
        
        // Create and show Notification
        Notification notification = new NotificationCompat.Builder(context)
        		.setContentTitle(title)
                .setContentText(summaryMessage)
                .setSmallIcon(resources.getIdentifier(iconName, "drawable", context.getPackageName()))
                .setStyle(inboxStyle)
				.setGroup(GROUP_TAG)
				.setGroupSummary(true)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Reusing the same id replaces the notification shown before.
        notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
