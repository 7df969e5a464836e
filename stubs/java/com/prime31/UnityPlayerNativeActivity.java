/*
 * Stand-in for prime31's native Unity activity (a Unity plug-in, not served): the Unity player
 * activity stand-in under prime31's name.
 */
package com.prime31;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
