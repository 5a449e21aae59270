package com.talrania.admob;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's link to Unity3D: the game's activity.
 */
public class Unity3DUtils
{
	public static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}
}
