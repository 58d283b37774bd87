/*
 * Checks helpers that the engine calls beside the game loop: FuseSystem's device queries and URL
 * launch, the FuseWebView overlay, video through Media, the expansion file check, and telemetry
 * logging. Device values are set on Robolectric's telephony shadow and read back through
 * FuseSystem. Overlays and video act on views, so tests idle the main looper before inspecting
 * Fuse's layout, where webViewIn finds the one WebView.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.lorvibex.engine.ShadowMainTask;
import com.lorvibex.fuse.download.FileCheck;
import com.lorvibex.fuse.media.Media;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** System info, web overlay, video, expansion files, telemetry. */
public class HelpersTest extends GameTest
{
	@Test
	public void systemInfoAnswersFromTheDevice()
	{
		startGame();
		// The permission is granted first, since the phone values below are read from
		// TelephonyManager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) mFuse.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setLine1Number("+4915112345678");
		phone.setSimCountryIso("de");
		phone.setSimOperatorName("Telekom");
		FuseSystem system = (FuseSystem) ShadowMainTask.sSystem;

		system.LaunchUrl("http://example.com/news");
		// LaunchUrl starts an ACTION_VIEW activity with the URL as its data.
		Intent view = shadowOf(mFuse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
		assertEquals("356938035643809", system.GetIMEI());
		assertEquals("+4915112345678", system.GetPhoneNr());
		assertEquals("de", system.GetCountryCode());
		assertEquals("Telekom", system.GetOperatorName());
		// The platform version is SDK_INT as a string, and the model name is Build.MODEL.
		assertEquals("" + Build.VERSION.SDK_INT, system.GetPlatformVersion());
		assertEquals(Build.MODEL, system.GetModelName());
	}

	static WebView webViewIn(ViewGroup layout)
	{
		// Stays null when the layout holds no WebView; a second WebView fails the test.
		WebView found = null;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof WebView)
			{
				assertTrue("one web view", found == null);
				found = (WebView) layout.getChildAt(i);
			}
		return found;
	}

	static void assertPlace(WebView view, int x, int y, int width, int height)
	{
		// The overlay is placed with AbsoluteLayout params, so x, y, width and height should be
		// the rectangle that open was given.
		AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(x, place.x);
		assertEquals(y, place.y);
		assertEquals(width, place.width);
		assertEquals(height, place.height);
	}

	@Test
	public void theWebOverlayOpensInTheGameLayoutAndCloses()
	{
		startGame();
		FuseWebView overlay = new FuseWebView(mFuse);
		// open returns 1 and adds the view through the main looper, so the view appears only after
		// idle.
		assertEquals(1, overlay.open("http://example.com/a", 10, 20, 300, 200));
		idle();
		WebView web = webViewIn(mFuse.getLayout());
		assertPlace(web, 10, 20, 300, 200);
		assertEquals("http://example.com/a", shadowOf(web).getLastLoadedUrl());

		// A link the page follows loads in the same overlay, and the client returns true to say it
		// handled the link.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/b"));
		assertEquals("http://example.com/b", shadowOf(web).getLastLoadedUrl());

		overlay.close();
		idle();
		assertEquals(null, webViewIn(mFuse.getLayout()));
		// close removes the view and unregisters the overlay's receiver for its action.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.lorvibex.fuse.custom.intent.action.FuseWebView")));
	}

	@Test
	public void aWebOverlayIgnoresAnothersBroadcastsAndMovesWhenOpenedAgain()
	{
		startGame();
		FuseWebView first = new FuseWebView(mFuse);
		FuseWebView second = new FuseWebView(mFuse);
		first.open("http://example.com/first", 0, 0, 100, 100);
		second.open("http://example.com/second", 200, 0, 100, 100);
		idle();
		// Closing the second overlay leaves the first one's view in place, so each overlay acts
		// only on its own broadcasts.
		second.close();
		idle();
		WebView web = webViewIn(mFuse.getLayout());
		assertEquals("http://example.com/first", shadowOf(web).getLastLoadedUrl());
		assertPlace(web, 0, 0, 100, 100);

		// Opening again reuses the same view, moving it and loading the new URL.
		first.open("http://example.com/again", 50, 60, 120, 80);
		idle();
		assertSame(web, webViewIn(mFuse.getLayout()));
		assertPlace(web, 50, 60, 120, 80);
		assertEquals("http://example.com/again", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aVideoPlaysOverTheGame()
	{
		startGame();
		Media media = new Media(mFuse, mTask);
		ViewGroup content = mFuse.findViewById(android.R.id.content);
		// Media adds its VideoView as the last child of the content view, above the game layout.
		VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
		assertNotSame(mFuse.getLayout(), video);
		ShadowVideoView player = shadowOf(video);

		// play, pause, resume and stop each return 1 and take the player through start, pause,
		// start and stop.
		assertEquals(1, media.play("/sdcard/intro.mp4", 0, 0, 800, 480));
		assertEquals("/sdcard/intro.mp4", player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(1, media.pause());
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertEquals(1, media.resume());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(1, media.stop());
		assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
	}

	@Test
	public void theExpansionFileIsThereOnlyOnceDelivered() throws Exception
	{
		File obb = new File("/sdcard/Android/obb/com.lorvibex.Getaway/main.106.com.lorvibex.Getaway.obb");
		File made = obb.getParentFile();
		// made climbs to the highest ancestor whose parent exists; when the path is missing, that
		// is the first directory mkdirs creates.
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		assertFalse(obb.exists());
		assertFalse(FileCheck.expansionFilesDelivered());
		try
		{
			// mkdirs returns false if the directories already exist, hence the isDirectory check.
			assertTrue(obb.getParentFile().mkdirs() || obb.getParentFile().isDirectory());
			assertTrue(obb.createNewFile());
			assertTrue(FileCheck.expansionFilesDelivered());
		}
		finally
		{
			obb.delete();
			// Deletes each directory up to and including made, stopping at its parent, which
			// existed before the test.
			for (File dir = obb.getParentFile(); dir != null && !dir.equals(made.getParentFile()); dir = dir.getParentFile())
				dir.delete();
		}
	}

	@Test
	public void telemetryLogsTheId()
	{
		startGame();
		// The id must appear in one INFO line under the "Fuse" tag.
		mFuse.TelemetrySubmit("level-3-done");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fuse"))
			logged |= item.type == Log.INFO && item.msg.equals("TelemetrySubmit id = level-3-done");
		assertTrue(logged);
	}
}
