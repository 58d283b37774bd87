/*
 * Converts Android touch events into Jni.OnEvent input calls, choosing one of three
 * implementations by SDK level in getInstance. Each implementation multiplies coordinates by
 * scales set through setScale and packs the masked action with pointer information into the last
 * OnEvent argument. Gingerbread also turns touchpad input into two virtual stick positions.
 * getKeypadChange reports whether the hardware keyboard, or in the later two the navigation
 * control, was shown or hidden.
 */
package com.lorvibex.fuse;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

abstract class FuseTouch {
	
	static final int PJOYSTICK_STICK = 1;
	static final int PEVENT_JOYSTICK = 41;
		
	private static boolean mDebug =  Jni.IsLogging(Jni.kLogTouch);
	
	public static FuseTouch getInstance(){
		
		// getInstance also sends native code one touch event whose last argument is 0 before
		// Eclair and 1 << 16 afterwards, then returns a singleton that its Holder class creates
		// when first loaded.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){
			if(mDebug) Log.i("TouchScreen","Pre Eclair");			
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, 0);
			return PreEclair.Holder.sInstance;
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			if(mDebug) Log.i("TouchScreen","Pre Ginger");
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, (1 << 16));
			return EclairAndBeyond.Holder.sInstance;
		}else{
			if(mDebug) Log.i("TouchScreen","Ginger and later");
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, 0, 0, (1 << 16));
			return Gingerbread.Holder.sInstance;
		}
	}
	
	public abstract void setScale(float xscale, float yscale);
 	public abstract boolean onTouchEvent(MotionEvent event);
 	public abstract int getKeypadChange(Configuration newConfig, Configuration oldConfig);	

	private static class PreEclair extends FuseTouch {

		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;
		
		@Override
		public void setScale(float xscale, float yscale) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();

			if (mDebug) Log.i("FuseTouch Pre", "action:" + action);

			// Coordinates are scaled then truncated by the int cast; e.g. x 200.7 with scale 0.5
			// gives 100.
			int x = (int) (event.getX() * m_fScreenXScale);
			int y = (int) (event.getY() * m_fScreenYScale);
			
			// The pointer index bits are moved up by 8; e.g. action 0x0105 becomes 5 | 0x10000 =
			// 0x10005.
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & MotionEvent.ACTION_MASK) | ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) << 8));

			return true;
		}
		
		@Override
		public int getKeypadChange(Configuration newConfig, Configuration oldConfig) {
			
			// 0: no change, otherwise 1 or 2 depending on the new keyboard state
			int result = 0;
			
			// A keyboard that becomes visible gives 2; one that becomes hidden or takes any other
			// value gives 1.
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				result = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? 2 : 1;
			}

			return result;
		}
		
		private static class Holder {
			private static final PreEclair sInstance = new PreEclair();
		}
	}
	
	private static class EclairAndBeyond extends FuseTouch {

		@Override
		public void setScale(float xscale, float yscale) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();

			if (mDebug) Log.i("FuseTouch Eclair", "action:" + action);

			// Actions below ACTION_POINTER_DOWN carry no pointer index bits, so this branch covers
			// DOWN, UP, MOVE, CANCEL and OUTSIDE; only MOVE reports every pointer.
			if (action < MotionEvent.ACTION_POINTER_DOWN) {
				int count = 1;
				if (action == MotionEvent.ACTION_MOVE) {
					count = event.getPointerCount();					
				}

				for (int i = 0; i < count; i++) {
					action = event.getAction();
					int id = event.getPointerId(i);
					int fid = event.findPointerIndex(id);
					int x = (int) (event.getX(fid) * m_fScreenXScale);
					int y = (int) (event.getY(fid) * m_fScreenYScale);
					// The pointer id plus one goes in bits 16 and up, so id 0 is sent as 1 << 16.
					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y,
							(action & MotionEvent.ACTION_MASK) | ((id + 1) << 16));
				}
			} else {
				// The shifted action bits serve as id; a zero falls back to the first pointer's
				// id, and an id with no pointer index is used as the index itself. E.g. action
				// 0x0106 gives id 1 and value 6 | (2 << 16).
				int id = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (id == 0)
					id = event.getPointerId(0);
				int fid = event.findPointerIndex(id);
				if (fid < 0)
					fid = id;

				int x = (int) (event.getX(fid) * m_fScreenXScale);
				int y = (int) (event.getY(fid) * m_fScreenYScale);
				Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y,
						(action & MotionEvent.ACTION_MASK) | ((id + 1) << 16));
			}

			return true;
		}
		
		@Override
		public int getKeypadChange(Configuration newConfig, Configuration oldConfig) {
			
			// 0: no change, otherwise 1 or 2 depending on the new keyboard/navigation state
			int result = 0;
			
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				result = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? 2 : 1;
			}else if (newConfig.navigationHidden != oldConfig.navigationHidden) {
				result = (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) ? 2 : 1;
			}

			return result;
		}

		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;
		
		private static class Holder {
			private static final EclairAndBeyond sInstance = new EclairAndBeyond();
		}
	}

	private static class Gingerbread extends FuseTouch {

		/**
		 * This constant hides the outer mDebug inside this class.
		 */
		static final boolean mDebug = false;
		
		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;
		private static class Holder {
			private static final Gingerbread sInstance = new Gingerbread();
		}
		
		@Override
		public void setScale(float xscale, float yscale) {
			m_fScreenXScale = xscale;
			m_fScreenYScale = yscale;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();

			// touchpad input is mapped onto two virtual sticks
			if (InputDevice.SOURCE_TOUCHPAD == event.getSource()) {
				int maxWidth = 644;
				int maxHeight = 240;

				int initialX=(int)event.getX();
				int initialY=(int)event.getY();
				
				int marginY = 120;
				int sticktype = 0;
				int sticksize = 128;
				int initialPadOffsetX = maxWidth/5;
				int initialPadOffsetY = maxHeight/2;
				// Touches right of half maxWidth drive stick 1 with origin at maxWidth -
				// sticksize; others drive stick 0 with origin at maxWidth/5.
				if(initialX > (maxWidth/2) ){
					sticktype = 1;
					initialPadOffsetX = maxWidth-sticksize;
				}
			
				initialX-=initialPadOffsetX;
				initialY=marginY-initialY;
				// Offsets are scaled so sticksize and marginY map to 65536, then clamped to
				// ±65536; e.g. a touch at (500, 60) gives stick 1, x (500-516)*65536/128 = -8192
				// and y (120-60)*65536/120 = 32768.
				initialX=initialX*65536/sticksize;
				initialY=initialY*65536/marginY;
							
				if(initialX > 65536) initialX = 65536;
				if(initialX < -65536) initialX = -65536;
				
				if(initialY > 65536) initialY = 65536;
				if(initialY < -65536) initialY = -65536;
				
			
				// Lifting the finger returns the stick to (0, 0).
				if(action == MotionEvent.ACTION_UP){
					initialX = 0;
					initialY = 0;
				}
		
				Jni.OnEvent(Jni.Event_Input, Jni.InputType_TouchPad, initialX, initialY,sticktype);
				
				
			} else {
				int count = event.getPointerCount();

				// Only a MOVE with several pointers is split per pointer; single-pointer events
				// and pointer down or up take the else path.
				if (action == MotionEvent.ACTION_MOVE && count > 1) {
					for (int i = 0; i < count; i++) {
						int id = event.getPointerId(i);
						int fid = event.findPointerIndex(id);
						int x = (int) (event.getX(fid) * m_fScreenXScale);
						int y = (int) (event.getY(fid) * m_fScreenYScale);

						Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y,(action & MotionEvent.ACTION_MASK) | ((id + 1) << 16));
					}
				} else {
					int id = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					
					if (id == 0)
						id = event.getPointerId(0);

					int fid = event.findPointerIndex(id);
					if (fid < 0)
						fid = id;
	
					int x = (int) (event.getX(fid) * m_fScreenXScale);
					int y = (int) (event.getY(fid) * m_fScreenYScale);

					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Touch, x, y, (action & MotionEvent.ACTION_MASK) | ((id + 1) << 16));
				}
			}

			return true;
		}
		
		@Override
		public int getKeypadChange(Configuration newConfig, Configuration oldConfig) {
			
			// 0: no change, otherwise 1 or 2 depending on the new keyboard/navigation state
			int result = 0;
			
			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
				result = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? 2 : 1;
			}else if (newConfig.navigationHidden != oldConfig.navigationHidden) {
				result = (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) ? 2 : 1;
			}

			return result;
		}
	}	
	
}
