/*
 * Checks the Google billing plug-in against a store played by the test. @Before initializes the
 * singleton with the public half of storeKey, so purchase data signed with its private half is
 * accepted, while data signed with otherKey is not. A purchase runs as on a device: the plugin's
 * call starts PPPPurchasementActivity from the game activity, and the test builds that activity
 * from the started intent. answer() then delivers the store's result to the request the screen
 * started. Outcomes are read as the messages sent to Unity under each callback name.
 */
package com.talrania.googlebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.talrania.PluginTestCase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BillingPluginTest extends PluginTestCase
{
	private static KeyPair storeKey;
	private static KeyPair otherKey;
	private PPPUnityGoogleBillingPlugin plugin;

	@Before
	public void initBilling() throws Exception
	{
		// JUnit makes a new instance for each test, but these static keys survive, so they are
		// generated only once per run.
		if (storeKey == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			storeKey = generator.generateKeyPair();
			otherKey = generator.generateKeyPair();
		}
		plugin = PPPUnityGoogleBillingPlugin.getInstance();
		// The plugin is not reset here, so init runs before every test and each test starts with
		// one onInitSuccess message; NO_WRAP keeps the encoded key on one line.
		plugin.init(Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	/** Starts a purchase as Unity does; returns the purchasement activity waiting for the store. */
	private PPPPurchasementActivity startPurchase(boolean subs, String sku)
	{
		if (subs) plugin.purchaseProductSUBS(sku, "payload");
		else plugin.purchaseProductINAPP(sku, "payload");
		// Building the screen with setup runs its onCreate, which starts the store request that
		// answer() replies to.
		Intent started = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(PPPPurchasementActivity.class, started).setup().get();
	}

	/** The store's answer: purchase data for the SKU, signed with the given key. */
	private static void answer(PPPPurchasementActivity screen, int resultCode, String sku, PrivateKey signer) throws Exception
	{
		// For "gold" this gives {"productId":"gold","purchaseToken":"token-gold"}, and the plugin
		// later reports that token as "token".
		String json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer);
		// The signature covers the UTF-8 bytes of this exact string, which is why the same string
		// goes into INAPP_PURCHASE_DATA.
		signature.update(json.getBytes("UTF-8"));
		Intent data = new Intent()
				.putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		// Replying to the screen's own pending request makes its onActivityResult run with this
		// code and data.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, data);
	}

	private void buy(String sku) throws Exception
	{
		answer(startPurchase(false, sku), Activity.RESULT_OK, sku, storeKey.getPrivate());
	}

	@Test
	public void initReportsSuccess()
	{
		// The single message is the empty string.
		assertEquals(Arrays.asList(""), sent("onInitSuccess"));
	}

	@Test
	public void queryInventoryListsOwnedPurchasesWithOrWithoutSkus() throws Exception
	{
		plugin.queryInventory();
		assertEquals("{\"purchases\":[],\"skus\":[]}", sent("onQueryInventorySuccess").get(0));

		buy("gold");
		// One owned purchase plus SKU details for both requested SKUs.
		plugin.queryInventory(new String[] { "gold", "gem" });
		JSONObject inventory = new JSONObject(sent("onQueryInventorySuccess").get(1));
		JSONObject purchase = inventory.getJSONArray("purchases").getJSONObject(0);
		assertEquals("gold", purchase.getString("productId"));
		assertEquals("token-gold", purchase.getString("token"));
		// The plugin reports the token under "token" and drops "purchaseToken".
		assertFalse(purchase.has("purchaseToken"));
		JSONArray skus = inventory.getJSONArray("skus");
		assertEquals(2, skus.length());
		// The order of the SKU entries is not fixed, so whichever entry is "gold" is picked.
		JSONObject gold = skus.getJSONObject(0).getString("productId").equals("gold") ? skus.getJSONObject(0) : skus.getJSONObject(1);
		assertEquals("gold", gold.getString("productId"));
		assertEquals("inapp", gold.getString("type"));
		assertEquals("inapp", gold.getString("itemType"));
	}

	@Test
	public void purchaseINAPPSucceedsAndThenTheItemIsOwned() throws Exception
	{
		buy("gold");
		JSONObject purchase = new JSONObject(sent("onPurchaseSuccess").get(0));
		assertEquals("inapp", purchase.getString("itemType"));
		assertEquals("token-gold", purchase.getString("token"));
		assertTrue(purchase.getString("signature").length() > 0);

		// Cleared so that the null check below concerns only the second purchase.
		shadowOf(activity).clearNextStartedActivities();
		// "GOLD" is matched to the owned "gold": the purchase is refused and no screen starts.
		plugin.purchaseProductINAPP("GOLD", "payload");
		assertEquals(1, sent("onPurchaseFailure_ItemAlreadyOwned").size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void purchaseSUBSBuysASubscription() throws Exception
	{
		PPPPurchasementActivity screen = startPurchase(true, "vip");
		// peek leaves the request in place for answer() to reply to.
		assertEquals("subs", shadowOf(screen).peekNextStartedActivityForResult().intent.getStringExtra("itemType"));
		answer(screen, Activity.RESULT_OK, "vip", storeKey.getPrivate());
		assertEquals("subs", new JSONObject(sent("onPurchaseSuccess").get(0)).getString("itemType"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void purchaseFailsWhenCancelledOrNotSignedByTheStore() throws Exception
	{
		answer(startPurchase(false, "gold"), Activity.RESULT_CANCELED, "gold", storeKey.getPrivate());
		answer(startPurchase(false, "gold"), Activity.RESULT_OK, "gold", otherKey.getPrivate());
		// A cancel and a signature from the wrong key both end in onPurchaseFailure.
		assertEquals(2, sent("onPurchaseFailure").size());
		assertEquals(0, sent("onPurchaseSuccess").size());

		plugin.consumeProduct("gold");
		// Neither failed purchase left "gold" owned.
		assertEquals(Arrays.asList("gold"), sent("onConsumeFailure_ItemNotOwned"));
	}

	@Test
	public void consumeProductEndsOwnership() throws Exception
	{
		buy("gold");
		plugin.consumeProduct("gold");
		assertEquals("token-gold", new JSONObject(sent("onConsumeSuccess").get(0)).getString("token"));

		plugin.consumeProduct("gold");
		// Only the second consume fails, since the first one ended ownership.
		assertEquals(Arrays.asList("gold"), sent("onConsumeFailure_ItemNotOwned"));
		plugin.queryInventory();
		assertEquals("{\"purchases\":[],\"skus\":[]}", sent("onQueryInventorySuccess").get(0));
	}

	@Test
	public void consumeProductsConsumesAllOrNone() throws Exception
	{
		buy("gold");
		buy("gem");
		plugin.consumeProducts(new String[] { "gold", "ruby" });
		plugin.consumeProducts(new String[0]);
		plugin.consumeProducts(null);
		// "ruby" is not owned, and the empty and null arrays fail too; each call sends one
		// failure, and owned "gold" stays unconsumed.
		assertEquals(3, sent("onConsumeMultiFailure_ItemNotOwned").size());
		assertEquals(0, sent("onConsumeSuccess").size());

		plugin.consumeProducts(new String[] { "gold", "gem" });
		assertEquals(2, sent("onConsumeSuccess").size());
	}

	@Test
	public void consumingOnePurchaseTwiceFailsTheSecondTime() throws Exception
	{
		buy("gold");
		// The same SKU twice: the first consume succeeds, the second finds nothing left and
		// reports onConsumeFailure with the SKU.
		plugin.consumeProducts(new String[] { "gold", "gold" });
		assertEquals(1, sent("onConsumeSuccess").size());
		assertEquals(Arrays.asList("gold"), sent("onConsumeFailure"));
	}

	@Test
	public void afterDeinitCallsDoNothing()
	{
		plugin.deinit();
		plugin.queryInventory();
		plugin.purchaseProductINAPP("gold", "payload");
		plugin.consumeProduct("gold");
		plugin.consumeProducts(new String[] { "gold" });
		// Only the message from init remains, so no call after deinit sent anything.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void purchaseScreenClosesWhenBillingEndsBeforeItOpens()
	{
		plugin.purchaseProductINAPP("gold", "payload");
		Intent started = shadowOf(activity).getNextStartedActivity();
		plugin.deinit();
		// Billing ended after the screen was started but before it was built, so it finishes at
		// once.
		assertTrue(Robolectric.buildActivity(PPPPurchasementActivity.class, started).setup().get().isFinishing());
	}
}
