/*
 * Copies an Inventory and wraps each of its SKU and purchase entries as PPPSkuDetails and
 * PPPPurchase, then serializes those wrappers into one JSON string. The copy constructor fills the
 * inherited maps first, then converts each entry into the parallel PPP maps under the same SKU
 * key. getJson reads only the PPP maps. An entry that fails conversion is logged and left out of
 * the PPP maps, so it stays in the inherited maps but never reaches the JSON.
 */
package com.google.billing.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPInventory extends Inventory{
	private static String TAG = "PPPInventory";
	/**
	 * Parallel to mSkuMap and keyed by the same SKU, but holds only the entries that converted
	 * without a JSONException.
	 */
	Map<String, PPPSkuDetails> mPPPSkuMap;
	Map<String, PPPPurchase> mPPPPurchaseMap;
	public PPPInventory(){
		mPPPSkuMap = new HashMap<String, PPPSkuDetails>();
		mPPPPurchaseMap = new HashMap<String, PPPPurchase>();
	}
	public PPPInventory(Inventory srcInv){
		mPPPSkuMap = new HashMap<String, PPPSkuDetails>();
		mPPPPurchaseMap = new HashMap<String, PPPPurchase>();
		// putAll needs the inherited maps to already exist; it copies the source map entries, not
		// the SkuDetails or Purchase objects they point to.
		mSkuMap.putAll(srcInv.mSkuMap);
		mPurchaseMap.putAll(srcInv.mPurchaseMap);
		for(String tsku : mSkuMap.keySet()){
			try{
				mPPPSkuMap.put(tsku, new PPPSkuDetails(this.getSkuDetails(tsku)));
			}catch(JSONException e){
				Log.d(TAG,"Failed to convert SkuDetails to PPPSkuDetails.Inventory state may contain mistakes.");
				e.printStackTrace();
			}
		}
		for(String tsku : mPurchaseMap.keySet()){
			try{
				mPPPPurchaseMap.put(tsku,new PPPPurchase(this.getPurchase(tsku)));
			}catch(JSONException e){
				Log.d(TAG,"Failed to convert Purchase to PPPPurchase.Inventory state may contain mistakes.");
				e.printStackTrace();
			}
		}
	}
	public List<Purchase> getAllPurchases(){
		return super.getAllPurchases();
	}
    private JSONArray getJsonSkus(){
        JSONArray ret = null;
        try{
            ret = new JSONArray();
            // One bad element discards the whole array, because the catch returns a new empty
            // array rather than the partly filled one.
            for(PPPSkuDetails  skuDetail : mPPPSkuMap.values()){
                ret.put(new JSONObject(skuDetail.getJson()));
            }
        return ret;
        }catch(JSONException e){
            Log.i(TAG,"Error getting JSON array from skuMap" + e.getMessage()) ;
            ret = new JSONArray();
            return ret;
        }
    }
    private JSONArray getJsonPurchases(){
        JSONArray ret = null;
        try{
            ret = new JSONArray();
            for(PPPPurchase pchs : mPPPPurchaseMap.values()){
                ret.put(new JSONObject(pchs.getJson()));
            }
        return ret;
        }catch(JSONException e){
            Log.i("TAG","Error getting JSON array from purchaseMap" + e.getMessage()) ;
            ret = new JSONArray();
            return ret;
        }
    }
    /**
     * Produces {"purchases":[...],"skus":[...]}; if building the outer object fails, the result is
     * "{}", so this method does not return null.
     */
    public String getJson(){
        String ret = null;
        try {
            JSONObject inventoryJson = new JSONObject();
            inventoryJson.put("purchases",this.getJsonPurchases());
            inventoryJson.put("skus",this.getJsonSkus());
            ret = inventoryJson.toString();
        }catch (JSONException e)
        {
            Log.i(TAG,"Error creating JSON String from skuMap or purchaseMap" + e.getMessage()) ;
            ret = "{}";
        }
        return ret;
    }
}
