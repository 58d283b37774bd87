// Stand-in for the in-app billing helper IabHelper (com.android.vending.billing.util), which no
// registry serves, and for the store's billing service behind it, which is not here. It answers
// unpaid: the store holds only what a test's own putInStore call put there, and the user owns only
// what a test's own markBought call marked; nothing else marks an item bought.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
	static final String LOG_TAG = "IabHelper";

	static final Map<String, SkuDetails> sStore = new LinkedHashMap<String, SkuDetails>();
	static final Set<String> sOwned = new LinkedHashSet<String>();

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

	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;
	boolean mDisposed = false;
	int mRequestCode;
	String mPurchaseSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Both arguments are ignored here. The real helper keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	/** Test call: the store sells this item. */
	public static synchronized void putInStore(String sku, String title, String price)
	{
		sStore.put(sku, new SkuDetails(sku, title, price));
	}

	/** Test call: the user has paid for this item. */
	public static synchronized void markBought(String sku)
	{
		sOwned.add(sku);
	}

	public static synchronized boolean isOwned(String sku)
	{
		return sOwned.contains(sku);
	}

	/** Test call: an empty store. */
	public static synchronized void clearStore()
	{
		sStore.clear();
		sOwned.clear();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Setup always succeeds here. The real helper binds to the billing service and can fail.
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class)
		{
			for (String sku : moreSkus)
			{
				if (querySkuDetails && sStore.containsKey(sku))
					inv.mDetails.put(sku, sStore.get(sku));
			}
			inv.mOwned.addAll(sOwned);
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		if (mDebugLog) Log.d(LOG_TAG, "launchPurchaseFlow " + sku);
		mRequestCode = requestCode;
		mPurchaseSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku), requestCode);
	}

	/** Answers the purchase started for this request code: bought only when paid for and confirmed. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDisposed || requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK && isOwned(mPurchaseSku))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchaseSku));
		else
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		synchronized (IabHelper.class)
		{
			sOwned.remove(purchase.getSku());
		}
		if (listener != null)
		{
			mHandler.post(new Runnable() {
				public void run() {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				}
			});
		}
	}

	public void dispose()
	{
		mDisposed = true;
		mPurchaseListener = null;
	}
}
