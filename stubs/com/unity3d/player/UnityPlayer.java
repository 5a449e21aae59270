// Stand-in for the Unity engine's UnityPlayer, which the game loads and which is not rebuilt here.
// It holds only what the plug-ins call: the game's activity and the message channel to Unity's
// scripts, which here writes each message to the log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
