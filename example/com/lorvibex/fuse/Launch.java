package com.lorvibex.fuse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.engine.ShadowMainTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: runs the game under Robolectric the way a phone would and does the host's part once,
 * with the engine stand-in in libGetaway's place. It prints the app's and the engine's log lines and
 * then what the engine received. Run it with: mvn -q test -Dtest=Launch
 * It never destroys the activity: the game view ends the process when it leaves the window.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		// The app's and the engine's log lines go to the console, which is what this run is for.
		ShadowLog.stream = System.out;

		// The phone has an accelerometer.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity starts. Without an accelerometer, ActivateAccelerometer(true)
		// returns false and no readings reach the engine.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		// Android starts the launcher activity and shows it.
		ActivityController<Fuse> controller = Robolectric.buildActivity(Fuse.class).setup();
		Fuse fuse = controller.get();

		// The window system creates the game view's surface and sizes it.
		MainTask task = (MainTask) ShadowMainTask.sTask;
		MainTask.RenderSurface view = (MainTask.RenderSurface) task.GetView();
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 800, 480);

		// In the engine's place: the objects the app handed over.
		((FuseEgl) ShadowMainTask.sEgl).EglCreate(null);
		FuseAudio audio = (FuseAudio) ShadowMainTask.sAudio;
		audio.AudioCreate(22050, 2, 16, 4096);
		audio.AudioStart();
		((FuseSensor) ShadowMainTask.sSensor).ActivateAccelerometer(true);
		// Gives the render thread time to run frames before any input arrives.
		Thread.sleep(200);

		// The player touches the screen once and presses back.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 50, 0));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// A call comes in, and the player comes back.
		controller.pause();
		// Each sleep lets the render thread run once while paused and once after the resume.
		Thread.sleep(200);
		controller.resume();
		Thread.sleep(200);

		// The game ends itself.
		ShadowJni.sQuit = true;
		// Waits with no time limit. It ends only when the engine's quit has finished the activity.
		while (!fuse.isFinishing())
			Thread.sleep(10);

		System.out.println("== what the engine received (" + ShadowJni.sFrames.get() + " frame steps besides)");
		// The render thread may still add calls. Walking the list under its lock keeps the walk
		// and an add apart.
		synchronized (ShadowJni.sCalls)
		{
			for (String call : ShadowJni.sCalls)
				System.out.println(call);
		}
		System.out.println("== the activity is finishing: " + fuse.isFinishing());
	}
}
