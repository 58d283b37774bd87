/*
 * Checks how the game view turns Android input into engine events, read back from ShadowJni as
 * OnEvent(1,...) calls and, for a resize, OnEvent(3,...). Keys go through dispatchKeyEvent or the
 * task's sendKeyEvent, and touches go through dispatchTouchEvent. Touch coordinates are scaled by
 * the ratio of surface size to measured view size, so size() must run before any test that checks
 * them. start() clears the calls made while starting, so each list holds only the test's own
 * events.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lorvibex.engine.ShadowJni;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** Keys, touch, surface size. */
public class InputTest extends GameTest
{
	static KeyEvent key(int action, int code, int scanCode)
	{
		// Builds a key event with zero times, repeat and meta state, plus the given scan code,
		// which some cases send in place of the key code.
		return new KeyEvent(0, 0, action, code, 0, 0, 0, scanCode);
	}

	/** Starts the game and forgets what the engine had so far. */
	void start()
	{
		startGame();
		ShadowJni.sCalls.clear();
	}

	/** Sizes the game view as the window system would: measured first, then the surface. */
	void size(int measuredWidth, int measuredHeight, int width, int height)
	{
		// The order matters: the touch scale comes from this measured size set against the surface
		// size passed next.
		mView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
		mView.surfaceChanged(mView.getHolder(), PixelFormat.RGB_565, width, height);
	}

	@Test
	public void keysReachTheEngine()
	{
		start();
		assertTrue(mView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0)));
		assertTrue(mView.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0)));
		mView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 217));
		mTask.sendKeyEvent(KeyEvent.KEYCODE_MENU, true);
		mTask.sendKeyEvent(KeyEvent.KEYCODE_MENU, false);

		// 21 and 82 are KEYCODE_DPAD_LEFT and KEYCODE_MENU, and the last field is 1 on down and 0
		// on up. For KEYCODE_UNKNOWN the scan code 217 is sent instead of the key code.
		assertEquals(List.of("OnEvent(1,0,21,0,1)", "OnEvent(1,0,21,0,0)", "OnEvent(1,0,217,0,1)",
				"OnEvent(1,0,82,0,1)", "OnEvent(1,0,82,0,0)"), ShadowJni.calls("OnEvent(1,0,"));
	}

	@Test
	public void volumeKeysAlsoGoToTheSystem()
	{
		start();
		// Volume keys still reach the engine as 24 and 25, yet both handlers return false, which
		// leaves the event to the system as well.
		assertFalse(mView.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		assertFalse(mView.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
		assertEquals(List.of("OnEvent(1,0,24,0,1)", "OnEvent(1,0,25,0,0)"), ShadowJni.calls("OnEvent(1,0,"));
	}

	@Test
	public void backOnAnR800SendsScanCode305Only()
	{
		// On an R800 model a back key with scan code 305 is sent as 305, while back with another
		// scan code, such as 158, is sent as KEYCODE_BACK, 4.
		ShadowBuild.setModel("R800i");
		start();
		mView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 305));
		mView.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 305));
		mView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158));
		mView.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 158));

		assertEquals(List.of("OnEvent(1,0,305,0,1)", "OnEvent(1,0,305,0,0)", "OnEvent(1,0,4,0,1)", "OnEvent(1,0,4,0,0)"),
				ShadowJni.calls("OnEvent(1,0,"));
	}

	@Test
	public void touchesAreScaledToTheSurface()
	{
		start();
		// A surface of 800 by 480 over a view measured at 400 by 240 gives a scale of 2, so the
		// touch at 10,20 arrives as 20,40.
		size(400, 240, 800, 480);
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));

		assertEquals(List.of("OnEvent(1,1,20,40,65536)"), ShadowJni.calls("OnEvent(1,1,20"));
	}

	@Test
	public void aMoveOfTwoPointersSendsOneEventEach()
	{
		start();
		size(400, 240, 800, 480);
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = 100;
		at[1].y = 50;
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

		// Each pointer gets its own event. The last field fits pointer id plus one, times 65536,
		// plus the action: 65538 is 65536 + ACTION_MOVE (2) for pointer 0, and 131074 is 2 × 65536
		// + 2 for pointer 1.
		assertEquals(List.of("OnEvent(1,1,20,40,65538)", "OnEvent(1,1,200,100,131074)"), ShadowJni.calls("OnEvent(1,1,"));
	}

	static MotionEvent touchpad(int action, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		// The touchpad source routes these events to OnEvent(1,3,...) instead of to screen
		// touches.
		event.setSource(InputDevice.SOURCE_TOUCHPAD);
		return event;
	}

	@Test
	public void theTouchpadDrivesTwoSticks()
	{
		start();
		mView.dispatchTouchEvent(touchpad(MotionEvent.ACTION_MOVE, 300, 60));
		mView.dispatchTouchEvent(touchpad(MotionEvent.ACTION_MOVE, 500, 300));
		mView.dispatchTouchEvent(touchpad(MotionEvent.ACTION_UP, 500, 300));

		// The up at the last move's point sends 0,0 rather than that position.
		assertEquals(List.of("OnEvent(1,3,65536,32768,0)", "OnEvent(1,3,-8192,-65536,1)", "OnEvent(1,3,0,0,1)"),
				ShadowJni.calls("OnEvent(1,3,"));
	}

	@Test
	public void trackballAndScrollPad()
	{
		start();
		// The trackball offsets 0.5 and -0.25 arrive multiplied by 65536, as 32768 and -16384.
		mView.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords() };
		// A middle-button mouse press and release become a back key down and up (4), and produce
		// no touch events.
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, MotionEvent.BUTTON_TERTIARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, ids, at, 0, MotionEvent.BUTTON_TERTIARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));

		assertEquals(List.of("OnEvent(1,2,32768,-16384,0)"), ShadowJni.calls("OnEvent(1,2,"));
		assertEquals(List.of("OnEvent(1,0,4,0,1)", "OnEvent(1,0,4,0,0)"), ShadowJni.calls("OnEvent(1,0,"));
		assertTrue(ShadowJni.calls("OnEvent(1,1,").isEmpty());
	}

	@Test
	public void aSurfaceChangeResizesAndSetsTheTouchScale()
	{
		start();
		// The offered 401 by 241 ends up measured as 400 by 240. The engine gets a resize with the
		// surface size, and touches scale by 1000/400 = 600/240 = 2.5, so 100,100 arrives as
		// 250,250.
		size(401, 241, 1000, 600);
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));

		assertEquals(400, mView.getMeasuredWidth());
		assertEquals(240, mView.getMeasuredHeight());
		assertEquals(List.of("OnEvent(3,0,1000,600,0)"), ShadowJni.calls("OnEvent(3,0,"));
		assertEquals(List.of("OnEvent(1,1,250,250,65536)"), ShadowJni.calls("OnEvent(1,1,"));
	}
}
