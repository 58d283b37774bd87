/*
 * Turns activity lifecycle events into broadcasts that all share the action CUSTOM_INTENT and
 * differ only in the "type" extra: start, stop, pause, resume, destroy or activityResult. Any
 * receiver registered for that action gets them. ActivityResult builds its broadcast from the
 * returned intent, so that intent's extras travel along with the request and result codes.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.content.Intent;

public class FuseMessage {
	public static final String CUSTOM_INTENT = "com.lorvibex.fuse.custom.message";
	private static final String LOG_TAG = "Fuse";
	
	public static void Pause(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "pause" );
		context.sendBroadcast( intent );
	}
	
	public static void Resume(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "resume" );
		context.sendBroadcast( intent );
	}
	
	public static void Stop(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "stop" );
		context.sendBroadcast( intent );
	}
	
	public static void Start(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "start" );
		context.sendBroadcast( intent );
	}
	
	public static void Destroy(Context context) {
		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "destroy" );
		context.sendBroadcast( intent );
	}
	
	public static void ActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		// The copy keeps data's extras and other fields, but setAction replaces its action, and
		// the added extras overwrite any keys with the same names.
		Intent intent = new Intent(data);
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("type", "activityResult");
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("resultCode", resultCode);
		context.sendBroadcast( intent );
	}

}
