// Stand-in for the purchase class of Google's in-app billing helper, written from its callers:
// it parses the purchase JSON that Google Play returns.
package com.google.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
