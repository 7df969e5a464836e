/*
 * Schedules, cancels and relays local notifications for a Unity activity. scheduleNotification
 * sets an AlarmManager broadcast to LocalNotificationReceiver, keyed by the notification id, and
 * cancelNotification removes both that alarm and any shown notification with the same id. The
 * static lifecycle hooks keep a foreground flag, which receivedNotification checks before
 * forwarding data to the Unity object LocalNotificationManager. Each return to the foreground
 * schedules the reserved id one second out, and the receiver treats that id as a signal to clear
 * its message history. The hooks use m_instance, so instance() must have been called before them.
 */
package com.jaldatra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationManager
{
	public static final String LOG_TAG = "LocalNotification";
	/**
	 * Reserved id: an alarm with this id carries no text, and the receiver clears its message list
	 * instead of posting.
	 */
	public static final int CLEAR_NOTIFICATION_ID = -1;
	
	protected static Activity m_activity;
	protected static LocalNotificationManager m_instance;
	/**
	 * Static, so the receiver reaches the same foreground flag through instance().
	 */
	protected static boolean m_isApplicationActive = false;
	
	public static LocalNotificationManager instance()
	{
		if(m_instance == null)
		{	
			m_instance = new LocalNotificationManager();
            
			// On first creation while an activity exists, the launching intent's extras are
			// offered to Unity.
			if(m_instance.isActivityAlive())
			{
				m_instance.checkNotifications();
			}
		}
		return m_instance;
	}
	
	//Activity Life cycle related
	public static void onStart()
	{
		m_isApplicationActive = true;
		m_instance.clearAllNotificationsMessages();
	}
	
	public static void onStop() 
	{
		m_isApplicationActive = false;
	}
	
	public static void onResume()
	{
		m_isApplicationActive = true;
		m_instance.clearAllNotificationsMessages();
	}
	
	public static void onPause()
	{
		m_isApplicationActive = false;
	}
	
	protected boolean isActivityAlive() {
		return UnityPlayer.currentActivity != null;
	}
	
	public void cancelNotification(int notificationId)
	{
		try
		{
	        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, LocalNotificationReceiver.class);
	    	// The request code and target class match scheduleNotification, so the system finds
	    	// the same PendingIntent; extras are ignored when intents are compared.
	    	PendingIntent broadcast = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
	    	alarmManager.cancel(broadcast);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error on cancelling notification on Alarm Manager: " + e.getMessage());
		}
		
		// Kept in a separate try block so that a failure removing the alarm still lets the shown
		// notification be cancelled.
		try
		{
	    	NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.cancel(notificationId);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error on cancelling notification on Notification Manager: " + e.getMessage());
		}
	}
	
	public void checkNotifications()
	{
        Bundle bundle = UnityPlayer.currentActivity.getIntent().getExtras();
        if (bundle != null)
        {
        	String data = bundle.getString("data");
        	// data is null when the extras have no "data" key; unitySendMessage then sends an
        	// empty string.
        	receivedNotification(data);
        }
	}
	
	public boolean receivedNotification(String data)
	{
		// A null activity means no Unity player can take the message; returning false tells the
		// caller to show a system notification instead.
		if( isActivityAlive() && m_isApplicationActive )
		{
		    Log.i(LOG_TAG, "The application is active, so the notification is sent to Unity");
			unitySendMessage("notificationReceived", data);
			
			return true;
		}
		
		return false;
	}
	
	public void scheduleNotification(int id, String title, String summaryMessage, String message, String iconName, int secondsFromNow)
	{
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		Calendar cal = Calendar.getInstance();
		// The offset is added to the current wall-clock time; for example, 3600 fires one hour
		// from now, and RTC_WAKEUP wakes the device at that moment.
		cal.add(Calendar.SECOND, secondsFromNow);
		
		Intent notificationIntent = new Intent(c, LocalNotificationReceiver.class);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra( "summaryMessage", summaryMessage );
		notificationIntent.putExtra("message", message);
		// The id is sent as a string; the receiver parses it back with Integer.parseInt.
		notificationIntent.putExtra("notificationID", Integer.toString(id));
		notificationIntent.putExtra("iconName", iconName);
		
		AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		// With FLAG_UPDATE_CURRENT and the id as the request code, scheduling the same id again
		// updates the extras and replaces the earlier alarm instead of adding a second one.
		PendingIntent broadcast = PendingIntent.getBroadcast(c, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
		
		Log.i(LOG_TAG, "Schedule Notification: " + message);
	}

	public void clearAllNotificationsMessages()
	{
		// Uses the reserved id with a one-second delay; the receiver reads only the id in this
		// case, so the null texts are never shown.
		m_instance.scheduleNotification ( CLEAR_NOTIFICATION_ID, null, null, null, null, 1 );
	}

	protected void unitySendMessage(String method, String data) {
		// Null data becomes an empty string because Unity messages carry a string.
		UnityPlayer.UnitySendMessage("LocalNotificationManager", method, data == null ? "" : data);
	}
}
