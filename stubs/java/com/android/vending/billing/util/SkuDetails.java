// Stand-in for the in-app billing helper's SkuDetails (com.android.vending.billing.util), which no
// registry serves: what the store tells of one item.
package com.android.vending.billing.util;

public class SkuDetails
{
	String mSku;
	String mTitle;
	String mPrice;

	SkuDetails(String sku, String title, String price)
	{
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
