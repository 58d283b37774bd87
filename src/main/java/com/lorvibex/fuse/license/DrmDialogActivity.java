/*
 * Shows a license alert chosen by static fields that setParams can replace before the activity
 * starts. onCreate passes m_iType to showDialog, and onCreateDialog builds the matching dialog.
 * Every button in the dialogs built here finishes the activity.
 */
package com.lorvibex.fuse.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DrmDialogActivity extends Activity 
{
	public static final int DIALOG_MARKET_ID = 0;
    private static final String LOG_TAG = "Fuse_DRM";
    private static int m_iType = 0;
	public static final int DIALOG_SKT_ID = 1;
	public static final int DIALOG_MSG_ID = 2;   
	/**
	 * These defaults are used as long as setParams has not been called.
	 */
	private static String m_szTitle = "Application not licensed";
	private static String m_szMessage = "This application is not licensed. Please purchase it from Android Market.";
	private static String m_szButton1 = "BUY GAME";
	private static String m_szButton2 = "QUIT";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        showDialog(m_iType);
    }
	
	/**
	 * Only affects activities created afterwards, because onCreate reads m_iType when the activity
	 * is created.
	 */
	public static void setParams(int type, String title, String message, String button1, String button2)
	{
		m_iType = type;
		m_szTitle = title;
		m_szMessage = message;
		m_szButton1 = button1;
		m_szButton2 = button2;
	}

	/**
	 * Provides requested dialogs ( Market or Sorry you can't play ... ).
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog resultDialog;
		switch (id) {
			case DIALOG_MARKET_ID:            
				resultDialog = new AlertDialog.Builder(DrmDialogActivity.this)
				.setTitle(m_szTitle)
				.setMessage(m_szMessage)
				.setPositiveButton(m_szButton1, new DialogInterface.OnClickListener() {							
									public void onClick(DialogInterface dialog, int which) {
										// Opens the store details page for this app's own package
										// name, then closes the activity.
										Intent marketIntent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://market.android.com/details?id="+
														getPackageName()));
										startActivity(marketIntent);
										finish();
									}
								})
				.setNegativeButton(m_szButton2, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
				.create();
										
			break;		

			// Both ids build the same single-button dialog, which has a message and no title.
			case DIALOG_SKT_ID:              
			case DIALOG_MSG_ID:              
				resultDialog = new AlertDialog.Builder(DrmDialogActivity.this)
				.setMessage(m_szMessage)
				.setPositiveButton(m_szButton1, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								})
				.create();
			break;
			// Any type outside 0 to 2 produces no dialog object.
			default:
				Log.i(LOG_TAG, "Dialog NULL!");
				resultDialog = null;
			break;
		}
        
		return resultDialog;
	}   
}
