// Stand-in for the legacy AdMob SDK's AdSize, which no registry serves: the banner sizes that the
// plug-in picks from, in dp. FULL_WIDTH takes the width the layout offers.
package com.google.ads;

public class AdSize
{
	public static final int FULL_WIDTH = -1;

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_MRECT = new AdSize(300, 250);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	final int mWidth;
	final int mHeight;

	AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}
}
