/*
 * Checks the start of the game and its loop. startGame gives the engine its helper classes and
 * paths, and frames run until ShadowJni signals a quit, which finishes the activity. A failed
 * create instead finishes the activity without running any frame.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import com.lorvibex.engine.ShadowJni;

import org.junit.Test;

/** Start and game loop. */
public class StartTest extends GameTest
{
	@Test
	public void startHandsHelpersOverCreatesTheGameAndRunsFramesUntilTheEngineQuits()
	{
		startGame();
		waitForCall("OnEvent(6,8,57,0,0)");

		assertTrue(ShadowJni.sCalls.contains("FuseOnInit(Fuse,MainTask,FuseSensor,FuseSystem,FuseAudio,FuseEgl)"));
		String files = mFuse.getFilesDir().getAbsolutePath() + "/";
		// The files path passed to OnCreate ends with a slash.
		assertEquals("OnCreate(" + mFuse.getPackageCodePath() + "," + files + ")", ShadowJni.calls("OnCreate").get(0));
		assertEquals(1, ShadowJni.calls("OnEvent(1,4,").size());
		assertEquals(1, ShadowJni.calls("OnEvent(6,8,57,").size());
		assertTrue(!mFuse.isFinishing());

		ShadowJni.sQuit = true;
		waitFor(() -> mFuse.isFinishing());
	}

	@Test
	public void aFailedCreateFinishesTheActivityAndEndsTheLoop() throws InterruptedException
	{
		ShadowJni.sFailCreate = true;
		startFuse();
		mView.surfaceCreated(mView.getHolder());
		mView.surfaceChanged(mView.getHolder(), PixelFormat.RGB_565, 800, 480);

		waitFor(() -> mFuse.isFinishing());
		// The loop thread must end within two seconds without a frame; OnCreate ran once and no
		// keyboard event was sent.
		mTask.mThread.join(2000);
		assertFalse(mTask.mThread.isAlive());
		assertEquals(0, ShadowJni.sFrames.get());
		assertEquals(1, ShadowJni.calls("OnCreate").size());
		assertTrue(ShadowJni.calls("OnEvent(1,4,").isEmpty());
	}
}
