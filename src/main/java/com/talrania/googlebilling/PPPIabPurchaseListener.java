/*
 * Receives the outcome of a purchase flow. On failure it sends the result message to Unity and
 * stops. On success it adds a copy of the purchase to the shared cache, when that cache exists,
 * and then sends the purchase JSON to Unity.
 */
package com.talrania.googlebilling;

import android.util.Log;

import com.google.billing.utils.IabHelper;
import com.google.billing.utils.IabResult;
import com.google.billing.utils.PPPPurchase;
import com.google.billing.utils.Purchase;
import com.talrania.googlebilling.utils.Unity3DUtils;

import org.json.JSONException;

public class PPPIabPurchaseListener implements IabHelper.OnIabPurchaseFinishedListener
{
	private static String TAG = "PPPIabPurchaseListener";
	private static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_GoogleBillingEventManager";

	protected IPurchaseStorage mPurchaseStorage = null;

	public PPPIabPurchaseListener(IPurchaseStorage pchStorObj)
	{
		mPurchaseStorage = pchStorObj;
	}

	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		// The failure path returns before the cache is touched, so a failed purchase never appears
		// as owned.
		if (result.isFailure())
		{
			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onPurchaseFailure",
					result.getMessage());
					return;
		}
		else
		{
			Log.d(TAG, "Purchase successful.");
		}

		try
		{
			PPPPurchase purchaseCopy = new PPPPurchase(purchase);

			// Save purchase to local cache.
			if (mPurchaseStorage != null
					&& mPurchaseStorage.getPurchaseData() != null)
			{
				// Adds the copy to the live list returned by the storage. The plugin's local
				// already-owned check then rejects buying this SKU again until it is consumed.
				mPurchaseStorage.getPurchaseData().add(purchaseCopy);
			}

			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onPurchaseSuccess",
					purchaseCopy.getJson());
		}
		catch (JSONException e)
		{
			// A JSON error skips the success message entirely, even though the purchase itself
			// succeeded.
			e.printStackTrace();
		}
	}
}
