package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.vending.licensing.ValidationException;
import com.lorvibex.engine.ShadowJni;
import com.lorvibex.fuse.license.Drm;
import com.lorvibex.fuse.license.DrmDialogActivity;
import com.lorvibex.fuse.util.BlowfishObfuscator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;

/** Licence check, licence-cache obfuscation. */
public class LicenseTest extends GameTest
{
	@After
	public void defaultDialog()
	{
		// Type 0 with these strings is the buy-or-quit dialog the first test expects; later tests
		// set other types, which would otherwise carry over into the next test.
		DrmDialogActivity.setParams(0, "Application not licensed",
				"This application is not licensed. Please purchase it from Android Market.", "BUY GAME", "QUIT");
	}

	ActivityController<DrmDialogActivity> showDrmDialog()
	{
		// Builds the dialog screen directly from an explicit intent, for tests that don't go
		// through the licence check.
		return Robolectric.buildActivity(DrmDialogActivity.class, new Intent(mFuse, DrmDialogActivity.class)).setup();
	}

	@Test
	public void theLicenceServerRefusesAndTheBuyDialogOpensTheStore()
	{
		startGame();
		// The check returns 1 here. Once the looper idles, the refusal has reached the engine and
		// the dialog screen has been started.
		assertEquals(1, new Drm(mFuse).doLicenseCheck());
		idle();
		assertEquals(List.of("OnEvent(6,44,1,0,0)"), ShadowJni.calls("OnEvent(6,44,"));
		Intent started = shadowOf(mFuse).getNextStartedActivity();
		assertEquals(DrmDialogActivity.class.getName(), started.getComponent().getClassName());

		DrmDialogActivity screen = Robolectric.buildActivity(DrmDialogActivity.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertEquals("This application is not licensed. Please purchase it from Android Market.", shadowOf(dialog).getMessage());
		assertEquals("QUIT", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("BUY GAME", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// BUY GAME opens the store page with ACTION_VIEW and finishes the dialog screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=com.lorvibex.Getaway", store.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void quitFinishesAndOtherTypesShowTheMessageOrNothing()
	{
		startFuse();
		ActivityController<DrmDialogActivity> screen = showDrmDialog();
		// QUIT only finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(screen.get().isFinishing());

		// Types 1 and 2 show the message with a single OK button, with the second button text
		// unused and its button hidden.
		for (int type = 1; type <= 2; type++)
		{
			DrmDialogActivity.setParams(type, "Sorry", "You can't play now.", "OK", "unused");
			screen = showDrmDialog();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("You can't play now.", shadowOf(dialog).getMessage());
			assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(screen.get().isFinishing());
		}

		// Type 5 puts up no dialog, so the latest dialog is still the one from the loop.
		DrmDialogActivity.setParams(5, "t", "m", "b1", "b2");
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		showDrmDialog();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theLicenceCacheIsObfuscatedWithAChecksum() throws Exception
	{
		String original = "VT=1700000000;GT=1700086400";
		CRC32 crc = new CRC32();
		crc.update(original.getBytes(StandardCharsets.UTF_8));
		// The checksum is written in lowercase hex without leading zeros, followed by a semicolon
		// and the Base64 of the UTF-8 text. With ShadowJni answering the engine's encrypt call,
		// the body encodes the original text itself.
		String expected = Long.toHexString(crc.getValue()) + ";" + Base64.getEncoder().encodeToString(original.getBytes(StandardCharsets.UTF_8));

		BlowfishObfuscator obfuscator = new BlowfishObfuscator();
		assertEquals(expected, obfuscator.obfuscate(original, "key"));
		assertEquals(original, obfuscator.unobfuscate(expected, "key"));
		// The engine's encrypt gets the plain text and its decrypt gets a length, here 27 for the
		// 27-character text.
		assertEquals(List.of("FuseEncrypt(" + original + ")", "FuseDecrypt(" + original.length() + ")"), ShadowJni.calls("Fuse"));
	}

	@Test
	public void badCacheValuesAreRejected()
	{
		String body = Base64.getEncoder().encodeToString("VT=1".getBytes(StandardCharsets.UTF_8));
		// Each value breaks the form a different way: no semicolon, three fields, a body that is
		// not Base64, and a checksum of 0 for the Base64 of VT=1. Each must throw
		// ValidationException; if one returns normally, the test fails with that value as the
		// message.
		for (String bad : new String[] { "abc", "1;2;3", "1234;***", "0;" + body })
		{
			try
			{
				new BlowfishObfuscator().unobfuscate(bad, "key");
				fail(bad);
			}
			catch (ValidationException expected)
			{
			}
		}
	}
}
