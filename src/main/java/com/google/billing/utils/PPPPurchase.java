/*
 * Wraps a Purchase and, when built from another Purchase, keeps an extended JSON copy for export:
 * the raw purchase JSON with "purchaseToken" replaced by "token" (taken from mToken) and with the
 * item type and signature added.
 */
package com.google.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPPurchase extends Purchase{
	String mExtendedJsonWithSignature;
    /**
     * Leaves mExtendedJsonWithSignature null, so getJson returns null for purchases built this
     * way.
     */
    public PPPPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		super(itemType, jsonPurchaseInfo, signature);
	}

	public PPPPurchase(Purchase srcPurchase) throws JSONException {
		super(srcPurchase.mItemType,srcPurchase.mOriginalJson,srcPurchase.mSignature);
		JSONObject txJson = new JSONObject(srcPurchase.mOriginalJson);
		txJson.put("token", this.mToken);

        if(txJson.has("purchaseToken")){
        	txJson.remove("purchaseToken");
        }

		txJson.put("itemType",this.mItemType);
		// A missing signature becomes the literal "NO SIGNATURE", so the key is always written.
		txJson.put("signature", (srcPurchase.mSignature==null)?"NO SIGNATURE":srcPurchase.mSignature);

        mExtendedJsonWithSignature = txJson.toString();
	}
    public String getJson(){
        return mExtendedJsonWithSignature;
    }
}
