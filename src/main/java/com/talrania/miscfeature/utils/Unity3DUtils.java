package com.talrania.miscfeature.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's link to Unity3D: the game's activity, and messages to its script objects.
 */
public class Unity3DUtils
{
	public static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		UnityPlayer.UnitySendMessage(gameObject, methodName, message);
	}
}
