/*
 * Checks the misc plug-in: media picking through PPPProxyActivity, resizing by GDevImageTool,
 * dialogs, web views, URL and share intents, package name and battery state. Pickers are followed
 * intent by intent: started() builds the activity the plugin launched, answer() delivers the
 * camera's or gallery's result to the proxy, and the path sent to Unity is decoded to check its
 * size. jpeg() makes blank pictures, so only their dimensions and bytes matter. The singleton is
 * reset before each test.
 */
package com.talrania.miscfeature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.talrania.PluginTestCase;
import com.talrania.miscfeature.utils.GDevImageTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MiscPluginTest extends PluginTestCase
{
	private PPPMiscPlugin plugin;

	@Before
	public void newPlugin()
	{
		ReflectionHelpers.setStaticField(PPPMiscPlugin.class, "_instance", null);
		plugin = PPPMiscPlugin.instance();
	}

	private File jpeg(int width, int height) throws IOException
	{
		// createTempFile gives each call its own name, so several pictures can exist in one test.
		File file = File.createTempFile("picture", ".jpg", activity.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static String size(String path)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// A "WxH" string lets one assertion compare both sides.
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** Whether this process still holds the file open (Linux lists its open files in /proc/self/fd). */
	private static boolean isOpen(String path) throws IOException
	{
		// Canonical form is needed because the fd links point to resolved paths.
		Path target = new File(path).getCanonicalFile().toPath();
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				// A descriptor listed a moment ago may close before its link is read; that throws
				// and is skipped.
				if (Files.readSymbolicLink(fd.toPath()).equals(target)) return true;
			}
			catch (IOException closedSinceListed)
			{
			}
		}
		return false;
	}

	/** The activity that the plug-in started, built as Android would. */
	private <T extends Activity> T started(Class<T> cls)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Confirms which activity was launched before building it from that very intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The camera's or gallery's answer to the proxy's request; returns that request. */
	private static Intent answer(Activity proxy, int resultCode, Intent data)
	{
		// This takes the request off the queue, so each proxy is answered once.
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		shadowOf(proxy).receiveResult(request, resultCode, data);
		assertTrue(proxy.isFinishing());
		return request;
	}

	@Test
	public void albumPictureComesBackResized() throws Exception
	{
		File picked = jpeg(800, 600);
		plugin.promptForPictureFromAlbum(400, 0, 0, 1);
		Intent request = answer(started(PPPProxyActivity.class), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// The 800x600 pick comes back 400x300, keeping its 4:3 shape.
		assertEquals("400x300", size(sent("albumChooserSucceeded").get(0)));
		// The plugin must have closed the file it wrote.
		assertFalse(isOpen(sent("albumChooserSucceeded").get(0)));
	}

	@Test
	public void cameraPhotoComesBackResized() throws Exception
	{
		plugin.promptToTakePhoto(0, 300, 2, 2);
		PPPProxyActivity proxy = started(PPPProxyActivity.class);
		Intent request = shadowOf(proxy).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The proxy reads a camera photo from this output Uri, so the stream registered here is
		// what it copies; the answer carries no data.
		shadowOf(activity.getContentResolver()).registerInputStream(output, new FileInputStream(jpeg(800, 600)));
		answer(proxy, Activity.RESULT_OK, null);
		// With these settings 800x600 again becomes 400x300.
		assertEquals("400x300", size(sent("photoChooserSucceeded").get(0)));
	}

	@Test
	public void videoComesBackAsA3gpFile() throws Exception
	{
		// Any bytes serve as a recording, since only the copy's bytes are compared.
		File recorded = jpeg(8, 8);
		plugin.promptToTakeVideo("clip.mp4");
		Intent request = answer(started(PPPProxyActivity.class), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.getAction());
		String path = sent("videoRecordingSucceeded").get(0);
		// "clip.mp4" is saved in the cache dir as "clip.3gp".
		assertEquals(new File(activity.getCacheDir(), "clip.3gp").getAbsolutePath(), path);
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void videoNamesEndIn3gp()
	{
		for (String name : new String[] { "clip", "clip.3gp" })
		{
			plugin.promptToTakeVideo(name);
			// Both "clip" and "clip.3gp" end up as "clip.3gp", with no doubled extension.
			assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("path").endsWith("/clip.3gp"));
		}
	}

	@Test
	public void cancelledPickersReportCancelled()
	{
		plugin.promptForPictureFromAlbum(0, 0, 0, 0);
		answer(started(PPPProxyActivity.class), Activity.RESULT_CANCELED, null);
		plugin.promptToTakePhoto(0, 0, 0, 0);
		answer(started(PPPProxyActivity.class), Activity.RESULT_CANCELED, null);
		plugin.promptToTakeVideo("clip");
		answer(started(PPPProxyActivity.class), Activity.RESULT_CANCELED, null);
		assertEquals(1, sent("albumChooserCancelled").size());
		assertEquals(1, sent("photoChooserCancelled").size());
		// A cancel sends a null path, which each picker reports as its own cancel message, once
		// each.
		assertEquals(1, sent("videoRecordingCancelled").size());
	}

	/** An 800x600 picture resized with these settings. */
	private String resized(int width, int height, int direction, int aspect) throws Exception
	{
		GDevImageTool tool = new GDevImageTool();
		tool.setDesiredWidth(width);
		tool.setDesiredHeight(height);
		tool.setResizeDirection(direction);
		tool.setResizeAspectType(aspect);
		File dest = new File(activity.getCacheDir(), "resized.jpg");
		tool.resizeImageAtPath(jpeg(800, 600).getPath(), dest.getPath());
		return size(dest.getPath());
	}

	@Test
	public void resizeFollowsAspectTypeAndDirection() throws Exception
	{
		// A height of 0 leaves 600 unchanged while the width becomes 400.
		assertEquals("400x600", resized(400, 0, 0, 0));
		// In a 400x400 box, type 3 gives the largest 4:3 size inside it, 400x300; type 4 the
		// smallest covering it, 800*400/600 = 533.3, giving 533x400.
		assertEquals("400x300", resized(400, 400, 0, 3));
		assertEquals("533x400", resized(400, 400, 0, 4));
		// Direction 1 leaves a picture that would shrink as it is, direction 2 one that would
		// grow, and direction 1 does enlarge to 1600x1200.
		assertEquals("800x600", resized(400, 300, 1, 0));
		assertEquals("800x600", resized(1600, 1200, 2, 0));
		assertEquals("1600x1200", resized(1600, 1200, 1, 0));
	}

	@Test
	public void withoutASizeEachPictureKeepsItsOwn() throws Exception
	{
		GDevImageTool tool = new GDevImageTool();
		File dest = new File(activity.getCacheDir(), "resized.jpg");
		tool.resizeImageAtPath(jpeg(800, 600).getPath(), dest.getPath());
		tool.resizeImageAtPath(jpeg(300, 400).getPath(), dest.getPath());
		// The second picture keeps 300x400, so the first one's size is not kept as a target.
		assertEquals("300x400", size(dest.getPath()));
	}

	@Test
	public void progressDialogShowsAndHides()
	{
		plugin.showProgressDialog("Saving", "Please wait");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		plugin.hideProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showAlertAnswersTheButtonText()
	{
		plugin.showAlert("Quit", "Sure?", "Yes", "No");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The message is the text of the clicked button.
		assertEquals(Arrays.asList("No"), sent("alertButtonClicked"));
	}

	@Test
	public void showMessageBoxAnswersWithItsGuid()
	{
		plugin.showMessageBox("g1", "T", "M", "OK", "Cancel", true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		plugin.showMessageBox("g2", "T", "M", "OK", "Cancel", true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		plugin.showMessageBox("g3", "T", "M", "OK", "Cancel", true);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// Yes, No and a cancel answer as "Y", "N" and "C", each followed by the call's guid.
		assertEquals(Arrays.asList("Y,g1", "N,g2", "C,g3"), sent("msgBoxEvent"));
	}

	@Test
	public void showWebViewOpensTheUrlAndBackCloses()
	{
		plugin.showWebView("https://example.com/");
		PPPWebViewActivity page = started(PPPWebViewActivity.class);
		// The activity's web view is the first child of its content view.
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
		// The title bar stays unless disabled.
		assertNotNull(page.getActionBar());
		page.onBackPressed();
		// With no page history, back closes the activity.
		assertTrue(page.isFinishing());
	}

	@Test
	public void showCustomWebViewCanHideTheTitleAndDisableBack()
	{
		plugin.showCustomWebView("https://example.com/", true, true);
		PPPWebViewActivity page = started(PPPWebViewActivity.class);
		assertNull(page.getActionBar());
		page.onBackPressed();
		// Back is ignored when disabled.
		assertFalse(page.isFinishing());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void inlineWebViewShowsMovesAndCloses()
	{
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		plugin.inlineWebViewShow("https://example.com/", 10, 20, 100, 50);
		// The inline web view's layout is the latest child added to the content view.
		RelativeLayout layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
		WebView webView = (WebView) layout.getChildAt(0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// Under hdpi the density is 1.5, so the frame 10,20,100,50 becomes 15,30,150,75.
		assertEquals(Arrays.asList(15, 30, 150, 75), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());

		plugin.inlineWebViewSetUrl("https://example.com/2");
		plugin.inlineWebViewSetFrame(0, 4, 50, 60);
		lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// The same scaling gives 0,4,50,60 as 0,6,75,90, applied to the web view already shown.
		assertEquals(Arrays.asList(0, 6, 75, 90), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals("https://example.com/2", shadowOf(webView).getLastLoadedUrl());

		plugin.inlineWebViewClose();
		// Closing removes the whole layout from the content view.
		assertEquals(-1, content.indexOfChild(layout));
	}

	@Test
	public void getPackageNameGivesTheAppsPackage()
	{
		assertEquals(activity.getApplication().getPackageName(), plugin.getPackageName());
	}

	@Test
	public void shellOpenUrlViewsTheUrl()
	{
		plugin.shellOpenUrl("https://example.com/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/", intent.getDataString());
	}

	@Test
	public void shareSendTextOffersPlainText()
	{
		plugin.shareSendText("Look at my score");
		// The share intent is carried as EXTRA_INTENT of the started intent.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Look at my score", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void setBattery(int level, int status, int plugged)
	{
		// Sent sticky so that a later read of the battery state finds it; a scale of 100 makes a
		// level of 45 read as 0.45.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	@Test
	public void refreshBatteryInfoReadsTheCurrentBattery()
	{
		setBattery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		plugin.refreshBatteryInfo();
		assertEquals(1, sent("refreshBatteryInfoFinished").size());
		assertEquals(0.45f, plugin.getBatteryPercent(), 1e-6);
		// 2 is Android's value for charging and for USB power.
		assertEquals(2, plugin.getBatteryStatus());
		assertEquals(2, plugin.getBatteryChargingType());
	}

	@Test
	public void batteryBroadcastsReachTheReceiver()
	{
		// Low and okay broadcasts turn the low flag on and off.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle();
		assertTrue(plugin.isBatteryLow());
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		idle();
		assertFalse(plugin.isBatteryLow());

		setBattery(100, BatteryManager.BATTERY_STATUS_FULL, 0);
		// Power disconnected makes the plugin reread the sticky state: 100/100 gives 1, full
		// status gives 5, and no power source gives -1.
		activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idle();
		assertEquals(1f, plugin.getBatteryPercent(), 1e-6);
		assertEquals(5, plugin.getBatteryStatus());
		assertEquals(-1, plugin.getBatteryChargingType());
	}
}
