// Stand-in for the in-app billing helper's Inventory (com.android.vending.billing.util), which no
// registry serves: the store's details of the asked items and the items the user owns.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> mDetails = new LinkedHashMap<String, SkuDetails>();
	List<String> mOwned = new ArrayList<String>();

	public List<String> getAllSkus()
	{
		return new ArrayList<String>(mDetails.keySet());
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mDetails.get(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mOwned);
	}
}
