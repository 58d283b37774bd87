/*
 * Shows a WebView over the activity through broadcasts to itself: open and close send intents
 * tagged with this instance's random id and package, and onReceive builds the WebView on the first
 * broadcast it gets, then attaches, loads or detaches it. open registers the receiver and the
 * close handler unregisters it, so open must precede close. Views go into the layout Fuse supplies
 * when there is one, otherwise into the activity's content view.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FuseWebView extends BroadcastReceiver
{
	private static final String INTENT_FILTER = "com.lorvibex.fuse.custom.intent.action.FuseWebView";

	static final String LOG_TAG = "FuseWebView";	
	private static boolean mDebug = Jni.IsLogging(Jni.kLogWebView);

	private WebView mWebView;
	
	private Context mContext;
	private boolean mIsInitialized = false;
	private ViewGroup mViewGroup = null;
	/**
	 * 130 random bits written in base 32 give each instance an id that onReceive compares against,
	 * so one instance ignores another's broadcasts.
	 */
	private final String mObjectId = new BigInteger(130, new SecureRandom()).toString(32);
	
	public FuseWebView(Context context)
	{
		if (mDebug) Log.i(LOG_TAG, "FuseWebView()");
		mViewGroup = ((Fuse) context).getLayout();
		mContext = context;
    }

	@Override
	public void finalize()
	{
		if (mDebug) Log.i(LOG_TAG, "finalize()");
	}
	
	public int open(String url, int x, int y, int width, int height)
	{
		if (mDebug) Log.i(LOG_TAG, "open()");
		
		mContext.registerReceiver(this, new IntentFilter(INTENT_FILTER));

		Intent intent = createIntent();
		intent.putExtra("action", "open");
		intent.putExtra("url", url);
		intent.putExtra("x", x);
		intent.putExtra("y", y);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		mContext.sendBroadcast(intent);

		// Returns 1 without waiting; the page loads later, when onReceive handles the broadcast.
		return 1;
	}
	
	void close()
	{
		Intent intent = createIntent();
		intent.putExtra("action", "close");
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!mIsInitialized)
		{
			// The WebView is created here, on the first broadcast received, even one meant for
			// another instance, and then reused.
			mIsInitialized = true;
			mWebView = new WebView(mContext);
			mWebView.setWebViewClient(new FuseWebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
		}

		// only handle broadcasts addressed to this instance
		String target = intent.getStringExtra("object");
		if (!mObjectId.equals(target)) return;
		
		String action = intent.getStringExtra("action");

		if (action.compareTo("open") == 0)
		{			
			int x = intent.getIntExtra("x", 0);
			int y = intent.getIntExtra("y", 0);
			int width = intent.getIntExtra("width", 1);
			int height = intent.getIntExtra("height", 1);
			String url = intent.getStringExtra("url");
			
			// Detaching first lets a second open move the view to new bounds rather than adding it
			// twice.
			detachWebView();
			attachWebView(x, y, width, height);
			mWebView.loadUrl(url);
		}
		else if (action.compareTo("close") == 0)
		{
			detachWebView();
			mContext.unregisterReceiver(this);
		}
	}

	private class FuseWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (mDebug) Log.i(LOG_TAG, "shouldOverrideUrlLoading()");
			// Loading each link in the same view keeps navigation inside it instead of handing
			// URLs to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	private void attachWebView(int x, int y, int width, int height)
	{
		if (mViewGroup != null)
		{
			// The index check keeps the view from being added to the group twice.
			if (mViewGroup.indexOfChild(mWebView) == -1)
				mViewGroup.addView(mWebView, new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
		else
		{
			Activity act = (Activity)mContext;
			act.addContentView(mWebView, new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
	}

	private void detachWebView()
	{
		if (mViewGroup != null)
		{
			int index = mViewGroup.indexOfChild(mWebView);
			if (index != -1)
				mViewGroup.removeViewAt(index);
		}
		else
		{
			FrameLayout layout = (FrameLayout)mWebView.getParent();
			layout.removeView(mWebView);
		}			
	}

	private Intent createIntent()
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_FILTER);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("object", mObjectId);
		return intent;
	}
}
