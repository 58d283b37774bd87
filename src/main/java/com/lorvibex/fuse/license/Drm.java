/*
 * Runs a license check through the Google Play licensing library and reports the outcome through
 * Jni.OnEvent with PEVENT_DRMCHECK. The constructor builds a LicenseChecker with a
 * ServerManagedPolicy and the key from Jni.getBase64Key, and doLicenseCheck starts the check. The
 * inner callback then maps allow to status 0, dontAllow to 1, and applicationError to
 * APPLICATION_ERROR (4). A denial also opens DrmDialogActivity.
 */
package com.lorvibex.fuse.license;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.lorvibex.fuse.Jni;
import com.lorvibex.fuse.util.BlowfishObfuscator;

public class Drm 
{
	protected Context m_context;
	private static boolean mDebug = Jni.IsLogging(8192);
	private static final int PEVENT_DRMCHECK = 44;
	
	// DRM
    private static final String LOG_TAG = "Fuse";
    private static final int LICENSED = 0;
    private static final int NOT_LICENSED = 1;
    private static final int SERVER_ERROR = 2;
    private static final int APPLICATION_ERROR = 4;
    private static final int CONNECTION_ERROR = 3;
	private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private Dialog unlicensedDialog;
    
    /**
     * This is an inner class so it can use the enclosing m_context to start the dialog activity.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

    	public static final int ERROR_INVALID_PACKAGE_NAME = 1;
    	public static final int ERROR_NON_MATCHING_UID = 2;
    	public static final int ERROR_NOT_MARKET_MANAGED = 3;
    	public static final int ERROR_CHECK_IN_PROGRESS = 4;
    	public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    	public static final int ERROR_MISSING_PERMISSION = 6;
    	
        public void allow(int reason) {
            if (mDebug)
            	Log.i(LOG_TAG, "LICENSE CALLBACK: Allow reason:" + reason);
           
            Jni.OnEvent(6, PEVENT_DRMCHECK, 0, 0, 0);
        }

        public void dontAllow(int reason) {
            if (mDebug)
            	Log.i(LOG_TAG, "LICENSE CALLBACK: dontAllow reason:" + reason);

            // The dialog starts before the event is sent, and it shows whatever values
            // DrmDialogActivity's static fields hold at that moment.
            Intent intent = new Intent(m_context, DrmDialogActivity.class); 		
    		m_context.startActivity(intent);
            Jni.OnEvent(6, PEVENT_DRMCHECK, 1, 0, 0);
        }

        public void applicationError(int errorCode) {        	
            if (mDebug)
            	Log.i(LOG_TAG, "LICENSE CALLBACK: Error:" + errorCode);
            
            // Every error code maps to the same status; the specific code appears only in the log.
            Jni.OnEvent(6, PEVENT_DRMCHECK, APPLICATION_ERROR, 0, 0);
        }
    }
    
    
    public  Drm(Activity context) 
    {
       m_context = context;
    	
        // The callback is created once here and reused by each doLicenseCheck call.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        mChecker = new LicenseChecker(
            context, new ServerManagedPolicy(context,
                new BlowfishObfuscator()),
                Jni.getBase64Key()
            );
    }
    
    public void GatherUserInfo ()
    {
    }

    /**
     * Starts the license check; the result arrives through the callback.
     * @return always 1
     */
    public int doLicenseCheck()
    {
    	mChecker.checkAccess(mLicenseCheckerCallback);
    	return 1;
    }
}
