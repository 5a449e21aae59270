/*
 * Handles the result of an inventory query. On success it marks the query finished, replaces the
 * shared purchase cache with every purchase in the inventory, and sends the inventory JSON to
 * Unity. On failure it sends the error message and leaves the flag and the cache as they were.
 * Like the consume listener, it shows a progress dialog when it is built and dismisses it when the
 * callback runs.
 */
package com.talrania.googlebilling;

import android.app.ProgressDialog;
import android.util.Log;

import com.google.billing.utils.IabHelper;
import com.google.billing.utils.IabResult;
import com.google.billing.utils.Inventory;
import com.google.billing.utils.PPPInventory;
import com.talrania.googlebilling.utils.Unity3DUtils;

public class PPPQueryInventoryListener implements IabHelper.QueryInventoryFinishedListener
{
	private static String TAG = "PPPQueryInventoryListener";
	private static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_GoogleBillingEventManager";

	protected IQueryStateStorage mQueryStateStorage = null;
	protected IPurchaseStorage mPurchaseStorage = null;
	protected ProgressDialog mPrgsDialog;

	public PPPQueryInventoryListener(IQueryStateStorage qsStorObj, IPurchaseStorage pchStorObj)
	{
		mQueryStateStorage = qsStorObj;
		mPurchaseStorage = pchStorObj;
		// The plugin builds this listener inside runOnUiThread because the dialog is shown here.
		mPrgsDialog = ProgressDialog.show(Unity3DUtils.getActivity(), "", "", true);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv)
	{
		Log.d(TAG, "Query inventory finished.");

		if (result.isSuccess())
		{
			Log.d(TAG, "Query inventory was successful.");

			PPPInventory pppInv = new PPPInventory(inv);

			if (mQueryStateStorage != null)
			{
				// Only a successful query sets this flag. Purchase and consume requests log a
				// warning while it is still false.
				mQueryStateStorage.setIsQueryInventoryFinished(true);
			}

			// Save product data to local cache.
			if (mPurchaseStorage != null)
			{
				// Replaces the whole cache rather than merging, so items held only locally before
				// the query are dropped.
				mPurchaseStorage.setPurchaseData(pppInv.getAllPurchases());
			}

			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onQueryInventorySuccess",
					pppInv.getJson());
		}
		else
		{
			Log.d(TAG, "Failed to query inventory: " + result);

			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onQueryInventoryFailure",
				result.getMessage()
			);
		}

		if (mPrgsDialog != null)
		{
			mPrgsDialog.dismiss();
			mPrgsDialog = null;
		}
	}
}
