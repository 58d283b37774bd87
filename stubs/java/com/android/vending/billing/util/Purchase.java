// Stand-in for the in-app billing helper's Purchase (com.android.vending.billing.util), which no
// registry serves: one item the user bought.
package com.android.vending.billing.util;

public class Purchase
{
	String mSku;

	Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
