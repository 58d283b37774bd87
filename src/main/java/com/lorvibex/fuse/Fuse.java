/*
 * Hosts the app's main screen: it loads the native library when the class loads, builds a MainTask
 * from the activity, its package code path and its configuration, and shows MainTask's view
 * full-screen in an AbsoluteLayout. Each lifecycle callback is broadcast through FuseMessage and,
 * when MainTask exists, also passed to it. onDestroy clears MainTask, so any later callback skips
 * it.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

// The main Getaway activity
//
public class Fuse extends Activity 
{
	static final String LOG_TAG = "Fuse";
	static final boolean mDebug = true;
    static
    {
    	// Runs once, when the class is first loaded, so the native library is in place before
    	// onCreate builds MainTask.
    	System.loadLibrary(NativeLibrary.Name);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);       

       
        String model = android.os.Build.MODEL;
        
        Log.i(LOG_TAG, "Build.VERSION.SDK:" + android.os.Build.VERSION.SDK);
        Log.i(LOG_TAG, "android.os.Build.MODEL:" + model);
        
        // MainTask has to exist before the layout is built, because its view becomes the layout's
        // only child in the next steps.
        mMainTask = new MainTask(this,getPackageCodePath(),getResources().getConfiguration());
        
        mLayout = new AbsoluteLayout(this);
        

        // FILL_PARENT for both sizes at position 0,0 makes the MainTask view cover the whole
        // layout.
        mLayout.addView(mMainTask.GetView(),new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,AbsoluteLayout.LayoutParams.FILL_PARENT,0,0));
        
        setContentView(mLayout);
        
	}
	
	@Override
	protected void onStart() 
	{		
		Log.i(LOG_TAG, "onStart");

		super.onStart();
		FuseMessage.Start(this);
	}
	
   
	@Override
	protected void onStop() 
	{		
		Log.i(LOG_TAG, "onStop");
		
		super.onStop();
		FuseMessage.Stop(this);
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		
    	Log.i(LOG_TAG, "onPause");
    	FuseMessage.Pause(this);
    	
    	// The check covers callbacks that arrive after onDestroy has set mMainTask to null.
    	if(mMainTask!=null)
    		mMainTask.onPause(true);

	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	Log.i(LOG_TAG, "onResume");
    	FuseMessage.Resume(this);
    	
    	if(mMainTask!=null)
    		mMainTask.onResume();
    	

    	System.gc();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

    	Log.i(LOG_TAG, "onDestroy");
    	// The destroy broadcast goes out before MainTask is told to leave, and listeners still get
    	// it when MainTask is already null.
    	FuseMessage.Destroy(this);
    	
    	if(mMainTask!=null)
    		mMainTask.onLeave();
    	
    	mMainTask = null;
    	
    	Log.i(LOG_TAG, "<onDestroy");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	
    	Log.i(LOG_TAG, "onConfigurationChanged("+newConfig.hardKeyboardHidden+","+newConfig.keyboardHidden+")");
    	
    	if(mMainTask!=null)
    		mMainTask.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	Log.i(LOG_TAG, "onActivityResult Code = "+requestCode + "Result = "+ resultCode);
    	
    	// The result reaches listeners only as a broadcast; MainTask is not notified.
    	FuseMessage.ActivityResult(Fuse.this, requestCode, resultCode, data);
    }
    
    public ViewGroup getLayout()
    {
    	return mLayout;
    }
    
    public void TelemetrySubmit(String telemid)
    {
    	// Only logs the id; nothing else happens.
    	Log.i(LOG_TAG,"TelemetrySubmit id = " + telemid);
    }
    
    private ViewGroup 		mLayout;
	private MainTask		mMainTask = null;

}
