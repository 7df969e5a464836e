/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): holds the current
 * activity and prints each message sent to a Unity object, keeping them for the host to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as "object method text". */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
