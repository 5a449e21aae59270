/*
 * Connects a Unity game to Android features: photo and video capture or album picks through a
 * proxy activity, progress and alert dialogs, full-screen and inline web views, opening URLs,
 * sharing, and battery readings. Calls from Unity do their UI work on the activity's UI thread
 * through runOnUiThread, and results go back as Unity3DUtils.UnitySendMessage calls to one named
 * game object. A single shared instance keeps state between calls. Resize settings stored by the
 * prompt methods are used later when a result method resizes the returned picture. The progress
 * dialog and the inline web view are kept in fields so later calls can change or remove them, and
 * the inline web view calls do nothing until inlineWebViewShow has created one.
 */
package com.talrania.miscfeature;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talrania.miscfeature.hardware.battery.PowerConnBatteryLevelReceiver;
import com.talrania.miscfeature.utils.GDevImageTool;
import com.talrania.miscfeature.utils.Unity3DUtils;

import java.io.FileNotFoundException;
import java.util.UUID;

public class PPPMiscPlugin 
{	
	/**
	 * Every message this class sends goes to the game object with this name, so the Unity scene
	 * must hold an object named exactly this for the messages to arrive.
	 */
	static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_MiscFeatureEventManager";
	private String _desiredFileName;
	private ProgressDialog _dialog;
	private static PPPMiscPlugin 	_instance;
	private static String TAG = "PPPMiscPlugin";

	/**
	 * Shared by the photo and album flows, so the settings written by the last prompt call are the
	 * ones used to resize the next returned picture.
	 */
	private GDevImageTool m_imgTool = new GDevImageTool();
	private RelativeLayout _webViewLayout;
	private WebView _webView;
    
	
	/**
	 * These defaults give a 512 by 512 target that may grow or shrink the image, and they apply
	 * until a prompt method overwrites them.
	 */
	public PPPMiscPlugin()
	{   
		//set default values
		m_imgTool.setDesiredWidth(512);
		m_imgTool.setDesiredHeight(512);
		m_imgTool._resizeDirection=GDevImageTool.ResizeDirection.EnlargeOrReduce;
		m_imgTool._resizeAspectType = GDevImageTool.ResizeAspectType.Custom;
		
		_desiredFileName = "image.jpg";
	}
	
	/**
	 * Created on first call and then reused, so the state stored by a prompt call is still there
	 * when the matching result method runs on the same object.
	 */
	public static PPPMiscPlugin instance()
	{
		if (_instance == null)
		{
			_instance = new PPPMiscPlugin();
		}
		return _instance;
	}
	
	/*
	 * Activity Results
	 */
	public void photoAlbumItemChosen(String atPath)
	{
		// A null path means no picture came back, so Unity gets albumChooserCancelled with an
		// empty argument.
		if (atPath == null)
		{
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserCancelled", "");
		}
		else
		{
			//resize the picture to our desired size
			Log.i("PPP", "going to resize the file at path: " + atPath);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			// A random UUID name gives each resized copy its own file in the cache dir, so a
			// second pick does not overwrite the first.
			String destImagePath = cacheDir + "/" + UUID.randomUUID().toString() + ".jpg";
			try {
				// Uses the size and resize settings stored by promptForPictureFromAlbum, or the
				// constructor defaults, and Unity receives the new path, not the picked one.
				m_imgTool.resizeImageAtPath(atPath, destImagePath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserSucceeded", destImagePath);
			} catch (FileNotFoundException e) {
				// A missing source file sends the same cancel message as a null path, so Unity
				// sees no separate error case.
				Log.i("PPP", "file could not be found to resize it: " + atPath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserCancelled", "");
			}
		}
	}
	
	public void cameraPhotoTaken(String atPath)
	{
		// Follows the same path as photoAlbumItemChosen but reports through the photoChooser
		// messages.
		if (atPath == null)
		{
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserCancelled", "");
		}
		else
		{
			//resize the picture to our desired size
			Log.i("PPP", "going to resize the file at path: " + atPath);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			String destImagePath = cacheDir + "/" + UUID.randomUUID().toString() + ".jpg";
			try {
				m_imgTool.resizeImageAtPath(atPath, destImagePath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserSucceeded", destImagePath);
			} catch (FileNotFoundException e) {
				Log.i("PPP", "file could not be found to resize it: " + atPath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserCancelled", "");
			}
		}
	}


	/**
	 * Videos are not resized, so the path received is passed on to Unity unchanged.
	 */
	public void videoTaken(String atPath)
	{
		if (atPath == null)
		{
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "videoRecordingCancelled", "");
		}
		else
		{
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "videoRecordingSucceeded", atPath);
		}
	}
	// ==================================
	// Prompt dialogs
	// ==================================
	
	// ----------------------------------------------------
	public void promptToTakePhoto(int desiredWidth, int desiredHeight, int resizeDirection, int resizeAspectType)
	{
		// Stored now because the resize happens later in cameraPhotoTaken, after the camera
		// returns a file.
		m_imgTool.setDesiredWidth(desiredWidth);
		m_imgTool.setDesiredHeight(desiredHeight);
		m_imgTool.setResizeDirection(resizeDirection);
		m_imgTool.setResizeAspectType(resizeAspectType);
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				// PPPProxyActivity is told which flow to run by the "type" extra, which is
				// "camera" here, "album" and "video" in the other prompt methods.
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "camera");
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}
	
	public void promptToTakeVideo(String desiredFileName)
	{
		//make the name end in 3gp, replacing the extension after the last dot if it has a dot
		if(!desiredFileName.endsWith("3gp"))
		{
			if(desiredFileName.contains("."))
			{
				// Keeps everything up to the last dot and adds "3gp", so "clip.webm" becomes
				// "clip.3gp". A name without a dot gets ".3gp" added, so "clip" becomes
				// "clip.3gp". A null name throws here.
				String base = desiredFileName.substring(0,desiredFileName.lastIndexOf('.') + 1);
				desiredFileName = base + "3gp";
			}
			else
			{
				desiredFileName += ".3gp";	
			}
		}
		
		// Kept in a field and read again inside the UI-thread runnable, so a later call that runs
		// before that runnable changes the name it uses.
		_desiredFileName = desiredFileName;
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "video");
				String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
				// For a desired name of "clip", the video path becomes the cache dir plus
				// "/clip.3gp".
				String destFile = cacheDir + "/" + _desiredFileName;
				intent.putExtra("path", destFile);
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}
	
	// ----------------------------------------------------
	public void promptForPictureFromAlbum(int desiredWidth, int desiredHeight, int resizeDirection, int resizeAspectType)
	{		
		//save off all of the flags so that once the activity returns, this info is here
		m_imgTool.setDesiredWidth(desiredWidth);
		m_imgTool.setDesiredHeight(desiredHeight);
		m_imgTool.setResizeDirection(resizeDirection);
		m_imgTool.setResizeAspectType(resizeAspectType);
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "album");
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});		
	}
	
	
	public void showProgressDialog(final String title, final String msg)
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				// Any dialog still shown is dismissed first, so only one progress dialog is open
				// and tracked at a time.
				if (_dialog != null)
				{
					_dialog.dismiss();
					_dialog = null;
				}
				// The last argument makes the dialog indeterminate, showing a spinner with no
				// progress value, and it stays up until hideProgressDialog or the next
				// showProgressDialog.
				_dialog = ProgressDialog.show(Unity3DUtils.getActivity(), title, 
						msg, true);
			}
		});
	}
	
	public void hideProgressDialog()
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				if (_dialog != null)
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		});
	}
	
	public void showAlert(final String title, final String message, final String positiveButton, final String negativeButton)
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				new AlertDialog.Builder(Unity3DUtils.getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// The button's own text is sent as the argument, so Unity tells the two
						// buttons apart by their labels.
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertButtonClicked", positiveButton);
					}
				})
				.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertButtonClicked", negativeButton);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					// Because setCancelable(false) is set below, the back key does not cancel this
					// dialog.
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertCancelled", "");
					}
				})
				.setCancelable(false)
				.show();				
			}
		});
	}
	
	/**
	 * Each reply carries a prefix, "Y," "N," or "C," plus guidStr, so Unity can match the answer
	 * to the box that asked; trueCancelable decides whether the back key can give the "C" reply.
	 */
	public void showMessageBox(final String guidStr, final String title, final String message, final String positiveButton, final String negativeButton, final boolean trueCancelable)
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				new AlertDialog.Builder(Unity3DUtils.getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						Log.d(TAG, "showMessageBox - positiveClicked");
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "Y," + guidStr);
					}
				})
				.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						Log.d(TAG, "showMessageBox - negativeClicked");
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "N," + guidStr);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						Log.d(TAG, "showMessageBox - cancelClicked");
						Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "C," + guidStr);
					}
				})
				.setCancelable(trueCancelable)
				.show();				
			}
		});
	}
	
	/**
	 * Opens the page in its own full-screen activity, unlike the inline web view, which sits on
	 * top of the game view.
	 */
	public void showWebView(final String url)
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPWebViewActivity.class);
				intent.putExtra("url", url);
				Unity3DUtils.getActivity().startActivity(intent);			
			}
		});
	}
	
	/**
	 * The two flags are passed as intent extras for PPPWebViewActivity to read.
	 */
	public void showCustomWebView(final String url, final boolean disableTitle, final boolean disableBackButton)
	{
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPWebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("disableBackButton", disableBackButton);
				intent.putExtra("disableTitle", disableTitle);
				Unity3DUtils.getActivity().startActivity(intent);			
			}
		});
	}
	
	private float getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Unity3DUtils.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// With a density of 1.5, a width of 100 becomes 150 pixels.
		return metrics.density;
	}
	
	public void inlineWebViewShow(final String url, final int x, final int y, final int width, final int height)
	{
		// Only one inline web view is kept, so an open one is closed first; its removal runnable
		// is queued before the one below, so it runs first on the UI thread.
		if (_webViewLayout != null)
		{
			inlineWebViewClose();
		}
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() 
			{
				float density = getScreenDensity();
				// Position and size arrive in density-independent units and are scaled by the
				// density from getScreenDensity.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * density), (int)(height * density));
				// With x = 20 at density 2.0 the left margin is 40 pixels; the int cast drops
				// fractions, so 15 at density 1.5 gives 22.
				lp.leftMargin = (int)(x * density);
				lp.topMargin = (int)(y * density);
								
				_webView = PPPWebViewActivity.createWebView(Unity3DUtils.getActivity());
				// Setting a WebViewClient makes links open inside this view instead of handing
				// them to another app.
				_webView.setWebViewClient(new WebViewClient());
				// The wrapper fills the whole content area, and the web view is placed inside it
				// by the margins in lp.
				_webViewLayout = new RelativeLayout(Unity3DUtils.getActivity());
				_webView.setLayoutParams(lp);		
				_webViewLayout.addView(_webView, lp);
				Unity3DUtils.getActivity().addContentView(_webViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_webView.loadUrl(url);
				Log.i("PPP", "webview is created and in the view hierarchy");
			}
		});
	}
	
	public void inlineWebViewClose()
	{
		// When no inline web view is shown, nothing is queued and the call does nothing.
		if (_webViewLayout != null)
		{
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() 
				{
					_webViewLayout.removeAllViews();
					// The wrapper is detached from the parent that addContentView gave it, and
					// that parent is cast to FrameLayout here.
					FrameLayout frame = (FrameLayout)_webViewLayout.getParent();
					if (frame != null)
						frame.removeView(_webViewLayout);
					
					_webViewLayout.removeAllViews();
					// The web view is destroyed only after it has left the view hierarchy.
					_webView.destroy();
					
					// Clearing both fields makes later setUrl and setFrame calls do nothing and
					// lets inlineWebViewShow skip closing.
					_webViewLayout = null;
					_webView = null;
				}
			});
		}
	}
	
	public void inlineWebViewSetUrl(final String url)
	{
		// Does nothing unless inlineWebViewShow has created a web view.
		if (_webView != null)
		{
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() 
				{
					Log.i("PPP", "webview url changing to: " + url);
					_webView.loadUrl(url);
				}
			});
		}
	}
	
	public void inlineWebViewSetFrame(final int x, final int y, final int width, final int height)
	{
		if (_webView != null)
		{
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() 
				{
					float density = getScreenDensity();

					// Changes the same params object that inlineWebViewShow set, scaled by density
					// as there, and setLayoutParams applies the new frame.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
					lp.leftMargin = (int)(x * density);
					lp.topMargin = (int)(y * density);
					lp.width = (int)(width * density);
					lp.height = (int)(height * density);
					_webView.setLayoutParams(lp);
				}
			});
		}
	}
	
	public String getPackageName()
	{
		Log.d(TAG, "fn getBundleID");
		// Read from the application context of the Unity activity.
		return Unity3DUtils.getActivity().getApplicationContext().getPackageName();
	}
	
	
	public void shellOpenUrl(final String url) 
    {
		Log.d(TAG, "fn shellOpenUrl");
    	Unity3DUtils.getActivity().runOnUiThread(new Runnable() 
    	{			
			@Override
			public void run() 
			{
				// ActivityNotFoundException is thrown when no app can handle the URL; any other
				// failure is caught by the second handler, and both are only logged.
				try
				{
					// create and run an intent to the specified url
					Unity3DUtils.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));					
  		          }
				catch (android.content.ActivityNotFoundException anfe)
				{
					Log.d(TAG, "Failed to create the Action View intent.");
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed to open url.");
				}
			}
    	});
    }
	
	/**
	 * extra and value become one intent extra, and type is the MIME type that decides which apps
	 * the chooser offers.
	 */
	public void shareSend(String extra, String value, String type)
	{
		Log.d(TAG, "fn shareSend");
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(extra, value);
		sendIntent.setType(type);
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {				

			@Override
			public void run() 
			{
				// The chooser lists the matching apps under the title "Share to".
				Unity3DUtils.getActivity().startActivity(Intent.createChooser(sendIntent, "Share to"));
			}
		});
		
	}
	public void shareSendText(String msg)
	{
		Log.d(TAG, "fn shareSendText");
		// Shares msg as plain text through the EXTRA_TEXT extra.
		shareSend(Intent.EXTRA_TEXT, msg, "text/plain");
	}
	
	// ===========================================
	// Battery management
	// ===========================================
	
	public void refreshBatteryInfo()
	{
		final Context u3dActivity = Unity3DUtils.getActivity();
		if (u3dActivity != null)
		{
			// Registering a null receiver for the sticky battery broadcast returns the last
			// battery intent at once, without keeping a receiver registered.
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			final Intent batteryStatus = u3dActivity.getApplicationContext().registerReceiver(null, ifilter);
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() 
				{
					PowerConnBatteryLevelReceiver.refreshBatteryInfo(u3dActivity, batteryStatus);
					// Sent after the refresh, so Unity can call the battery getters below once
					// this message arrives.
					Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "refreshBatteryInfoFinished", "");
				}
			});
		}
	}
	public boolean isBatteryLow()
	{
		// This getter and the three below return what PowerConnBatteryLevelReceiver holds, which
		// refreshBatteryInfo updates.
		return PowerConnBatteryLevelReceiver.isBatteryLow();
	}
	public float getBatteryPercent()
	{
		return PowerConnBatteryLevelReceiver.getBatteryPercent();
	}
	public int getBatteryStatus() {
	    return PowerConnBatteryLevelReceiver.getBatteryStatus();
	}
	public int getBatteryChargingType() {
	    return PowerConnBatteryLevelReceiver.getBatteryChargingType();
	}

}
