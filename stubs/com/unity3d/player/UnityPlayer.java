// Stand-in for the Unity engine's player class (a host, not rebuilt here; no registry serves it),
// with only what the plug-in uses. A real game ships the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	// The host sets this to the game's activity.
	public static Activity currentActivity;

	// Unity would call method on the named game object; here the message shows as a log line.
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
