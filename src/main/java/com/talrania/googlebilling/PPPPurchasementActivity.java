package com.talrania.googlebilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.billing.utils.IabHelper;

// This activity is used for invoke handleActivityResult().
// If you have your own activity that customed by yourself, dont forget to call handleActivityResult() in onActivityResult().
public class PPPPurchasementActivity extends Activity
{
    /**
     * handleActivityResult in the abort path reuses this code, so it must match the one given to
     * launchPurchaseFlow.
     */
    private static final int RC_REQUEST = 10001; // arbitrary value needed for
                                                 // calling libs
    private static final String TAG = "PPPPurchasementActivity";
    /**
     * Instance field, so it only stops onCreate from running twice on the same instance.
     */
    private boolean mIsCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "fn PPPPurchasementActivity() is called.");

        // Create activity without any display.
        if (mIsCreated)
        {
            Log.i(TAG, "PPPPurchasementActivity is already created."
                    + "It should not be created again.");
            return;
        }
        else
        {
            mIsCreated = true;
        }

        // Check state here.
        PPPUnityGoogleBillingPlugin pppPluginObj = PPPUnityGoogleBillingPlugin.getInstance();
        if (pppPluginObj == null)
        {
            Log.d(TAG, "Purchase aborted! Cannot get instance of PPPUnityGoogleBillingPlugin!");
            finish();
            return;
        }

        IabHelper iabHelperObj = pppPluginObj.getIabHelper();
        if (iabHelperObj == null)
        {
            Log.d(TAG, "Purchase aborted! PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
            finish();
            return;
        }

        // Start purchase flow.
        try
        {
            // Obtain intent data.
            String itemType = getIntent().getExtras().getString("itemType");
            String sku = getIntent().getExtras().getString("sku");
            String devPayload = getIntent().getExtras().getString("devPayload");
            Log.i(TAG, String.format("Intent data received." +
                    "sku: %1$s devPayload: %2$s",
                    sku,
                    devPayload));

            // Any other itemType, including null, is launched as an in-app product.
            if ("subs".equals(itemType))
            {
                // Subscription SKU purchase.
                iabHelperObj.launchPurchaseFlow(
                        this,
                        sku,
                        "subs",
                        RC_REQUEST,
                        new PPPIabPurchaseListener(pppPluginObj),
                        devPayload);
            }
            else
            {
                // In-app product purchase.
                iabHelperObj.launchPurchaseFlow(
                        this,
                        sku,
                        "inapp",
                        RC_REQUEST,
                        new PPPIabPurchaseListener(pppPluginObj),
                        devPayload);
            }
        }
        catch (Exception e)
        {
            // Might be "Can't start async operation (launchPurchaseFlow) during another async operation (" + operation + ")."
            // Catch unknown exception to avoid force close!
            Log.i(TAG, "Unknown exception on purchasing: " + e.getMessage());
            Log.i(TAG, "Manually end the async operation in IabHelper with null data set in purpose.");
            // A canceled result with null data ends the helper's pending async operation, so the
            // next purchase is not blocked. RC_REQUEST must match the launch code.
            iabHelperObj.handleActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Every path ends in finish(), so this activity never stays on top of the game after a result
     * arrives.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, String.format("fn onActivityResult() is called. " +
                "requestCode:%1$d resultcode:%2$d data:%3$s",
                requestCode,
                resultCode,
                data));

        // Pass on the activity result to the helper for handling
        // Check state here.
        PPPUnityGoogleBillingPlugin pppPluginObj = PPPUnityGoogleBillingPlugin.getInstance();
        if (pppPluginObj == null)
        {
            Log.d(TAG, "Processing purchasement result aborted! Cannot get instance of PPPUnityGoogleBillingPlugin!");
            finish();
            return;
        }

        IabHelper iabHelperObj = pppPluginObj.getIabHelper();
        if (iabHelperObj == null)
        {
            Log.d(TAG, "Processing purchasement result aborted! PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
            finish();
            return;
        }

        // Do activity result handling.
        if (!iabHelperObj.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d(TAG, "Processing purchasement result successfully!");
        }

        // MUST finish the calling activity.
        finish();
    }
}
