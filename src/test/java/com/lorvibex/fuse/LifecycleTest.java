/*
 * Checks that activity lifecycle steps reach the engine as OnEvent(0,...) calls and the app as
 * FuseMessage.CUSTOM_INTENT broadcasts, whose "type" extras broadcastTypes() lists in order. Pause
 * and focus events reach the engine asynchronously, so tests wait with waitForCall or waitFor
 * instead of asserting at once. Further tests cover the accelerometer listener, the EGL surface,
 * hard-keyboard changes and activity results.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.engine.ShadowMainTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

/** Lifecycle. */
public class LifecycleTest extends GameTest
{
	static List<String> broadcastTypes()
	{
		List<String> types = new ArrayList<String>();
		// Keeps only broadcasts with the Fuse action, in the order they were sent; any others are
		// skipped.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (FuseMessage.CUSTOM_INTENT.equals(intent.getAction()))
				types.add(intent.getStringExtra("type"));
		return types;
	}

	@Test
	public void pauseAndResumeReachTheEngineAndTheAccelerometer()
	{
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		// Registered before startGame, so an accelerometer exists when the game activates it
		// below.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startGame();
		FuseSensor sensor = (FuseSensor) ShadowMainTask.sSensor;
		assertTrue(sensor.ActivateAccelerometer(true));

		mController.pause();
		// Pause sends OnEvent(0,2,0,1,0) and removes the accelerometer listener; resume sends
		// OnEvent(0,2,1,0,0) and adds it back.
		waitForCall("OnEvent(0,2,0,1,0)");
		assertFalse(sensors.hasListener(sensor));

		mController.resume();
		waitForCall("OnEvent(0,2,1,0,0)");
		assertTrue(sensors.hasListener(sensor));
		// There are two resumes: one from starting the game and one from this test.
		assertEquals(List.of("start", "resume", "pause", "resume"), broadcastTypes());
	}

	@Test
	public void losingWindowFocusPausesInputOnlyAndAPauseThenDropsTheSurface()
	{
		Object gpu = AudioEglTest.gpu();
		startGame();
		((FuseEgl) ShadowMainTask.sEgl).EglCreate(null);
		// The EGL surface created above lets the test watch it survive focus loss and go away on
		// pause.
		mController.windowFocusChanged(false);
		waitForCall("OnEvent(0,2,0,0,0)");
		// Focus loss sends OnEvent(0,2,0,0,0), not the pause form with 1 in the fourth field, and
		// keeps the EGL surface current.
		assertTrue(ShadowJni.calls("OnEvent(0,2,0,1").isEmpty());
		assertNotSame(EGL10.EGL_NO_SURFACE, AudioEglTest.field(gpu, "mCurrentSurface"));

		mController.pause();
		// Only the real pause releases the surface, and it does so asynchronously, hence waitFor.
		waitFor(() -> AudioEglTest.field(gpu, "mCurrentSurface") == EGL10.EGL_NO_SURFACE);
		mController.resume();
		mController.windowFocusChanged(true);
		waitForCall("OnEvent(0,2,1,0,0)");
	}

	@Test
	public void aHardKeyboardShownOrHiddenIsAKeyboardEvent()
	{
		startGame();
		Configuration config = new Configuration(mFuse.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		mFuse.onConfigurationChanged(config);
		config = new Configuration(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		mFuse.onConfigurationChanged(config);

		List<String> events = ShadowJni.calls("OnEvent(1,4,");
		// The first event, 1, was sent at start; after it, shown sends 1 and hidden sends 0.
		assertEquals(List.of("OnEvent(1,4,1,0,0)", "OnEvent(1,4,1,0,0)", "OnEvent(1,4,0,0,0)"), events);
	}

	@Test
	public void anActivityResultIsBroadcastWithItsExtras()
	{
		startGame();
		mFuse.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("token", "abc"));

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The result is the last broadcast sent. It carries the request and result codes plus the
		// result intent's own extras, such as token.
		Intent result = sent.get(sent.size() - 1);
		assertEquals(FuseMessage.CUSTOM_INTENT, result.getAction());
		assertEquals("activityResult", result.getStringExtra("type"));
		assertEquals(7, result.getIntExtra("requestCode", 0));
		assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", 0));
		assertEquals("abc", result.getStringExtra("token"));
	}

	@Test
	public void leavingTellsTheEngineToExitAndDestroy()
	{
		startGame();
		mController.pause().stop();
		// Android's destroy would detach the game view, which ends the process as on a device.
		mFuse.onDestroy();

		assertEquals(List.of("start", "resume", "pause", "stop", "destroy"), broadcastTypes());
		List<String> calls = ShadowJni.sCalls;
		assertEquals("OnDestroy()", calls.get(calls.size() - 1));
		// The engine's exit event OnEvent(0,0,0,0,0) must come directly before OnDestroy().
		assertEquals("OnEvent(0,0,0,0,0)", calls.get(calls.size() - 2));
	}
}
