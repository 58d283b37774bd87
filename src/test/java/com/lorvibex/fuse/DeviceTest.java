/*
 * Checks three links to the device: connectivity changes reported to the engine, accelerometer
 * readings forwarded once the engine activates the sensor, and the software display path that
 * locks and posts the surface canvas. Sensor events are pushed through Robolectric's
 * ShadowSensorManager. Canvases come from CanvasHolder, which replaces the task's surface holder.
 * Engine calls are read from ShadowJni's call log by their prefix.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.engine.ShadowMainTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

/** Connectivity, accelerometer, software display. */
public class DeviceTest extends GameTest
{
	@Test
	public void eachChangeOfConnectivityIsOneEvent() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network present at start is kept so it can be restored later.
		NetworkInfo network = manager.getActiveNetworkInfo();
		startGame();
		// At start, with a network, the engine gets 0 as the fourth value; without a network it
		// gets -64.
		waitForCall("OnEvent(6,8,57,0,0)");

		shadowOf(manager).setActiveNetworkInfo(null);
		waitForCall("OnEvent(6,8,57,-64,0)");
		shadowOf(manager).setActiveNetworkInfo(network);
		waitFor(() -> ShadowJni.calls("OnEvent(6,8,57,0,0)").size() == 2);
		int frames = ShadowJni.sFrames.get();
		// Waiting several more frames gives any extra event time to arrive before the whole list
		// is compared, so a repeat would show up as a fourth entry.
		waitFor(() -> ShadowJni.sFrames.get() > frames + 3);

		assertEquals(List.of("OnEvent(6,8,57,0,0)", "OnEvent(6,8,57,-64,0)", "OnEvent(6,8,57,0,0)"), ShadowJni.calls("OnEvent(6,8,57,"));
	}

	static ShadowSensorManager addAccelerometer()
	{
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Tests that need an accelerometer add it before startGame.
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return shadowOf(manager);
	}

	static void read(ShadowSensorManager sensors, float x, float y, float z)
	{
		// Sends one reading from the first registered accelerometer to every listener the shadow
		// holds.
		Sensor accelerometer = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void accelerometerReadingsReachTheEngineScaled()
	{
		ShadowSensorManager sensors = addAccelerometer();
		startGame();
		FuseSensor sensor = (FuseSensor) ShadowMainTask.sSensor;
		assertTrue(sensor.ActivateAccelerometer(true));
		// Activating twice still registers only one listener.
		assertTrue(sensor.ActivateAccelerometer(true));
		assertEquals(1, sensors.getListeners().size());

		read(sensors, 1, 2, 3);
		// A zero event comes before the reading. Each axis is scaled by 6553, so 1, 2 and 3 become
		// 6553, 13106 and 19659.
		assertEquals(List.of("OnEvent(4,0,0,0,0)", "OnEvent(4,0,6553,13106,19659)"), ShadowJni.calls("OnEvent(4,"));

		// Deactivating returns false and removes the listener.
		assertFalse(sensor.ActivateAccelerometer(false));
		assertFalse(sensors.hasListener(sensor));
	}

	@Test
	public void aWideDisplayAtRotation0SwapsTheAxes()
	{
		ShadowSensorManager sensors = addAccelerometer();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(800);
		display.setHeight(480);
		display.setRotation(Surface.ROTATION_0);
		startGame();
		((FuseSensor) ShadowMainTask.sSensor).ActivateAccelerometer(true);

		read(sensors, 1, 2, 3);
		// On an 800x480 display at rotation 0, the engine gets y as x and minus x as y: 13106,
		// -6553, 19659. The "OnEvent(4,0,1" prefix skips the zero event.
		assertEquals("OnEvent(4,0,13106,-6553,19659)", ShadowJni.calls("OnEvent(4,0,1").get(0));
	}

	@Test
	public void withoutAnAccelerometerNothingIsActivated()
	{
		startGame();
		assertFalse(((FuseSensor) ShadowMainTask.sSensor).ActivateAccelerometer(true));
		assertTrue(ShadowJni.calls("OnEvent(4,").isEmpty());
	}

	/** The surface of a software display, as the window system gives it: a canvas of its size. */
	static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		/**
		 * One canvas backed by a bitmap of the given size, handed out on every lock.
		 */
		final Canvas mCanvas;
		/**
		 * Counts posts, so tests can see whether the canvas went back.
		 */
		int mPosts;

		CanvasHolder(int width, int height)
		{
			mCanvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
		}

		@Override
		public Canvas lockCanvas()
		{
			return mCanvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// Posting any other canvas fails the test.
			assertSame(mCanvas, canvas);
			mPosts++;
		}
	}

	@Test
	public void theSoftwareDisplayLocksAndPostsTheSurfaceCanvas()
	{
		startGame();
		CanvasHolder holder = new CanvasHolder(800, 480);
		// Replacing the task's holder makes the next lock use this canvas.
		mTask.mSurfaceHolder = holder;

		assertSame(holder.mCanvas, mTask.displayLockCanvas());
		assertEquals(0, holder.mPosts);
		mTask.displayUnlockCanvas();
		assertEquals(1, holder.mPosts);
	}

	@Test
	public void aCanvasThatDoesNotMatchTheFixedWidthIsPostedBackAtOnce()
	{
		startGame();
		mTask.setDispParams(640, 480);
		CanvasHolder holder = new CanvasHolder(640, 480);
		mTask.mSurfaceHolder = holder;

		// With display params of 640x480, the 640-wide canvas is not handed to the caller and is
		// posted back at once, for one post.
		assertNull(mTask.displayLockCanvas());
		assertEquals(1, holder.mPosts);

		mTask.setDispParams(800, 480);
		// After 800x480 is set, the same canvas is handed out and the post count stays at 1.
		assertSame(holder.mCanvas, mTask.displayLockCanvas());
		assertEquals(1, holder.mPosts);
	}
}
