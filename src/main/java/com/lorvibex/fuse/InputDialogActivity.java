/*
 * Shows one modal text-entry dialog, configured from static settings read through InputDialog, and
 * hands the typed text back through InputDialog's shared result params. The type value is passed
 * as the dialog id, and its bits pick the buttons and keyboard class in onCreateDialog. Each exit
 * path (buttons, editor action, keys, pause or destroy) writes a status into the result params,
 * calls InputDialog.onEvent() and finishes the activity. mEditText doubles as a once-only guard,
 * because closeSend acts only while it is non-null and clears it afterwards.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvibex.fuse.input.InputDialog;

public class InputDialogActivity extends Activity implements View.OnKeyListener {
	private final static String LOG_TAG = "Fuse_Input";
	private final static boolean mDebug = false;
	/**
	 * Created in onCreateDialog and set to null by closeSend or the negative button; while it is
	 * null, closeSend does nothing, so closeSend reports at most once.
	 */
	private EditText mEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDialog( InputDialog.getType() );
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause always runs before this, and its closeSend call has already left mEditText null,
		// so this call sends nothing more.
		closeSend( 2 );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		closeSend( 2 );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			InputDialog.getResultParams().iStatus = 2;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			InputDialog.getResultParams().iStatus = 2;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	private void sendText() {
	}
	
	// dialogs with buttons (yes/no or ok) leave key handling to the buttons
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Bits 1 and 2 mark the button layouts. For example, type 2 gives 2 & 3 = 2, so the key
		// passes on unhandled, while type 0 or 4 gives 0 and the key is handled below.
		if( (InputDialog.getType() & 3) != 0 ) {
			return false;
		}
		
		boolean handled = false;
		// Only the down event acts, so one press closes once rather than once for down and again
		// for up.
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
			// Enter and D-pad centre confirm with status 1, while back and menu cancel with status
			// 2; either way the current text is sent.
			switch( keyCode ) {
				case KeyEvent.KEYCODE_BACK:{
					closeSend( 2 );
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_MENU:{
					closeSend( 2 );
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_ENTER:{
					closeSend( 1 );
					handled = true;
					break;
				}
				case KeyEvent.KEYCODE_DPAD_CENTER:{
					closeSend( 1 );
					handled = true;
					break;
				}
			}
		}
		
		return handled;
	}
	
	private void closeSend( int iStatus ) {
		if( mEditText != null ) {
			Editable txt = mEditText.getText();
			String szString = txt.toString();
			InputDialog.ResultParams parms = InputDialog.getResultParams();
			parms.iStatus = iStatus;
			parms.szResult = szString;
			InputDialog.onEvent();
			finish();
			// The window token is read from mEditText here, so the field can be cleared only after
			// this step.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), 0);
			mEditText = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, and the dialog is built from InputDialog's current settings.
		mEditText = new EditText(this);
		mEditText.setText( InputDialog.getText() );
		// The input class checks run in the order email (4), phone (8), then number (0x10). For
		// example, type 0x0C gets email only, and with none of these bits the EditText keeps its
		// default class.
		if( ( InputDialog.getType() & 4 ) == 4 ) {
			mEditText.setRawInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
		} else if( ( InputDialog.getType() & 8 ) == 8 ) {
			mEditText.setRawInputType( InputType.TYPE_CLASS_PHONE );
		} else if( ( InputDialog.getType() & 0x10 ) == 0x10 ) {
			mEditText.setRawInputType( InputType.TYPE_CLASS_NUMBER );
		}
		
		AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
		if( !"".equals( InputDialog.getTitle() ) ) {
			abuilder.setTitle( InputDialog.getTitle() );
		}
		if( !"".equals( InputDialog.getMsg() ) ) {
			abuilder.setMessage( InputDialog.getMsg() );
		}
		abuilder.setView( mEditText );
		
		// yes/no buttons
		if( (InputDialog.getType() & 1) == 1 ) {
			abuilder.setPositiveButton(InputDialog.getBut1(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeSend( 1 );
				}
			});
			
			abuilder.setNegativeButton(InputDialog.getBut2(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Unlike closeSend, this path leaves szResult as it was and keeps a status
					// that is already non-zero, such as 2 set by the back key.
					InputDialog.ResultParams parms = InputDialog.getResultParams();
					if( parms.iStatus == 0 ) {
						parms.iStatus = 2;
					}
					InputDialog.onEvent();
					finish();
					mEditText = null;
				}
			});
		// ok button
		} else if( (InputDialog.getType() & 2) == 2 ) {
			abuilder.setPositiveButton(InputDialog.getBut1(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeSend( 1 );
				}
			});
		} else {
			//get keyboard events
			mEditText.setOnKeyListener( this );
			mEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					closeSend( 1 );
					return true;
				}
			});
			
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
		}
		
		return abuilder.create();
	}
}
