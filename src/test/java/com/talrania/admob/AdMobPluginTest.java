/*
 * Checks the AdMob banner plug-in inside the Robolectric game activity from PluginTestCase. Before
 * each test the singleton is reset, so no banner or setting carries over from an earlier test.
 * Each test drives the plugin through init, deinit, reinit and its setters, then runs the main
 * looper with idle() so that posted UI work takes effect. It then inspects the banner view and the
 * "AdView" log, where each ad request is one entry.
 */
package com.talrania.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.talrania.PluginTestCase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AdMobPluginTest extends PluginTestCase
{
	private PPPAdMobPlugin plugin;

	@Before
	public void newPlugin()
	{
		// With the static field cleared, instance() builds a fresh plugin.
		ReflectionHelpers.setStaticField(PPPAdMobPlugin.class, "_instance", null);
		plugin = PPPAdMobPlugin.instance();
	}

	private AdView banner()
	{
		// Null once deinit has run, as the deinit test checks.
		return plugin.m_AdPlayer.getAdView();
	}

	/** The ad units for which an ad was requested, in order. */
	private static String requests()
	{
		StringBuilder units = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
		{
			// 22 is the length of "Ad requested for unit ", so only the unit is kept; "Ad
			// requested for unit unit-2" appends "unit-2;".
			if (item.msg.startsWith("Ad requested for unit ")) units.append(item.msg.substring(22)).append(';');
		}
		return units.toString();
	}

	@Test
	public void initPutsOneBannerAtTheBottomOverTheGameAndRequestsAnAd()
	{
		plugin.init();
		// A repeated init must neither add a second banner nor request a second ad, hence one
		// child and one unit below.
		plugin.init();
		idle();
		LinearLayout layout = (LinearLayout) banner().getParent();
		// The banner's layout sits directly in the activity's content view, over the game.
		assertSame(activity.findViewById(android.R.id.content), layout.getParent());
		// The mask drops the horizontal gravity bits so only the vertical placement is compared.
		assertEquals(Gravity.BOTTOM, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertEquals(1, layout.getChildCount());
		assertEquals("YOUR_AD_UNIT_ID;", requests());
	}

	@Test
	public void setVisibilityShowsAndHidesTheBanner()
	{
		assertFalse(plugin.getVisibility());
		// Visibility chosen before init is kept and applied once init creates the banner.
		plugin.setVisibility(true);
		plugin.init();
		idle();
		assertTrue(plugin.getVisibility());
		plugin.setVisibility(false);
		idle();
		assertEquals(View.GONE, banner().getVisibility());
		assertFalse(plugin.getVisibility());
	}

	@Test
	public void setAdSizeAppliesAtReinit()
	{
		plugin.init();
		idle();
		plugin.setAdSize(1);
		plugin.reinit();
		idle();
		// AT_MOST 1000 leaves room enough that the measured size is the banner's own: 300x250 for
		// size code 1 after reinit.
		banner().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, banner().getMeasuredWidth());
		assertEquals(250, banner().getMeasuredHeight());
		assertEquals(1, plugin.getAdSize());
		assertEquals(1, ((LinearLayout) banner().getParent()).getChildCount());
	}

	@Test
	public void getAdSizeGivesTheCodeOfEachSize()
	{
		int[] codes = { 0, 1, 2, 3, 7 };
		for (int i = 0; i < codes.length; i++)
		{
			// Traced: i = 0..3 sets 0..3 and expects the same code back; i = 4 sets 5 and expects
			// 7.
			plugin.setAdSize(i == 4 ? 5 : i);
			assertEquals(codes[i], plugin.getAdSize());
		}
	}

	@Test
	public void setAdUnitIDAppliesAtTheNextInit()
	{
		plugin.init();
		idle();
		plugin.setAdUnitID("unit-2");
		plugin.deinit();
		plugin.init();
		idle();
		// The first ad used the default unit; only the init after deinit used "unit-2".
		assertEquals("YOUR_AD_UNIT_ID;unit-2;", requests());
	}

	@Test
	public void refreshADRequestsAnAdOnlyWhileTheBannerExists()
	{
		// No banner exists yet, so nothing is requested.
		plugin.refreshAD();
		idle();
		assertEquals("", requests());
		plugin.init();
		plugin.refreshAD();
		idle();
		// One request from init and one from refreshAD.
		assertEquals("YOUR_AD_UNIT_ID;YOUR_AD_UNIT_ID;", requests());
	}

	@Test
	public void setRequestIntervalRequestsAdsUntilStopped()
	{
		plugin.init();
		plugin.setRequestInterval(30);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// "a;b;c;".split(";") has 3 entries: init's request plus timer requests at 30 s and 60 s.
		assertEquals(3, requests().split(";").length);

		// An interval of 0 stops the timer, so 61 more seconds add no request.
		plugin.setRequestInterval(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(3, requests().split(";").length);
	}

	@Test
	public void deinitRemovesTheBannerAndInitBringsItBack()
	{
		plugin.init();
		idle();
		LinearLayout layout = (LinearLayout) banner().getParent();
		plugin.deinit();
		idle();
		assertNull(banner());
		assertEquals(0, layout.getChildCount());
		assertFalse(plugin.getVisibility());

		plugin.init();
		idle();
		// init after deinit reuses the same layout rather than adding another.
		assertSame(layout, banner().getParent());
	}
}
