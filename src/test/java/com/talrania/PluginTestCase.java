package com.talrania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for the plug-in tests: a game activity, and the messages sent back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase
{
	protected Activity activity;

	@Before
	public void startGame()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/** The messages sent to Unity under this method name, in order. */
	protected static List<String> sent(String method)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			int split = item.msg.indexOf(": ");
			if (item.msg.substring(0, split).endsWith("." + method))
			{
				messages.add(item.msg.substring(split + 2));
			}
		}
		return messages;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
