/*
 * A process-wide singleton that shows a PPPAdComponent banner at the bottom of a horizontal
 * LinearLayout laid over the Unity activity's content. The constructor looks up the activity once.
 * If the activity is null, both fields stay null and every public method does nothing, with the
 * getters returning -1 or false. init, deinit, reinit, refreshAD and setVisibility post their work
 * to the UI thread. The size, unit id and interval setters call the component on the caller's
 * thread, and size and unit id apply at the next init or reinit.
 */
package com.talrania.admob;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PPPAdMobPlugin {

    private static final String TAG = "PPPAdMobPlugin";
    private static PPPAdMobPlugin _instance = null;
    protected PPPAdComponent m_AdPlayer;
    protected LinearLayout m_Layout;

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * PPPAdMobPlugin を返します。
     */
    public static PPPAdMobPlugin instance() {
        // Created on the first call; a failed activity lookup here leaves the plugin inert for the
        // life of the process.
        if (_instance == null) {
            _instance = new PPPAdMobPlugin();
        }
        return _instance;
    }

    /**
     * PPPAdMobPlugin の初期化を行います。
     */
    private PPPAdMobPlugin() {
        Log.i(TAG, "PPPAdMobPlugin instance created.");
        this.m_AdPlayer = null;
        this.m_Layout = null;

        // init.
        Activity unityActivity = Unity3DUtils.getActivity();
        if (unityActivity != null) {
            Log.d(TAG, "Get UnityPlayerActivity successfully!");
            this.m_AdPlayer = new PPPAdComponent(unityActivity);
            this.m_Layout = new LinearLayout(unityActivity);
            this.m_Layout.setOrientation(LinearLayout.HORIZONTAL);
            this.m_Layout.setGravity(Gravity.BOTTOM);
        } else {
            Log.d(TAG, "Failed to get UnityPlayerActivity successfully!");
        }


    }

    //////////////////////////////////////////////////////////////////////////////////

    protected void initProcedure(final Activity parentActivity) {

        // init.
        boolean trueInitOK = this.m_AdPlayer.init();
        // If the component refuses to init, for example because an AdView still exists, nothing is
        // added to the layout.
        if (trueInitOK) {
            // add layout to unity activity. ( mLayout.getParent() は null のはず... )
            View adView = this.m_AdPlayer.getAdView();
            if (adView != null) {
                // unityの最前面にレイアウトを載せる
                if (this.m_Layout.getParent() == null) {
                    parentActivity.addContentView(this.m_Layout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                }
                // レイアウトの底辺にAdViewを配置する。
                this.m_Layout.addView(adView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Loads the first ad and, if an interval is set, starts the automatic refresh timer.
            this.m_AdPlayer.refresh();
        }

    }

    /**
     * The view is removed from the layout before deinit, because deinit destroys the AdView and
     * clears the reference needed for removeView.
     */
    protected void deinitProcedure() {
        // remove layout from unity activity.
        final View adView = this.m_AdPlayer.getAdView();
        if (adView != null) {
            // レイアウトの底辺からAdViewを除去する
            this.m_Layout.removeView(adView);
        }
        // deinit.
        this.m_AdPlayer.deinit();
    }

    //////////////////////////////////////////////////////////////////////////////////

    public void init() {
        // init.
        if (this.m_AdPlayer != null && this.m_Layout != null) {
            // Looks up the activity again at call time rather than reusing the one the layout was
            // created with.
            final Activity unityActivity = Unity3DUtils.getActivity();
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	initProcedure(unityActivity);
                }
            });
        }
    }

    public void deinit() {
        // deinit.
        if (this.m_AdPlayer != null && this.m_Layout != null) {
            final Activity unityActivity = Unity3DUtils.getActivity();
            // run procedure.
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deinitProcedure();
                }
            });
        }
    }

    public void reinit() {
        // reinit.
        if (this.m_AdPlayer != null && this.m_Layout != null) {
            final Activity unityActivity = Unity3DUtils.getActivity();
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both steps run in one UI task, so no other posted task runs between them and
                    // the view is rebuilt with the current size and unit id.
                    deinitProcedure();
                    initProcedure(unityActivity);
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * 広告サイズを取得します。
     */
    public int getAdSize() {
        // -1 means no component exists, which is distinct from the component's codes 0 to 3 and 7.
        return m_AdPlayer == null ? -1 : m_AdPlayer.getAdSize();
    }

    /**
     * 広告サイズを設定します。
     */
    public void setAdSize(int adSize) {
        if (m_AdPlayer != null) {
            m_AdPlayer.setAdSize(adSize);

        }
    }

    /**
     * 広告ユニットIDを設定します。
     */
    public void setAdUnitID(String adUnitId) {
        if (m_AdPlayer != null) {
            m_AdPlayer.setAdUnitId(adUnitId);
        }
    }

    /**
     * 自動広告更新間隔を設定します。
     */
    public void setRequestInterval(int intervalInSeconds) {
        if (m_AdPlayer != null) {
            // Runs on the caller's thread; the component's Handler is tied to the main looper, so
            // the timer still fires on the UI thread.
            m_AdPlayer.setRequestInterval(intervalInSeconds);
        }
    }

    /**
     * 広告更新を行います. ( UnityThreadから呼ぶメソッド )
     */
    public void refreshAD() {
        if (m_AdPlayer != null) {
            Activity unityActivity = Unity3DUtils.getActivity();
            // Posted because loadAd works on the view, which belongs to the UI thread.
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_AdPlayer.refresh();
                }
            });
        }
    }

    /**
     * visibility を取得します。
     */
    public boolean getVisibility() {
        // Reads the view state directly on the caller's thread, so right after setVisibility it
        // can return the old value until the posted task has run.
        return m_AdPlayer == null ? false : m_AdPlayer.getVisibility();
    }

    /**
     * visibility を設定します。
     */
    public void setVisibility(final boolean isVisible) {
        if (m_AdPlayer != null) {
            final Activity unityActivity = Unity3DUtils.getActivity();
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_AdPlayer.setVisibility(isVisible);
                }
            });
        }
    }
}
