/*
 * Wraps SkuDetails and, when built from an existing SkuDetails, stores a copy of its raw JSON with
 * an added "itemType" key; getJson returns that copy.
 */
package com.google.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPSkuDetails extends SkuDetails {
	String mExtendedJson;

    /**
     * Both string constructors leave mExtendedJson null, so getJson returns null for objects built
     * with them.
     */
    public PPPSkuDetails(String jsonSkuDetails) throws JSONException {
        super(jsonSkuDetails);
    }
    public PPPSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        super(itemType, jsonSkuDetails);
    }
    public PPPSkuDetails(SkuDetails srcSkuDetail) throws JSONException{
        super(srcSkuDetail.mItemType,srcSkuDetail.mJson);
        JSONObject jsonObj = new JSONObject(srcSkuDetail.mJson);
        jsonObj.put("itemType", mItemType);
        mExtendedJson = jsonObj.toString();
    }
    public String getItemType(){
        return mItemType;
    }
    public String getJson(){
        return mExtendedJson;
    }
}
