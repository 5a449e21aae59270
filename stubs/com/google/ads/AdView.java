// Stand-in for the legacy AdMob SDK's AdView, which no registry serves. No ad server stands in
// here: the view takes its ad size and shows a plain solid placeholder where the banner goes, and
// each ad request is only logged for its ad unit.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	private static final String TAG = "AdView";

	final AdSize mAdSize;
	final String mAdUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = mAdSize.mWidth == AdSize.FULL_WIDTH
				? MeasureSpec.getSize(widthMeasureSpec)
				: Math.round(mAdSize.mWidth * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(Math.round(mAdSize.mHeight * density), heightMeasureSpec));
	}

	public void loadAd(AdRequest request)
	{
		Log.i(TAG, "Ad requested for unit " + mAdUnitId);
	}

	public void destroy()
	{
		Log.i(TAG, "Destroyed the view of unit " + mAdUnitId);
	}
}
