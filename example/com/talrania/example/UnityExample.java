package com.talrania.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.talrania.admob.PPPAdMobPlugin;
import com.talrania.googlebilling.PPPUnityGoogleBillingPlugin;
import com.talrania.miscfeature.PPPMiscPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, with Robolectric as the device: the game's activity, a script calling each
 * plug-in's entry, and the messages that come back. Not a test; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The device's part: its battery state, as Android keeps it.
		UnityPlayer.currentActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

		PPPUnityGoogleBillingPlugin billing = PPPUnityGoogleBillingPlugin.getInstance();
		billing.init("YOUR_BASE64_PUBLIC_KEY");
		billing.queryInventory(new String[] { "gold_pack" });
		billing.consumeProduct("gold_pack");

		PPPAdMobPlugin banner = PPPAdMobPlugin.instance();
		banner.init();
		banner.setVisibility(true);

		PPPMiscPlugin misc = PPPMiscPlugin.instance();
		misc.showAlert("Welcome", "Play now?", "Yes", "Later");
		misc.refreshBatteryInfo();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Banner visible: " + banner.getVisibility() + ", size code " + banner.getAdSize());
		System.out.println("Package: " + misc.getPackageName() + ", battery " + misc.getBatteryPercent());
		System.out.println("Messages sent back to Unity:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			System.out.println("  " + item.msg);
		}
	}
}
