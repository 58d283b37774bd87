package com.lorvibex.fuse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.engine.ShadowMainTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Starts Fuse as Android does, gives it a surface as the window system would, and ends its render thread after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	ActivityController<Fuse> mController;
	Fuse mFuse;
	MainTask mTask;
	MainTask.RenderSurface mView;

	@Before
	public void resetEngine()
	{
		// ShadowJni keeps its calls and counters in static fields. Without a reset, one test would
		// see the last test's calls.
		ShadowJni.reset();
	}

	@After
	public void endRenderThread()
	{
		// The render thread would otherwise outlive the test and add calls into the next one.
		if (mTask != null)
			mTask.mThread.requestExitAndWait();
	}

	Fuse startFuse()
	{
		mController = Robolectric.buildActivity(Fuse.class).setup();
		mFuse = mController.get();
		mTask = (MainTask) ShadowMainTask.sTask;
		mView = (MainTask.RenderSurface) mTask.GetView();
		return mFuse;
	}

	/** Starts Fuse, gives it an 800x480 surface and waits until frames run. */
	Fuse startGame()
	{
		startFuse();
		mView.surfaceCreated(mView.getHolder());
		mView.surfaceChanged(mView.getHolder(), PixelFormat.RGB_565, 800, 480);
		// Frames run only once the surface is created and sized.
		waitFor(() -> ShadowJni.sFrames.get() > 0);
		return mFuse;
	}

	static void waitFor(Callable<Boolean> condition)
	{
		// Polls every 5 ms for up to 5 s, then checks once more, so a condition met at the
		// deadline still passes.
		long end = System.currentTimeMillis() + 5000;
		try
		{
			while (!condition.call() && System.currentTimeMillis() < end)
				Thread.sleep(5);
			assertTrue("timed out", condition.call());
		}
		catch (Exception e)
		{
			// An exception from the condition fails the test.
			throw new AssertionError(e);
		}
	}

	/** Waits until the engine has had this call. */
	static void waitForCall(String call)
	{
		waitFor(() -> ShadowJni.sCalls.contains(call));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
