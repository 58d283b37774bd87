/*
 * Connects in-app billing to native code through broadcasts. The static helpers send app-only
 * broadcasts carrying a "type" and an "itemId". onReceive routes each one to the purchase, refresh
 * or info handler. Every result is reported through Jni.OnEventMessage2 with a BillingState code.
 * Setup starts an inventory query over InAppList's SKUs. While that query or a purchase is
 * running, purchase requests are queued, and so are info requests during the query. Queued
 * requests are drained from the query and purchase callbacks. A second broadcast action carries
 * the "destroy" and "activityResult" messages.
 */
package com.lorvibex.fuse.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.lorvibex.fuse.Jni;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives both broadcast actions and also serves as the helper's setup listener and inventory
 * listener.
 */
public class InAppBilling extends BroadcastReceiver implements IabHelper.QueryInventoryFinishedListener,IabHelper.OnIabSetupFinishedListener
{
	private static final String LOG_TAG = "InAppBilling";
	/**
	 * This action is both set by the static request helpers and matched by the receiver's filter.
	 */
	private static final String IAP_INTENT = "com.lorvibex.fuse.ads.custom.intent.action.message";
	// Debug
    private static boolean mDebug = Jni.IsLogging(1024);   
    public class pendingEvent
    {
    	int eventCode;
    	public String sku;
    }
    
	/**
	 * Passed to launchPurchaseFlow; an activityResult broadcast is acted on only when its
	 * requestCode equals this value.
	 */
	static final int IAB_REQUEST_ID		= 123;
	/**
	 * These state codes are passed as the third argument of every Jni.OnEventMessage2 call in this
	 * class.
	 */
	static final int BillingState_Restored = 0;
	static final int BillingState_Cancelled = 1;
	static final int BillingState_Succeeded = 2;
	static final int BillingState_Failed = 3;
	static final int BillingState_Info = 4;
	
	// Billing
	private IabHelper m_BillingHelper = null;
	/**
	 * Set only by a successful setup and cleared by "destroy"; purchase, refresh and info all
	 * require it.
	 */
	private boolean m_bIapInitialized = false;
	/**
	 * Set when a purchase flow is launched; cleared by the purchase listener, or by an
	 * activityResult that arrives after the helper is gone.
	 */
	private boolean m_bPurchaseInProgress = false;
	/**
	 * True while the inventory query runs; it makes purchases queue, makes info requests queue and
	 * makes refresh requests fail.
	 */
	private boolean m_bQueryInProgress = false;
	private boolean m_bSkusRead = false;
	/**
	 * Stays null until a query succeeds, and refresh and info treat null as "not ready".
	 */
	List<SkuDetails> m_listSku = null;
	List<String> m_listOwned = null;
	/**
	 * FIFO queue of SKUs requested while busy; the head is removed and launched when a query or
	 * purchase finishes.
	 */
	List<String> m_pendingPurchase = null;
	/**
	 * Info requests that arrive while a query runs wait here until onQueryInventoryFinished.
	 */
	List<String> m_pendingInfo = null;
	/**
	 * The purchase listener reports results under this SKU, not under the one in the Purchase
	 * object.
	 */
	String m_strLastSku;

	
	private Activity mContext;
	
	/**
	 * Setup runs asynchronously, so the billing flags stay false until onIabSetupFinished.
	 */
	public InAppBilling(Activity context)
	{
		// Init Billing
        m_BillingHelper = new IabHelper(context, Jni.getBase64Key());
		m_BillingHelper.startSetup(this);
    	m_BillingHelper.enableDebugLogging(mDebug);		
		m_pendingPurchase = new ArrayList<String>();
		m_pendingInfo = new ArrayList<String>();
		
		mContext = context;
		
	    if(mDebug) Log.d(LOG_TAG, "InAppBilling create");
	    // Both filters point to this same receiver, so one onReceive handles both request and
	    // lifecycle messages.
	    registerAppReceiver(context, this, new IntentFilter(IAP_INTENT));	   
	    registerAppReceiver(context, this, new IntentFilter("com.lorvibex.fuse" + ".custom.message"));	   
	}

	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33, a receiver registered as not exported does not receive broadcasts sent by
		// other apps.
		if (Build.VERSION.SDK_INT >= 33)
		{
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(receiver, filter);
		}
	}
 	
	public static void initiatePurchase(Context context, String itemId) {
    	Intent message = new Intent();
    	message.setAction(IAP_INTENT);
    	// setPackage limits delivery to this app's own receivers.
    	message.setPackage(context.getPackageName());
    	message.putExtra("type", "initiatePurchase");
    	message.putExtra("itemId", itemId);
        context.sendBroadcast(message);			
	}

	/**
	 * Does not touch the billing helper; onReceive just reports Cancelled for the item.
	 */
	public static void stopPurchase(Context context, String itemId) {
    	Intent message = new Intent();
    	message.setAction(IAP_INTENT);
    	message.setPackage(context.getPackageName());
    	message.putExtra("type", "stopPurchases");
    	message.putExtra("itemId", itemId);
        context.sendBroadcast(message);			
	}

	/**
	 * Answered from the cached inventory lists, without a new query.
	 */
	public static void refreshPurchases(Context context, String itemId) {
    	Intent message = new Intent();
    	message.setAction(IAP_INTENT);
    	message.setPackage(context.getPackageName());
    	message.putExtra("itemId", itemId);
    	message.putExtra("type", "refreshPurchases");
        context.sendBroadcast(message);			
	}
	/**
	 * Leads to an Info report whose message is the SKU's price.
	 */
	public static void infoPurchase(Context context, String itemId) {
    	Intent message = new Intent();
    	message.setAction(IAP_INTENT);
    	message.setPackage(context.getPackageName());
    	message.putExtra("type", "infoPurchases");
    	message.putExtra("itemId", itemId);
        context.sendBroadcast(message);			
	}
		
	// IAP Setup Listener
    @Override
	public void onIabSetupFinished(IabResult result ) 
    {
	    // On success, queries the InAppList SKUs along with their details; purchases that arrive
	    // before the query finishes are queued.
	    if(result.isSuccess())
	    {
			List<String> skus = new ArrayList<String>();			
	        for(String inApp: InAppList.mInAppItems)
	        {
	            if(mDebug) Log.i(LOG_TAG, "Billing name = "+inApp);
	            skus.add(inApp);
	        }
	        // With an empty list no query runs, m_listSku stays null, and info and refresh report
	        // Failed.
	        if (skus.size() > 0)
	        {
	        	m_bQueryInProgress = true;
	        	m_BillingHelper.queryInventoryAsync(true, skus, this);				        	
	        }
	        if(mDebug) Log.i(LOG_TAG, "Billing setup OK = "+result);
	        m_bIapInitialized = true;
	    }
	    else
	    {
	        if(mDebug) Log.i(LOG_TAG, "Billing setup failed = "+result);
	    }
    }
	

    // Query Inventory Listener
	@Override
	public void onQueryInventoryFinished (IabResult result, Inventory inv ) 
	{
	    // On failure the cached lists are left as they were, but the queues below are still
	    // drained.
	    if (result.isFailure()) {
	        //handle error
            if(mDebug) Log.i(LOG_TAG, "QueryInventoryFinished FAILURE! " + result);
	    } else {
            if(mDebug) Log.i(LOG_TAG, "QueryInventoryFinished success! ");
            if(mDebug) Log.i(LOG_TAG, "--- AVAILABLE PURCHASES ----! ");
	        // Rebuilt on each successful query.
	        m_listSku = new ArrayList<SkuDetails>();
	        List<String> purchases = inv.getAllSkus();
	    	
	        for (String sku_id : purchases) 
	        {
	    		SkuDetails details = inv.getSkuDetails(sku_id);
	            if(mDebug) Log.i(LOG_TAG, "SKU: "+details.getSku()+" title: "+details.getTitle()+" price: "+details.getPrice());
	        	m_listSku.add(details);
	        }
            if(mDebug) Log.i(LOG_TAG, "--- OWNED SKUS ----! ");
	        List<String> owned = inv.getAllOwnedSkus();
	        m_listOwned = inv.getAllOwnedSkus();
	        for (String sku_id : owned) 
	        {
                if(mDebug) Log.i(LOG_TAG, "OWNED: "+sku_id);
				// Each owned SKU is reported to native code as Restored.
				Jni.OnEventMessage2(2, 3, BillingState_Restored, sku_id, "Item bought");
	        }
		    m_bSkusRead = true;
            if(mDebug) Log.i(LOG_TAG, "m_bSkusRead"+m_bSkusRead);
	    }
		// Cleared on both outcomes before draining, so infoIAP and purchaseIAP act now instead of
		// queuing again.
		m_bQueryInProgress = false;
		// Launch pending info request
		if(m_pendingInfo.size() > 0)
		{
			String sku;
			sku = m_pendingInfo.get(0);
			m_pendingInfo.remove(0);
            if(mDebug) Log.i(LOG_TAG, "pending info: "+sku);
			infoIAP(sku);
		}
		
		// Launch pending purchase
		if(m_pendingPurchase.size() > 0)
		{
			String sku;
			sku = m_pendingPurchase.get(0);
			m_pendingPurchase.remove(0);
            if(mDebug) Log.i(LOG_TAG, "pending purchase" + sku);
			purchaseIAP(sku);
		}
	}
	
	
	// Purchase Listeners
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
	    {       	
	    	// Both flags are cleared first so that the purchaseIAP call at the end can launch
	    	// instead of queuing.
	    	m_bPurchaseInProgress = false;
	    	m_bQueryInProgress = false;
	        if(result.isFailure()) 
	        {
	        	// Collect error
	        	if(info != null)
	        	{
	        		if(mDebug) Log.i(LOG_TAG, "Billing Purchase failed: " + result + " id = "+info.getSku());
	        	}
	        	else
	        	{
	        		if(mDebug) Log.i(LOG_TAG, "Billing Purchase failed: " + m_strLastSku + " , "+result);	        		
	        	}
	        	int iapMessage = BillingState_Failed;
	        	// Responses -1005 and 1 are reported as Cancelled and 7 as Succeeded, and all
	        	// others as Failed. For example, response 7 for "gwiap_masterkey" reports
	        	// Succeeded for m_strLastSku.
	        	switch (result.getResponse()) {
	        	case -1005:
	        	case 1:
	        		iapMessage = BillingState_Cancelled;
	        		break;
	        	case 7:
	        		// Item already owned
	        		iapMessage = BillingState_Succeeded;
	        		break;
	        	default:
	        		iapMessage = BillingState_Failed;
	        	}
		    	Jni.OnEventMessage2(2, 3, iapMessage, m_strLastSku, "add message that make sence");
	        }
	        else
	        {
	            if(mDebug) Log.i(LOG_TAG, "Billing Purchase completed, id = "+info.getSku());
    			Jni.OnEventMessage2(2, 3, BillingState_Succeeded, m_strLastSku, "add message that make sence");
	        	// Successful purchases are consumed with no callback.
	        	m_BillingHelper.consumeAsync(info, null);
	        }
			
			// Launch next purchase
			if(m_pendingPurchase.size() > 0)
			{
				String sku;
				sku = m_pendingPurchase.get(0);
				m_pendingPurchase.remove(0);
				purchaseIAP(sku);
			}
	    }
	};
	

	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        if(intent.getAction().equals(IAP_INTENT)){
        	String type = intent.getStringExtra("type");
        	
        	if(type.equals("initiatePurchase")){
        		if(mDebug) Log.i(LOG_TAG, "initiatePurchase");
                String name = intent.getStringExtra("itemId");	
            	// purchaseIAP returns false only when setup is not done or the helper is gone;
            	// Failed is then reported at once instead of queuing.
            	if (!purchaseIAP(name)) {
            		Jni.OnEventMessage2(2, 3, BillingState_Failed, name, "user cancelled the purchase request");
            	}
        	}
        	
        	else if(type.equals("refreshPurchases")){
        		if(mDebug) Log.i(LOG_TAG, "refreshPurchases");
                String name = intent.getStringExtra("itemId");	
        		refreshIAP(name);
        	}
        	
        	else if(type.equals("stopPurchases")){
        		if(mDebug) Log.i(LOG_TAG, "stopPurchases");
                String name = intent.getStringExtra("itemId");	
        		Jni.OnEventMessage2(2, 3, BillingState_Cancelled, name, "user cancelled the purchase request");
            }
        	else if(type.equals("infoPurchases")){
        		if(mDebug) Log.i(LOG_TAG, "infoPurchases");
                String name = intent.getStringExtra("itemId");	
        		infoIAP(name);
        	}
        } else if(intent.getAction().equals("com.lorvibex.fuse"+".custom.message"))
        {
            String type = intent.getStringExtra("type");
            // "start" and "stop" are accepted but do nothing.
            if(type.equals("start")){
            } else if (type.equals("stop")){
            } else if (type.equals("destroy")){
            	// After disposal the receiver is unregistered and the flag cleared, so later
            	// purchases return false.
            	if(m_BillingHelper != null)
            	{
            		m_BillingHelper.dispose();
            	}
            	m_BillingHelper = null;
            	mContext.unregisterReceiver(this);
        	    m_bIapInitialized = false;        	    
            } else if(type.equals("activityResult")){

                int requestCode = intent.getIntExtra("requestCode",0);
                int resultCode = intent.getIntExtra("resultCode",0);
                           		
                // The helper's handleActivityResult finishes the purchase flow, which runs
                // mPurchaseFinishedListener.
                if(requestCode == IAB_REQUEST_ID)
                {
                	// Without a helper, only clear the purchase flag
                	if(m_BillingHelper != null)
                	{
                		m_BillingHelper.handleActivityResult(requestCode, resultCode, intent);
                	}
                	else
                	{
                		// With no helper the purchase listener will not run, so only the flag is
                		// cleared here.
                		m_bPurchaseInProgress = false;
                	}
                }
            }
        }
	}

    private void refreshIAP(String sku)
    {
		if(!m_bIapInitialized || m_BillingHelper == null || m_listSku == null)
		{
			Jni.OnEventMessage2(2, 3, BillingState_Failed, sku, "No info found!");
			return;
		}
		else
		{
			if ((!m_bPurchaseInProgress && !m_bQueryInProgress))
			{
				// "restore_all" reports every queried SKU. For example, with both InAppList SKUs
				// queried and only "gwiap_chapter6" owned, that SKU gets Succeeded and
				// "gwiap_masterkey" gets Failed.
				String allsku="restore_all";
				if(allsku.equals(sku))
				{
					for(SkuDetails details : m_listSku)
					{
						boolean bBought = false;
						for (String sku_id : m_listOwned)
						{
							if(mDebug) Log.i(LOG_TAG, "Billing name = "+sku_id);
			            	if(details.getSku().equals(sku_id))
			            	{
			            		bBought = true;
			            		break;
			            	}
						}
						if(bBought)
						{
	    					Jni.OnEventMessage2(2, 3, BillingState_Succeeded, details.getSku(), "Already purchased!");							
						}
						else
						{
    						Jni.OnEventMessage2(2, 3, BillingState_Failed, details.getSku(), "IAP not purchased!");
						}
					}
				}
				else
				{
					// A single SKU gets Succeeded if it is in the owned list, and Failed
					// otherwise.
					if (m_listOwned != null)
					{
						for (String sku_id : m_listOwned) 
						{
							if(mDebug) Log.i(LOG_TAG, "Billing name = "+sku_id);
		            		if(sku_id.equals(sku))
		            		{
	            				Jni.OnEventMessage2(2, 3, BillingState_Succeeded, sku_id, "Already purchased!");
	            				return;
	            			}
						}
					}
					Jni.OnEventMessage2(2, 3, BillingState_Failed, sku, "IAP not purchased!");            			
				}
			}
			else
			{
                // Despite the log text, refresh requests are not queued; Failed is reported.
                if(mDebug) Log.i(LOG_TAG, "Request already in progress. Add to queue");
    			Jni.OnEventMessage2(2, 3, BillingState_Failed, sku, "IAP request already in progress!");
			}
		}
			
		return;
    }

	// Info about SKU
    private void infoIAP(String sku)
    {
		// If fails try again later
		if(!m_bIapInitialized || m_BillingHelper == null || m_listSku == null)
		{
            if(mDebug) Log.i(LOG_TAG, "infoIAP name = "+sku+" error: No info found");
			// Queued only while the query runs, since its completion drains this queue; otherwise
			// Failed is reported.
			if(m_bQueryInProgress)
			{
                if(mDebug) Log.d(LOG_TAG, "In progress. Add to queue");
				// Queue for later
				m_pendingInfo.add(sku);					
			}
			else
			{
				Jni.OnEventMessage2(2, 3, BillingState_Failed, sku, "No info found!");					
			}
			return;
		}
		else
		{
			if (m_listSku == null) 
    		{
    			Jni.OnEventMessage2(2, 3, BillingState_Failed, sku, "No info found!");				    				
    		}
    		else
    		{
    			// An Info message is sent for each matching entry; no message is sent if no SKU
    			// matches.
    			for(SkuDetails details : m_listSku)
    			{
                    if(mDebug) Log.d(LOG_TAG, "Info insku: "+sku+" sku: "+details.getSku()+" price: "+details.getPrice());
                	if(details.getSku().equals(sku))
                	{
                        if(mDebug) Log.d(LOG_TAG, "Info sku:"+sku+" price:"+details.getPrice());
                		Jni.OnEventMessage2(2, 3, BillingState_Info, sku, details.getPrice());
                	}
    			}
    		}
		}
		
		return;
    }

	// Purchase SKU
    private boolean purchaseIAP(String sku)
    {    	 
		// True means the purchase was either launched or queued.
		if(!m_bIapInitialized || m_BillingHelper == null)
		{
			return false;
		}
		else if ((!m_bPurchaseInProgress && !m_bQueryInProgress))
		{
			// Recorded before launch because the purchase listener reports under this SKU.
			m_strLastSku = sku;
			m_bPurchaseInProgress = true;
			m_BillingHelper.launchPurchaseFlow(mContext, sku, IAB_REQUEST_ID, mPurchaseFinishedListener);			
		}
		else
		{
            if(mDebug) Log.i(LOG_TAG, "Purchase already in progress. Add to queue");
			// Queued while a query or another purchase is running.
			m_pendingPurchase.add(sku);
		}
		return true;
    }
    
	
	
}
