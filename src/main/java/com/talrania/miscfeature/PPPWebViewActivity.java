package com.talrania.miscfeature;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra "url". "disableTitle" hides the title bar; "disableBackButton" makes
 * the back key do nothing, otherwise it goes back in the page's history, then closes.
 */
public class PPPWebViewActivity extends Activity
{
	private WebView mWebView;
	private boolean mDisableBackButton;

	/**
	 * The web view of this activity and of the plugin's inline web view, with JavaScript on. Each
	 * caller sets a WebViewClient, so that links open inside it.
	 */
	public static WebView createWebView(Activity activity)
	{
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("disableTitle", false))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		mDisableBackButton = getIntent().getBooleanExtra("disableBackButton", false);

		mWebView = createWebView(this);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed()
	{
		if (mDisableBackButton)
		{
			return;
		}
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
