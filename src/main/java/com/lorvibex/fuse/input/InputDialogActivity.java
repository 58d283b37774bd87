/*
 * Shows the prompt described by InputDialog's static fields as an AlertDialog that wraps an
 * EditText, and reports the outcome once. onCreate passes the type to showDialog, and
 * onCreateDialog builds the field and buttons from the type bits. Button clicks, editor actions,
 * key presses and lifecycle callbacks each write InputDialog's ResultParams, call
 * InputDialog.onEvent and finish the activity. mEditText also works as an "still open" flag:
 * closeSend does nothing once it is null.
 */
package com.lorvibex.fuse.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvibex.fuse.Jni;

public class InputDialogActivity extends Activity implements View.OnKeyListener
{
	private static boolean mDebug = Jni.IsLogging(Jni.kLogInputDialog);
	private static final String LOG_TAG = "Fuse_Input";
	private EditText mEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		if (mDebug) Log.i(LOG_TAG, "onCreate");
        // The type is passed as the dialog id, but onCreateDialog reads InputDialog.getType()
        // itself and does not use the id.
        showDialog(InputDialog.getType());
    }
	
	/**
	 * Called when your activity's visibilty status changed.
	 */
	protected void onStop()
	{
	    super.onStop();
	    if (mDebug) Log.i(LOG_TAG, "onStop" );
	}
	
	/**
	 * Called when your activity's visibilty status changed.
	 */
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Leaving the activity counts as cancel (2). If an answer was already sent, mEditText is
	    // null and this call does nothing, so onPause followed by onDestroy reports only once.
	    closeSend(2);
	    if (mDebug) Log.i(LOG_TAG, "onDestroy" );
	}
	
	/**
	 * Called when your activity's visibilty status changed.
	 */
	protected void onPause()
	{
	    super.onPause();
	    closeSend(2);
	    if (mDebug) Log.i(LOG_TAG, "onPause" );
	}
	
	/**
	 * Called when your activity's visibilty status changed.
	 */
	protected void onResume()
	{
	    super.onResume();
	    if (mDebug) Log.i(LOG_TAG, "onResume" );
	    
	}
	
	/**
	 * Marks the input as cancelled when the back key is released.
	 */
	public boolean onKeyUp(int KeyCode, KeyEvent event )
	{
		if (mDebug) Log.i(LOG_TAG, "onKeyUp:" + KeyCode );
		if (KeyCode == KeyEvent.KEYCODE_BACK)
		{	
			// This only marks the status: a later closeSend overwrites it with its own code, while
			// the negative button keeps a nonzero status such as this one.
			InputDialog.getResultParams().iStatus = 2;
		}
		
		return super.onKeyUp(KeyCode, event);
	}
	
	/**
	 * Marks the input as cancelled when the back key is pressed.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event )
	{
		if (mDebug) Log.i(LOG_TAG, "onKeyDown:" + KeyCode );
		if (KeyCode == KeyEvent.KEYCODE_BACK)
		{	
			InputDialog.getResultParams().iStatus = 2;
		}
		
		return super.onKeyDown(KeyCode, event);
	}
	
	
	public void onConfigurationChanged(Configuration config)
	{
		if (mDebug)
			Log.i(LOG_TAG, "onConfigurationChanged:");
	}
    
	private void sendText()
	{
		if (mDebug)
			Log.i(LOG_TAG, "sendText:");
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		boolean bResult = false;		
		if (mDebug)
			Log.i(LOG_TAG, "onKey:" + keyCode); 
	
		// Only keyboard-only prompts, with neither bit 1 nor bit 2 set, handle keys here; type 16
		// qualifies, type 17 does not. Only key-down events act, so one press reports once.
		if ((InputDialog.getType() & 3) == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				closeSend(2);
				bResult = true;
				break;				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				closeSend(1);
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	
    /**
     * Reads the text, stores the code and text, calls onEvent, finishes and hides the soft
     * keyboard. Clearing mEditText last makes any repeat call a no-op.
     */
    private void closeSend(int code) 
    {
    	if (mEditText != null) {
    		Editable txt = mEditText.getText();
    	   	String value = txt.toString();
		
    		InputDialog.ResultParams parms = InputDialog.getResultParams();
    		parms.iStatus = code;
    		parms.szResult = value;	
    		InputDialog.onEvent();
    		
    		finish();
    		
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), 0); 
    		mEditText = null;
            }
    }

	/**
	 * Builds the text input dialog for the current input type.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		mEditText = new EditText(this);
		if (mDebug)
			Log.i(LOG_TAG, "onCreateDialog");
		mEditText.setText(InputDialog.getText());
		
		// set type
		if ((InputDialog.getType() & 4) == 4)
			mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		else if ((InputDialog.getType() & 8) == 8)
			mEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
		else if ((InputDialog.getType() & 16) == 16)
			mEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		AlertDialog.Builder abuilder =  new AlertDialog.Builder(this);
		// Only an exactly empty string leaves out the title or the message.
		if (!"".equals(InputDialog.getTitle()))
			abuilder.setTitle(InputDialog.getTitle());
		if (!"".equals(InputDialog.getMsg()))
			abuilder.setMessage(InputDialog.getMsg());
		abuilder.setView(mEditText);
			
		// flag 1: OK - Cancel dialog
		if ((InputDialog.getType() & 1) == 1)
		{
			abuilder.setPositiveButton(InputDialog.getBut1(),new DialogInterface.OnClickListener () {
						public void onClick(DialogInterface dialog, int which) { 
							closeSend(1);
						}});
				
			abuilder.setNegativeButton(InputDialog.getBut2(), new DialogInterface.OnClickListener () {
								  public void onClick(DialogInterface dialog, int which) { 
										InputDialog.ResultParams parms = InputDialog.getResultParams();
										// Keeps a status that is already set, for example by the
										// back key, and otherwise records cancel. Unlike
										// closeSend, it leaves szResult as it was and does not
										// hide the keyboard.
										if (parms.iStatus == 0)
											parms.iStatus = 2;
										InputDialog.onEvent();
										finish();
										mEditText = null;
								  }
								});
		}
		// flag 2: OK dialog
		else if ((InputDialog.getType() & 2) == 2)
		{
			abuilder.setPositiveButton(InputDialog.getBut1(),new DialogInterface.OnClickListener () {
						public void onClick(DialogInterface dialog, int which) { 
							closeSend(1);
						}});
		}
		// no button flags: keyboard only
		else
		{
			mEditText.setOnKeyListener(this);
			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener () {
					public boolean onEditorAction (TextView v, int actionId, KeyEvent event)  {
					if (mDebug) Log.i(LOG_TAG, "onEditorAction:" + actionId );
					closeSend(1);
					return true;
				}
			});
			
			// Without buttons the keyboard is the only way to answer, so it is forced open.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		
		return abuilder.create();
	}
}
