/*
 * Wraps platform services for native callers: LaunchUrl opens a link through an ACTION_VIEW
 * intent, and the getters return telephony and build details as strings.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class FuseSystem  {

	static final String LOG_TAG = "Fuse";	
	private static boolean mDebug = Jni.IsLogging(Jni.kLogSystem);

	Activity mContext;
	
	public FuseSystem(Activity context) {
		mContext = context;
	}
	
	public void LaunchUrl(String url) {
		if (mDebug) Log.i(LOG_TAG, ">LaunchUrl");

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// startActivity throws ActivityNotFoundException when no installed app handles the URL.
		mContext.startActivity(i);

		if (mDebug) Log.i(LOG_TAG, "<LaunchUrl");
	}
	
	public String GetIMEI(){
		
		//requires the READ_PHONE_STATE permission

		String id = "null";
		
		// Each getter asks for the TelephonyManager anew rather than keeping it in a field.
		final TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null){
			id = tman.getDeviceId();
		}

		return id;
	}
	
	public String GetPhoneNr(){

		String nr = "null";
		
		final TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null){
			nr = tman.getLine1Number();
		}
		
		return nr;
	}
	
	public String GetCountryCode(){

		String iso = "null";
		
		final TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null){
			iso = tman.getSimCountryIso();
		}
		
		return iso;
	}
	
	public String GetOperatorName(){
		
		String name = "null";

		final TelephonyManager tman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tman!=null){
			name = tman.getSimOperatorName();
		}
		
		return name;
	}
	
	public String GetPlatformVersion(){
		// Returns the SDK level as a string.
		return Build.VERSION.SDK;
	}
	
	public String GetModelName(){
		return Build.MODEL;
	}
}
