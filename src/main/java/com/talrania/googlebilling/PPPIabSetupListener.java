/*
 * Records the outcome of billing setup in the setup-state storage and tells Unity whether
 * initialisation succeeded or failed. The stored flag gates every later query, purchase and
 * consume request made through the plugin.
 */
package com.talrania.googlebilling;

import android.util.Log;

import com.google.billing.utils.IabHelper;
import com.google.billing.utils.IabResult;
import com.talrania.googlebilling.utils.Unity3DUtils;

public class PPPIabSetupListener implements IabHelper.OnIabSetupFinishedListener
{
	private static String TAG = "PPPIabSetupListener";
	private static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_GoogleBillingEventManager";
	
	protected ISetupStateStorage mSetupStateStorage = null;
	
	public PPPIabSetupListener(ISetupStateStorage setupStorObj)
	{
		mSetupStateStorage = setupStorObj;
	}

	@Override
	public void onIabSetupFinished(IabResult result)
	{
		Log.d(TAG, "Iab Setup finished.");

		if (result.isSuccess())
		{
			Log.i(TAG, "Billing is supported by this account");
			
			// Operations are allowed only once this is true and a helper also exists.
			mSetupStateStorage.setIsInitOK(true);
			
			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onInitSuccess",
				""// No reason for successful initialization,just mean nothing.
			);
		}
		else
		{
			// Failed to init the billing.
			Log.i(TAG, "Billing not supported by this account:" + result.toString());
			
			// Set to false explicitly, so a failed setup after an earlier success blocks further
			// operations.
			mSetupStateStorage.setIsInitOK(false);
			
			// Post to Unity3D.
			Unity3DUtils.UnitySendMessage(
				Unity3dMsgHandlerGameObject,
				"onInitFailure",
				result.getMessage()
			);
		}

		return;
	}
}
