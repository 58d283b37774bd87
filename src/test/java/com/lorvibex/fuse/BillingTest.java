package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.lorvibex.engine.ShadowJni;
import com.lorvibex.fuse.billing.InAppBilling;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** In-app billing. */
public class BillingTest extends GameTest
{
	/**
	 * The two SKUs placed in the store before each test.
	 */
	static final String CHAPTER = "gwiap_chapter6";
	static final String KEY = "gwiap_masterkey";

	@Before
	public void openTheStore()
	{
		IabHelper.clearStore();
		IabHelper.putInStore(CHAPTER, "Chapter 6", "0,99 EUR");
		IabHelper.putInStore(KEY, "Master key", "1,99 EUR");
	}

	/** The game, with billing created as the engine does and set up. */
	InAppBilling startBilling()
	{
		startGame();
		InAppBilling billing = new InAppBilling(mFuse);
		// Runs the queued setup and inventory query, so the returned billing is ready for
		// purchases.
		idle();
		return billing;
	}

	static List<String> billingEvents()
	{
		return ShadowJni.calls("OnEventMessage2(2,3,");
	}

	/** The purchase screen that billing started, or null. */
	ShadowActivity.IntentForResult purchaseScreen()
	{
		// Each call takes the next screen off the shadow's queue, so a second call returns null
		// until another purchase starts.
		return shadowOf(mFuse).getNextStartedActivityForResult();
	}

	/** The purchase screen ends; Android hands its result to Fuse. */
	void purchaseEnds(ShadowActivity.IntentForResult screen, int resultCode)
	{
		// Fuse gets the result as Android would hand it over, and idling then lets billing act on
		// it.
		shadowOf(mFuse).receiveResult(screen.intent, resultCode, new Intent());
		idle();
	}

	@Test
	public void aBoughtItemIsPurchasedAndConsumed()
	{
		startBilling();
		IabHelper.markBought(CHAPTER);
		InAppBilling.initiatePurchase(mFuse, CHAPTER);
		idle();
		ShadowActivity.IntentForResult screen = purchaseScreen();
		// Purchases are launched with request code 123, with the SKU in the "sku" extra.
		assertEquals(123, screen.requestCode);
		assertEquals(CHAPTER, screen.intent.getStringExtra("sku"));

		purchaseEnds(screen, Activity.RESULT_OK);
		assertEquals(List.of("OnEventMessage2(2,3,2," + CHAPTER + ",add message that make sence)"), billingEvents());
		// A bought chapter is consumed after purchase, so the store no longer counts it as owned.
		assertFalse(IabHelper.isOwned(CHAPTER));
	}

	@Test
	public void ownedItemsAreRestoredAtSetup()
	{
		IabHelper.markBought(KEY);
		startBilling();
		// An item already owned at setup is reported with code 0 without any purchase.
		assertEquals(List.of("OnEventMessage2(2,3,0," + KEY + ",Item bought)"), billingEvents());
	}

	@Test
	public void aCancelledOrUnpaidPurchaseIsCancelled()
	{
		startBilling();
		InAppBilling.initiatePurchase(mFuse, CHAPTER);
		idle();
		purchaseEnds(purchaseScreen(), Activity.RESULT_CANCELED);
		InAppBilling.initiatePurchase(mFuse, KEY);
		idle();
		// KEY was never marked bought, so even RESULT_OK ends as code 1, like the cancel before
		// it.
		purchaseEnds(purchaseScreen(), Activity.RESULT_OK);

		assertEquals(List.of("OnEventMessage2(2,3,1," + CHAPTER + ",add message that make sence)",
				"OnEventMessage2(2,3,1," + KEY + ",add message that make sence)"), billingEvents());
	}

	@Test
	public void purchasesAskedWhileAnotherRequestRunsAreQueued()
	{
		startGame();
		new InAppBilling(mFuse);
		// Asked while the inventory query runs: launched when it ends.
		InAppBilling.initiatePurchase(mFuse, CHAPTER);
		idle();
		ShadowActivity.IntentForResult first = purchaseScreen();
		assertEquals(CHAPTER, first.intent.getStringExtra("sku"));

		// Asked while that purchase runs: launched when it ends.
		InAppBilling.initiatePurchase(mFuse, KEY);
		idle();
		// Nothing starts while the first purchase runs; its end releases the queued one.
		assertNull(purchaseScreen());
		purchaseEnds(first, Activity.RESULT_CANCELED);
		assertEquals(KEY, purchaseScreen().intent.getStringExtra("sku"));
	}

	@Test
	public void refreshTellsWhatIsOwned()
	{
		IabHelper.markBought(KEY);
		startBilling();
		ShadowJni.sCalls.clear();
		// restore_all answers for both items, CHAPTER then KEY. A single SKU answers only for
		// itself, with code 2 if it is owned and 3 if not.
		InAppBilling.refreshPurchases(mFuse, "restore_all");
		InAppBilling.refreshPurchases(mFuse, KEY);
		InAppBilling.refreshPurchases(mFuse, CHAPTER);
		idle();

		assertEquals(List.of("OnEventMessage2(2,3,3," + CHAPTER + ",IAP not purchased!)",
				"OnEventMessage2(2,3,2," + KEY + ",Already purchased!)",
				"OnEventMessage2(2,3,2," + KEY + ",Already purchased!)",
				"OnEventMessage2(2,3,3," + CHAPTER + ",IAP not purchased!)"), billingEvents());
	}

	@Test
	public void infoGivesThePriceAndWaitsForTheInventory()
	{
		startGame();
		new InAppBilling(mFuse);
		// The price of KEY is answered only after idling lets the inventory query finish.
		InAppBilling.infoPurchase(mFuse, KEY);
		idle();
		InAppBilling.infoPurchase(mFuse, CHAPTER);
		// Stopping CHAPTER reports code 1 with the cancel text, after its price.
		InAppBilling.stopPurchase(mFuse, CHAPTER);
		idle();

		assertEquals(List.of("OnEventMessage2(2,3,4," + KEY + ",1,99 EUR)", "OnEventMessage2(2,3,4," + CHAPTER + ",0,99 EUR)",
				"OnEventMessage2(2,3,1," + CHAPTER + ",user cancelled the purchase request)"), billingEvents());
	}

	@Test
	public void aPurchaseBeforeSetupFails()
	{
		startGame();
		InAppBilling billing = new InAppBilling(mFuse);
		InAppBilling.initiatePurchase(mFuse, CHAPTER);
		// initiatePurchase works through a broadcast, and the last one sent is this purchase
		// request.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The broadcast arrives before the billing service has answered the setup.
		billing.onReceive(mFuse, sent.get(sent.size() - 1));

		assertEquals(List.of("OnEventMessage2(2,3,3," + CHAPTER + ",user cancelled the purchase request)"), billingEvents());
	}

	@Test
	public void destroyEndsBilling()
	{
		startBilling();
		FuseMessage.Destroy(mFuse);
		idle();
		InAppBilling.initiatePurchase(mFuse, CHAPTER);
		idle();

		// After Destroy, a purchase request starts no screen and sends no event, and billing's
		// receiver for FuseMessage.CUSTOM_INTENT is gone.
		assertNull(purchaseScreen());
		assertTrue(billingEvents().isEmpty());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(FuseMessage.CUSTOM_INTENT)));
	}
}
