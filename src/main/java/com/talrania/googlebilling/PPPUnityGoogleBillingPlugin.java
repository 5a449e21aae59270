/*
 * Singleton bridge that Unity calls to drive in-app billing. It owns the helper, two state flags
 * and the owned-purchase cache, and it acts as the storage for every listener it creates. Call
 * init first: setup runs asynchronously and, when it finishes, the setup listener sets the init
 * flag. Query, purchase and consume requests return early until that flag is true and a helper
 * exists. A purchase is started through a separate activity that reads the item type, SKU and
 * payload from intent extras. Purchases and consumes are checked against the local cache first,
 * and the listeners then keep that cache up to date.
 */
package com.talrania.googlebilling;

import android.content.Intent;
import android.util.Log;

import com.google.billing.utils.IabHelper;
import com.google.billing.utils.Purchase;
import com.talrania.googlebilling.utils.Unity3DUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PPPUnityGoogleBillingPlugin
	implements
		IQueryStateStorage,
		IPurchaseStorage,
		ISetupStateStorage
{
	private static String TAG = "PPPUnityGoogleBillingPlugin";
	private static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_GoogleBillingEventManager";
	
	// Singleton stuff
	private static PPPUnityGoogleBillingPlugin sInstance = null;

	/**
	 * Lazily creates the single instance on first call. The purchase activity and the consume
	 * listeners reach the shared state through this method.
	 */
	public static PPPUnityGoogleBillingPlugin getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new PPPUnityGoogleBillingPlugin();
		}
		return sInstance;
	}

	private PPPUnityGoogleBillingPlugin()
	{
	}

	// Common data members//////////////////////////////////////////////////////
	// The helper object
	private IabHelper mHelper = null;
	private boolean mIsIabInitializedOK = false;
	private boolean mIsQueryInventoryFinished = false;

	// Our owned items
	private List<Purchase> mPurchasesList = null;

	// Common data members end//////////////////////////////////////////////////

	private boolean _isInitializedOK()
	{
		// Ready only when a helper exists and the setup listener reported success. After deinit,
		// the null helper makes this false.
		return (mHelper != null)
				&& getIsInitOK();
	}

	public IabHelper getIabHelper()
	{
		return mHelper;
	}

	//
	// IAB OPERATION//////////////////////////////////////////////////
	//
	public void init(String base64EncodedPublicKey)
	{
		init(base64EncodedPublicKey, false);
	}

	public void init(
			String base64EncodedPublicKey,
			boolean enableDebug)
	{
		Log.d(TAG, "fn init():"
				+ base64EncodedPublicKey);

		// Init data.
		setIsInitOK(false);
		// A fresh empty list lets the local ownership checks run before any query. Calling init
		// again also discards the previous cache.
		mPurchasesList = new ArrayList<Purchase>();
		setIsQueryInventoryFinished(false);

		// Create and initialize the IabHelper object.
		// !!!!!!!!!!!!!!!BE CAREFUL THAT THE CONTEXT
		// SHOULD BE AN ACTIVITY INSTEAD OF NORMAL CONTEXT!!!!!!!!!!!!!!!!
		Log.d(TAG, "Creating IAB helper.");
		// Needs the Unity activity, which the purchase flow relies on.
		mHelper = new IabHelper(Unity3DUtils.getActivity(), base64EncodedPublicKey);

		// Enable debug logging (for a production application, you should set
		// this to false)
		mHelper.enableDebugLogging(enableDebug);

		// Start setup.
		// This is asynchronous and the specified listener will be called
		// once setup completes.
		Log.d(TAG, "Starting setup.");
		// Passes this plugin as the setup-state storage, so the listener's result flips the gate
		// used by every operation.
		mHelper.startSetup(new PPPIabSetupListener(this));
	}

	public void deinit()
	{
		Log.d(TAG, "fn deinit()");

		// Only the init flag and the helper are reset here; the purchase cache and the query flag
		// keep their values.
		setIsInitOK(false);

		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	//
	// PRODUCT/PURCHASE INFO QUERYING MANAGEMENT/////////////////////////////
	//
	public void queryInventory()
	{
		// A null SKU array gives the helper a null list instead of an empty one.
		queryInventory(null);
	}

	public void queryInventory(final String[] skus)
	{
		Log.i(TAG, "fn queryInventory():"
				+ (skus == null ? "" : skus.toString()));

		if (!_isInitializedOK())
		{
			Log.i(TAG, "PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
			return;
		}

		// The plugin serves as both the query-state storage and the purchase storage for the
		// listener.
		final PPPUnityGoogleBillingPlugin plugin = this;
		// Runs on the UI thread because the listener shows its progress dialog when it is
		// constructed.
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Get the details of skus (if there's any) and start querying.
				mHelper.queryInventoryAsync(
						true,
						skus == null ? null : Arrays.asList(skus),
						new PPPQueryInventoryListener(plugin, plugin));
			}
		});
	}

	//
	// PURCHASEMENT OPERATION/////////////////////////////////////
	//
	public void purchaseProductINAPP(String sku, String devPayload)
	{
		purchaseProduct("inapp", sku, devPayload);
	}

	public void purchaseProductSUBS(String sku, String devPayload)
	{
		purchaseProduct("subs", sku, devPayload);
	}

	protected void purchaseProduct(final String itemType, final String sku, final String devPayload)
	{
		Log.d(TAG, "fn purchaseProduct():"
				+ itemType
				+ "|" + sku
				+ "|" + devPayload);

		if (!_isInitializedOK())
		{
			Log.i(TAG, "PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
			return;
		}

		// Only a warning: the purchase still goes ahead with whatever the cache holds.
		if (!getIsQueryInventoryFinished())
		{
			Log.w(TAG, "Inventory query is not done yet.This may lead unknown error in purchasing code logic.");
		}

		// Local (client-side) verification:
		// fail if user has already owned this item locally.
		for (Purchase pch : mPurchasesList)
		{
			// The comparison ignores case. For example, a request for "gem_pack" is rejected when
			// the cache holds "GEM_PACK", and no activity is started.
			if (sku.equalsIgnoreCase(pch.getSku()))
			{
				String _errMsg = String.format("Local verification failed:Item \" %1$s\" has already been purchased:", sku);

				Log.i(TAG, _errMsg);

				// Post to Unity3D.
				Unity3DUtils.UnitySendMessage(
					Unity3dMsgHandlerGameObject,
					"onPurchaseFailure_ItemAlreadyOwned",
					_errMsg
				);

				return;
			}
		}

		// Run purschasement process on main thread.
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Use special activity to handle purchasing.
				Intent ittPchAct = new Intent(Unity3DUtils.getActivity(), PPPPurchasementActivity.class);
				ittPchAct.putExtra("itemType", itemType);
				ittPchAct.putExtra("sku", sku);
				ittPchAct.putExtra("devPayload", devPayload);
				Unity3DUtils.getActivity().startActivity(ittPchAct);
			}
		});
	}

	//
	// PRODUCT CONSUMPTION OPERATION//////////////////////////////
	//
	public void consumeProduct(final String sku)
	{
		Log.d(TAG, "fn consumeProduct:"
				+ sku);

		if (!_isInitializedOK())
		{
			Log.i(TAG, "PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
			return;
		}

		if (!getIsQueryInventoryFinished())
		{
			Log.w(TAG, "Inventory query is not done yet.This may lead unknown error in purchasing code logic.");
		}

		// Find the purchase.
		Purchase tmpPch = null;
		if (mPurchasesList == null
				|| mPurchasesList.size() == 0)
		{
			Log.e(TAG, "PurchasesList is empty.Nothing can be consumable.");
		}
		else
		{
			for (Purchase p : mPurchasesList)
			{
				// The loop does not stop at the first match, so when SKUs are duplicated the last
				// matching purchase is the one consumed.
				if (p.getSku().equalsIgnoreCase(sku))
				{
					tmpPch = p;
				}
			}
		}

		if (tmpPch == null)
		{
			String errMsg = String.format("Local verification failed:Can not consume an item that is not purchased. Item SKU: %1$s", sku);

			// Post to Unity3D.
			Log.i(TAG, errMsg);
			// Unity receives only the SKU; the longer message goes to the log.
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onConsumeFailure_ItemNotOwned",
				sku
			);
		}
		else
		{
			// Run consumption process on main thread.
			final Purchase pch = tmpPch;
			Unity3DUtils.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Run consumption process.
					// The progress dialog box will be automatically created and
					// be destroyed by PPPIabConsumeListener.
					mHelper.consumeAsync(pch, new PPPIabConsumeListener(PPPUnityGoogleBillingPlugin.getInstance()));
				}
			});
		}
	}

	public void consumeProducts(String[] skus)
	{
		Log.d(TAG, "fn consumeProduct:"
				+ Arrays.toString(skus));

		if (!_isInitializedOK())
		{
			Log.i(TAG, "PPPGoogleBilling is not initialized or Google Play Billing Service is not running.");
			return;
		}

		if (!getIsQueryInventoryFinished())
		{
			Log.w(TAG, "Inventory query is not done yet.This may lead unknown error in purchasing code logic.");
		}

		// Find valid purchases.
		final List<Purchase> validPurchases = new ArrayList<Purchase>();

		if (skus == null
				|| skus.length == 0)
		{
			Log.e(TAG, "Target consume product list is empty.There's nothing to be consumed.");
		}
		else if (mPurchasesList == null
				|| mPurchasesList.size() == 0)
		{
			Log.e(TAG, "PurchasesList is empty.Nothing can be consumable.");
		}
		// Verify by traversing purchased return & target skus list.
		else
		{
			// Each requested SKU contributes at most one purchase. For example, the request
			// {"a","b"} against a cache holding only "a" gives 1 valid purchase against 2
			// requested, so the count check below rejects the whole batch.
			for (String sku : skus)
			{
				Purchase tmpPch = null;
				for (Purchase p : mPurchasesList)
				{
					if (p.getSku().equalsIgnoreCase(sku))
					{
						tmpPch = p;
					}
				}

				if (tmpPch != null)
				{
					validPurchases.add(tmpPch);
				}
			}
		}

		// An empty or null request is reported to Unity even though the search above was skipped.
		if (skus == null
				|| skus.length == 0)
		{
			String errMsg = "Local verification failed:Target consume item list is empty.Nothing can be consumed.";

			// Post to Unity3D.
			Log.i(TAG, errMsg);
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onConsumeMultiFailure_ItemNotOwned",
				""
			);
		}
		// Check again for the real validity.
		else if (validPurchases.size() != skus.length)
		{
			String errMsg = String.format("Local verification failed:Request to consume %1$d items but only %2$d items is valid to be consumed.", skus.length, validPurchases.size());

			// Post to Unity3D.
			Log.i(TAG, errMsg);
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onConsumeMultiFailure_ItemNotOwned",
				""
			);
		}
		else
		{
			// Run consumption process on main thread.
			Unity3DUtils.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// validPurchases is final so the Runnable can capture it. Its order matches
					// the request order, which the multi-consume callback pairs with the results
					// by index.
					mHelper.consumeAsync(validPurchases, new PPPIabConsumeListener(PPPUnityGoogleBillingPlugin.getInstance()));
				}
			});
		}
	}

	// IQueryStateStorage/////////////////////////////////////
	public boolean getIsQueryInventoryFinished()
	{
		return mIsQueryInventoryFinished;
	}

	public void setIsQueryInventoryFinished(boolean trueQueryFinished)
	{
		mIsQueryInventoryFinished = trueQueryFinished;
	}

	// IPurchaseStorage/////////////////////////////////////
	public List<Purchase> getPurchaseData()
	{
		// Returns the live list, not a copy. The purchase and consume listeners change it in
		// place.
		return mPurchasesList;
	}

	public void setPurchaseData(List<Purchase> purchasesList)
	{
		// The query listener replaces the cache through this setter.
		mPurchasesList = purchasesList;
	}

	// ISetupStateStorage/////////////////////////////////////
	public boolean getIsInitOK()
	{
		return mIsIabInitializedOK;
	}

	public void setIsInitOK(boolean trueInitOK)
	{
		mIsIabInitializedOK = trueInitOK;
	}

}
