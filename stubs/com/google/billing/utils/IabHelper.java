// Stand-in for Google's in-app billing helper and the Google Play billing service behind it,
// which are not rebuilt here. Written from its callers, it answers unpaid: setup succeeds, a query
// lists only the purchases that this helper has seen verified and not yet consumed, and gives each
// SKU asked as details holding only its "productId" and "type" "inapp" (no product catalogue stands
// in here, so no price, title or description). The purchase flow starts the store's purchase
// screen for a result; nothing here answers it. A result counts only when its purchase data
// verifies against the public key given at construction.
package com.google.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	// The store's purchase screen, and the extras of its result.
	public static final String ACTION_PURCHASE = "com.google.billing.utils.PURCHASE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	boolean mDebugLog = false;
	String mSignatureBase64;
	// Owned and not consumed, keyed by purchase token.
	Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();

	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String msg)
	{
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		logDebug("Setup finished, billing supported.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose()
	{
		logDebug("Disposing.");
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		logDebug("Querying owned items, SKU details asked for: " + moreSkus);
		Inventory inv = new Inventory();
		for (Purchase p : mOwned.values())
		{
			inv.mPurchaseMap.put(p.getSku(), p);
		}
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		if (querySkuDetails && moreSkus != null)
		{
			try
			{
				for (String sku : moreSkus)
				{
					inv.mSkuMap.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp").toString()));
				}
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to build SKU details.");
			}
		}
		listener.onQueryInventoryFinished(result, inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE)
				.putExtra("sku", sku)
				.putExtra("itemType", itemType)
				.putExtra("developerPayload", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode) return false;

		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		IabResult result;
		if (resultCode != Activity.RESULT_OK)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		}
		else if (purchaseData == null || dataSignature == null)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
		}
		else if (!verifyPurchase(purchaseData, dataSignature))
		{
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		}
		else
		{
			try
			{
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				mOwned.put(purchase.mToken, purchase);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// RSA signature of the purchase data, key and signature in Base64, as Google Play signs it.
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases)
		{
			results.add(consume(p));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	IabResult consume(Purchase purchase)
	{
		if (mOwned.remove(purchase.mToken) == null)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}
}
