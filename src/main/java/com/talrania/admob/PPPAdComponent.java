/*
 * Manages one AdMob AdView for an activity. Size, unit id and visibility are set first, and init
 * then builds the AdRequest and the AdView from them. refresh loads an ad and re-arms a timer on a
 * main-looper Handler, which keeps reloading while an interval is set. deinit destroys the view.
 * The size and unit id are read only in init, so a change takes effect only after deinit and a new
 * init.
 */
package com.talrania.admob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

//=====================================================================================
//AdComponent は AdMobのAd機能を提供するパーツです。
//=====================================================================================
public class PPPAdComponent {

    //base
    private static final String TAG = "PPPAdComponent";
    protected Activity	m_ParentActivity;
    //ad
    protected AdView	m_AdView;
    protected AdSize	m_AdSize;
    protected String	m_AdUnitId;
    protected AdRequest	m_AdRequest;
    protected boolean	m_IsVisible;
    protected int		m_RequestInterval;
    /**
     * Bound to the main looper, so the timed refresh runs on the UI thread whichever thread
     * scheduled it.
     */
    protected Handler	m_Handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance lets removeCallbacks cancel any pending refresh by identity.
     */
    protected Runnable	m_AutoRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    
    //////////////////////////////////////////////////////////////////////////////////
    
    public PPPAdComponent(Activity parentActivity){
    	//pref
    	this.m_ParentActivity	= parentActivity;
    	//ad
    	this.m_AdView			= null;
    	this.m_AdSize			= AdSize.BANNER;			//一応デフォルト値0
    	this.m_AdUnitId			= "YOUR_AD_UNIT_ID";		//一応デフォルト値
    	this.m_IsVisible		= false;					//一応デフォルト値false
    }
    //////////////////////////////////////////////////////////////////////////////////////
    
    public boolean init(){
    	// The checks run in order and the first failure is logged; any failure returns false and
    	// leaves every field unchanged.
    	boolean is_init_ok = false;
    	
    	if(this.m_ParentActivity == null){
            Log.d(TAG, "init failed:Parent Activity not found.");
    	} else if(this.m_AdSize == null){
            Log.d(TAG, "init failed:AdSize is not specified.");
    	} else if(this.m_AdUnitId == null){
            Log.d(TAG, "init failed:AdUnitId is not specified.");
    	} else if(this.m_AdView != null){
            Log.d(TAG, "init failed:The exist AdView should be deinit first.");
    	} else {
    		this.m_AdRequest = new AdRequest();
    		this.m_AdView = new AdView(this.m_ParentActivity, this.m_AdSize, this.m_AdUnitId);
    		// Applies a visibility that was recorded by setVisibility before the view existed.
    		this.setVisibility(this.m_IsVisible);
    		is_init_ok = true;
    	}
    	
    	return is_init_ok;
    }
    
    /**
     * Does not cancel a queued refresh; that refresh then finds m_AdView null and does nothing.
     */
    public void deinit(){
    	if(this.m_AdView != null){
    		//AdViewのホームからの削除が必要
    		this.m_AdView.setVisibility(View.GONE);
    		this.m_AdView.destroy();
    		this.m_AdView = null;
    	}
    }
    
    public AdView getAdView(){
    	return this.m_AdView;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    
    public int getAdSize(){
    	// Codes 0 to 3 match setAdSize. SMART_BANNER and any other size read back as 7, so after
    	// setAdSize(5) this returns 7, not 5.
    	int adSize;
		if(this.m_AdSize == AdSize.BANNER)						adSize = 0;
		else if(this.m_AdSize == AdSize.IAB_MRECT)				adSize = 1;
		else if(this.m_AdSize == AdSize.IAB_BANNER)				adSize = 2;
		else if(this.m_AdSize == AdSize.IAB_LEADERBOARD)		adSize = 3;
		else													adSize = 7;
		return adSize;
	}
    
    public void setAdSize(int adSize){
    	switch (adSize) {
		case 0:
			this.m_AdSize = AdSize.BANNER;
			break;
		case 1:
			this.m_AdSize = AdSize.IAB_MRECT;
			break;
		case 2:
			this.m_AdSize = AdSize.IAB_BANNER;
			break;
		case 3:
			this.m_AdSize = AdSize.IAB_LEADERBOARD;
			break;
		default:
			this.m_AdSize = AdSize.SMART_BANNER;
			break;
		}
	}
    
    public void setAdUnitId(String adUnitId){
    	this.m_AdUnitId = adUnitId;
	}
    
    /**
     * Seconds between automatic ad requests while the AdView exists, counted from now and from
     * each refresh. 0 or less stops them.
     */
    public void setRequestInterval(int intervalInSeconds){
        this.m_RequestInterval = intervalInSeconds;
        this.scheduleRefresh();
    }
    
    /**
     * Cancels any pending refresh first, so at most one is queued. It schedules a new one only if
     * an AdView exists. For example, 30 seconds becomes 30000 ms. The 1000L keeps the
     * multiplication in long, so intervals above about 2147483 seconds do not overflow.
     */
    private void scheduleRefresh(){
        this.m_Handler.removeCallbacks(this.m_AutoRefresh);
        if(this.m_RequestInterval > 0 && this.m_AdView != null){
            this.m_Handler.postDelayed(this.m_AutoRefresh, this.m_RequestInterval * 1000L);
        }
    }
    
    /**
     * Each load restarts the countdown, so automatic refreshes continue only through this method
     * calling scheduleRefresh again.
     */
    public void refresh(){
        if(this.m_AdView!=null && this.m_AdRequest!=null) {
        	this.m_AdView.loadAd(this.m_AdRequest);
        	this.scheduleRefresh();
        }
    }
    
    public boolean getVisibility(){
    	// False when no AdView exists; INVISIBLE also counts as not visible.
    	return (this.m_AdView != null) && (this.m_AdView.getVisibility() == View.VISIBLE);
	}
    
    public void setVisibility(boolean isVisible){
    	this.m_IsVisible = isVisible;
    	// The flag is stored even with no AdView so that init can apply it later; hiding uses
    	// GONE, so the banner takes no layout space.
    	if(this.m_AdView != null){
    		if(isVisible){
    			this.m_AdView.setVisibility(View.VISIBLE);
    		} else {
    			this.m_AdView.setVisibility(View.GONE);
    		}
    	}
	}
    
}
