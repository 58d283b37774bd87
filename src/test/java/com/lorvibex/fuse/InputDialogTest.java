/*
 * Drives the engine's text-input request from start to finish under Robolectric. show() makes an
 * InputDialog, checks that Show() launched InputDialogActivity, builds that activity from the
 * launched intent and returns the alert dialog it put up. Tests then type, click or send keys, and
 * read the answer from the recorded OnEventMessage(2,2,...) calls. In those calls the fourth field
 * is 1 after OK or Enter and 2 after Cancel, Back or leaving, and the last field is the text.
 * Tests that call show() more than once clear ShadowJni.sCalls between rounds, so results() holds
 * one answer.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.fuse.input.InputDialog;
import com.lorvibex.fuse.input.InputDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Text input. */
public class InputDialogTest extends GameTest
{
	/**
	 * Controller of the input screen the latest show() built; each call replaces it, so lifecycle
	 * steps act on the newest screen only.
	 */
	ActivityController<InputDialogActivity> mInput;

	/** The engine asks for text; Android starts the screen that Show() asks for. */
	AlertDialog show(int type, String title, String message, String text)
	{
		// Starts the host activity only on the first call, so repeated show() calls in one test
		// share it.
		if (mFuse == null)
			startFuse();
		assertEquals(1, new InputDialog(mFuse, type, title, message, "OK", "Cancel", text).Show());
		Intent started = shadowOf(mFuse).getNextStartedActivity();
		assertEquals(InputDialogActivity.class.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume, and the screen's dialog exists only after that,
		// which getLatestAlertDialog below depends on.
		mInput = Robolectric.buildActivity(InputDialogActivity.class, started).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static EditText edit(AlertDialog dialog)
	{
		return (EditText) shadowOf(dialog).getView();
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idles the main looper so work posted by the click handler, such as the answer to the
		// engine, has run before the test asserts.
		idle();
	}

	static List<String> results()
	{
		return ShadowJni.calls("OnEventMessage(2,2,");
	}

	@Test
	public void aYesNoDialogSendsTheTypedTextOnOk()
	{
		AlertDialog dialog = show(1, "Name", "Who are you?", "Bob");
		assertEquals("Name", shadowOf(dialog).getTitle());
		assertEquals("Who are you?", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("Bob", edit(dialog).getText().toString());

		edit(dialog).setText("Alice");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mInput.get().isFinishing());
		// Driving the finished screen through to destroy must not send a second answer; the list
		// still holds exactly one entry.
		mInput.pause().stop().destroy();
		assertEquals(List.of("OnEventMessage(2,2,1,0,Alice)"), results());
	}

	@Test
	public void theButtonsOfEachTypeSendTheirStatus()
	{
		click(show(1, "Name", "Who?", "Bob"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(results().get(0).startsWith("OnEventMessage(2,2,2,0,"));
		assertTrue(mInput.get().isFinishing());
		mInput.pause();
		// Pausing a screen already finishing after Cancel must not add a cancel of its own.
		assertEquals(1, results().size());

		ShadowJni.sCalls.clear();
		AlertDialog ok = show(2, "Note", "Saved", "");
		// Type 2 offers a single button: the Cancel button is hidden, not absent.
		assertEquals(View.GONE, ok.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(ok, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("OnEventMessage(2,2,1,0,)"), results());
	}

	@Test
	public void aKeyboardOnlyDialogAnswersToKeys()
	{
		// With type 0 the answer comes from keys on the EditText: Enter and the IME Done action
		// confirm with status 1, and Back cancels with status 2, each sending the text as it
		// stands.
		EditText text = edit(show(0, "Name", "Who?", "Bob"));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(List.of("OnEventMessage(2,2,1,0,Bob)"), results());

		ShadowJni.sCalls.clear();
		edit(show(0, "Name", "Who?", "Eve")).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(List.of("OnEventMessage(2,2,1,0,Eve)"), results());

		ShadowJni.sCalls.clear();
		edit(show(0, "Name", "Who?", "Joe")).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("OnEventMessage(2,2,2,0,Joe)"), results());
	}

	@Test
	public void leavingTheScreenCancelsOnce()
	{
		show(0, "Name", "Who?", "Bob");
		// Pause alone already sends the cancel; stop and destroy afterwards must add nothing, so
		// the list holds exactly one.
		mInput.pause();
		mInput.stop().destroy();
		assertEquals(List.of("OnEventMessage(2,2,2,0,Bob)"), results());
	}

	@Test
	public void theTypeSetsTheInputKindAndAnEmptyMessageIsLeftOff()
	{
		// Bits above 1 pick the keyboard kind: 4 gives an email field, 8 a phone field and 16 a
		// number field.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit(show(4 | 1, "Mail", "", "")).getInputType());
		assertEquals(InputType.TYPE_CLASS_PHONE, edit(show(8 | 1, "Phone", "", "")).getInputType());
		AlertDialog number = show(16 | 1, "", "", "");
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit(number).getInputType());
		// An empty message string leaves the dialog with no message view at all.
		assertNull(number.findViewById(android.R.id.message));
	}
}
