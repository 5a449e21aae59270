/*
 * Handles the results of consuming one purchase or several purchases and tells the Unity game
 * object what happened. Each successful consume removes the matching SKU from the shared purchase
 * cache before the success message is sent. Each failure sends only the SKU. The constructor shows
 * a progress dialog straight away, so it needs a context on the UI thread. Whichever callback runs
 * dismisses the dialog and clears the reference.
 */
package com.talrania.googlebilling;

import android.app.ProgressDialog;
import android.util.Log;

import com.google.billing.utils.IabHelper;
import com.google.billing.utils.IabResult;
import com.google.billing.utils.PPPPurchase;
import com.google.billing.utils.Purchase;
import com.talrania.googlebilling.utils.Unity3DUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class PPPIabConsumeListener
	implements
		IabHelper.OnConsumeFinishedListener,
		IabHelper.OnConsumeMultiFinishedListener
{
	private static String TAG = "PPPIabConsumeListener";
	/**
	 * Name of the Unity game object that receives every consume message sent from this class.
	 */
	private static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_GoogleBillingEventManager";

	protected IPurchaseStorage mPurchaseStorage = null;
	/**
	 * Created in the constructor and set to null after its first dismissal, so a later callback
	 * does not dismiss it again.
	 */
	protected ProgressDialog mPrgsDialog;

	public PPPIabConsumeListener(IPurchaseStorage pchStorObj)
	{
		mPurchaseStorage = pchStorObj;
		// Empty title and message with indeterminate progress. Constructing the listener blocks
		// the UI until a callback runs.
		mPrgsDialog = ProgressDialog.show(Unity3DUtils.getActivity(), "", "", true);
	}

	// Single item consume callback
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		try
		{
			// If building the copy or its JSON throws JSONException, no Unity message is sent, but
			// the dialog is still dismissed below.
			PPPPurchase purchaseCopy = new PPPPurchase(purchase);

			// getSku() may be the product id on the Google play store but not
			// the SKU in your game.

			if (result.isSuccess())
			{
				// Remove consumed item from cache.
				List<Purchase> pchList = mPurchaseStorage.getPurchaseData();
				// Every cached entry whose SKU matches, ignoring case, is removed, so duplicate
				// entries all go. Removing through the iterator keeps the loop valid while the
				// list changes.
				if (mPurchaseStorage != null
					&& pchList != null)
				{
					Iterator<Purchase> pchIterator = pchList.iterator();
					while (pchIterator.hasNext())
					{
						if (purchaseCopy.getSku().equalsIgnoreCase(pchIterator.next().getSku()))
						{
							pchIterator.remove();
						}
					}
				}

				// Post to Unity3D.
				Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onConsumeSuccess",
					purchaseCopy.getJson()
				);
			}
			else
			{
				// The error text is only logged; Unity receives just the SKU so the game can tell
				// which item failed.
				String errMsg = purchaseCopy.getSku() + ":" + result.getMessage();
				Log.d(TAG, String.format("Consumption failed. %1$s", errMsg));

				// Post to Unity3D.
				Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onConsumeFailure",
					purchaseCopy.getSku()
				);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Runs after the try block, so the dialog closes on success, on failure and after a JSON
		// error.
		if (mPrgsDialog != null)
		{
			mPrgsDialog.dismiss();
			mPrgsDialog = null;
		}

		Log.d(TAG, "Single item consumption finished.");
	}

	// Multi item consume callback
	public void onConsumeMultiFinished(List<Purchase> purchases,
		List<IabResult> results)
	{
		Log.d(TAG, "Multi-item consumption finished. Purchases: "
			+ purchases.toString() + ", results: " + results.toString());

		// Results and purchases are paired by index. For example, results[2] is taken to describe
		// purchases[2], so both lists must line up in order and length.
		for (int i = 0; i < results.size(); ++i)
		{
			IabResult result = results.get(i);
			Purchase purchase = purchases.get(i);

			try
			{
				// Each item has its own try block, so a JSON error on one purchase does not stop
				// messages for the remaining ones.
				PPPPurchase purchaseCopy = new PPPPurchase(purchase);

				// getSku() may just be the product id instead of SKU.

				if (result.isSuccess())
				{
					// Remove consumed item from cache.
					List<Purchase> pchList = mPurchaseStorage.getPurchaseData();
					if (mPurchaseStorage != null
						&& pchList != null)
					{
						Iterator<Purchase> pchIterator = pchList.iterator();
						while (pchIterator.hasNext())
						{
							// Same case-insensitive removal as the single-item path. Each
							// successful item sends its own onConsumeSuccess message.
							if (purchaseCopy.getSku().equalsIgnoreCase(pchIterator.next().getSku()))
							{
								pchIterator.remove();
							}
						}
					}

					// Post to Unity3D.
					Unity3DUtils.UnitySendMessage(
						Unity3dMsgHandlerGameObject,
						"onConsumeSuccess",
						purchaseCopy.getJson()
					);
				}
				else
				{
					String errMsg = purchaseCopy.getSku() + ": " + result.getMessage();
					Log.d(TAG, String.format("Consumption failed. %1$s", errMsg));

					// Post to Unity3D.
					Unity3DUtils.UnitySendMessage(
						Unity3dMsgHandlerGameObject,
						"onConsumeFailure",
						purchaseCopy.getSku()
					);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Dismissed once, after every item has been reported.
		if (mPrgsDialog != null)
		{
			mPrgsDialog.dismiss();
			mPrgsDialog = null;
		}
	}
}
