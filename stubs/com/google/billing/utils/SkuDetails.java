// Stand-in for the SKU details class of Google's in-app billing helper, written from its callers:
// the item type and the store's JSON for one product.
package com.google.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String mItemType;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		new JSONObject(jsonSkuDetails);
		mItemType = itemType;
		mJson = jsonSkuDetails;
	}
}
