package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainTask
{
	private static boolean mDebug = Jni.IsLogging(Jni.kLogMainTask);
	/** Device Event */
	static final int PEVENT_DEVICE = 45;

	/** Parameter for the keyboard event */
	static final int PEVENT_DEVICE_KEYBOARD_VISIBLE = 0;
	/** Parameter for the screensize event */
	static final int PEVENT_SCREENSIZE = 1;

	/** SDK level of the device */
	int mOSVersion;

	
	// private members
	Activity mContext;

	int mFixedWidth;
	int mFixedHeight;

	/**
	 * The size of the view
	 */
	int mWidth;
	int mHeight;

	int mRealWidth;
	int mRealHeight;

	float mfScreenX;
	float mfScreenY;

	/**
	 * The wrapped surface holder
	 */
	SurfaceHolder mSurfaceHolder;

	/**
	 * Has the surface been created?
	 */
	boolean mHasSurface;
	
	boolean mInit;
	

	/**
	 * The view and its render thread.
	 */
	RenderSurface mRenderSurface;
	RenderThread mThread;
	FuseTouch mTouch;
	private FuseSensor mSensor;
	private FuseSystem mUtils;
	private FuseAudio mAudio;
	private FuseEgl mEgl;
	int mInstance;
	String mAppPath;

	/** set when the surface size has changed */
	boolean mSizeChanged;
	Configuration mConfig;

	private Canvas mCanvas;
	private Bitmap mBitmap;

	static final String LOG_TAG = "FuseMainTask";

	// thread synchronisation
	static final Semaphore sEglSemaphore = new Semaphore(1);
	static final Lock mLock = new ReentrantLock();
    private ConnectivityManager mCM;
	
	/**
	 * Registers the context, this task and the helper objects with the native side.
	 */
	private static native void FuseOnInit(Object context, Object task, Object sensor, Object system, Object audio, Object egl);

	// JNI MAGIC
	private native static boolean processTouchpadAsPointer(int instance, ViewParent viewRoot, boolean flag);

	public final Handler mHandler = new Handler();
	final Runnable mEventHandler = new Runnable()
	{
		public void run()
		{
			SendEvent();
		}
	};

	private void SendEvent()
	{
		if (mDebug)
			Log.i(LOG_TAG, ">SendEvent width:" + mFixedWidth);
	}

	public void setDispParams(int dwidth, int dheight)
	{
		if (mDebug)
			Log.i(LOG_TAG, ">setDispParams w:" + dwidth + " h:" + dheight);
		mFixedHeight = dheight;
		mFixedWidth = dwidth;
		mHandler.post(mEventHandler);
	}

	public void setFormat(PixelFormat pixelFormat)
	{
		mHandler.post(mEventHandler);
	}

	public SurfaceView GetView()
	{
		return mRenderSurface;
	}

	/**
	 * This is used to link the views to JNI.
	 * 
	 * @param context
	 * @param apppath
	 * @param config
	 */
	public MainTask(Activity context, String apppath, Configuration config)
	{
		mInit = false;
		mHasSurface = false;
		mFixedWidth = 0;
		mFixedHeight = 0;

		mThread = null;
		mInstance = 0;

		mTouch = FuseTouch.getInstance();
		mSensor = null;
		mUtils = null;
		mAudio = null;
		mEgl = null;

		mContext = context;
		mAppPath = apppath;
		mConfig = new Configuration(config);

		mCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// don't turn the screen off
		context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mOSVersion = Build.VERSION.SDK_INT;

		mRenderSurface = new RenderSurface();

		mSensor = new FuseSensor(mContext);
		mUtils = new FuseSystem(mContext);
		mAudio = new FuseAudio(mContext);

		FuseOnInit(mContext, this, mSensor, mUtils, mAudio, mEgl);
	}

	class RenderThread extends Thread
	{
		static final String LOG_TAG = "FuseThread";
		static final boolean mDebug = false;
		public boolean needStart = true;
		boolean mPaused = false;
		boolean mResume = false;
		boolean mFinishRequested = false;
		boolean mPausedInput = false;
		boolean mPausedDisplay = false;
		boolean mHasInet = false;

		public RenderThread(Context context)
		{
			mEgl = new FuseEgl(mSurfaceHolder);
		}

		public void onPause(boolean paused_disp)
		{
			if (paused_disp)
				mPausedDisplay = true;
			else
				mPausedInput = true;
			// Before the first start, or while an earlier pause still waits, only the pause flags
			// are recorded; the render loop is not told to pause again, and its wait takes up a
			// display pause.
			if(needStart) return;

			synchronized (mContext)
			{
				// needStart keeps the kind of pause: a display pause means EGL must be activated
				// again on resume.
				needStart = paused_disp;
				this.mPaused = true;
			}
		}

		public void onResume(boolean resume_disp)
		{
			synchronized (mContext)
			{
				if (resume_disp)
					mPausedDisplay = false;
				else
					mPausedInput = false;

				// Running resumes only when both input and display pauses are cleared.
				if (mPausedInput || mPausedDisplay)
					return;

				mContext.notify();
				this.mPaused = false;
				mResume = true;
			}

		}

		private boolean needToWait()
		{
			// The thread sleeps while paused, with no surface or with a zero size, unless exit was
			// requested, so a finish request always breaks the wait.
			return !mFinishRequested && (mPaused || (!mHasSurface || mWidth <= 0 || mHeight <= 0));
		}

		@Override
		public void run()
		{
			try
			{
				// The semaphore lets only one render thread own EGL at a time; it is released in
				// finally even if the wait is interrupted.
				sEglSemaphore.acquire();
				guardedRun();
			}
			catch (InterruptedException e)
			{
				// fall thru and exit normally
			}
			finally
			{
				sEglSemaphore.release();
			}
		}

		public void guardedRun() throws InterruptedException
		{

			while (!mFinishRequested)
			{
				boolean size_changed = false;
				int w = 0;
				int h = 0;

				synchronized (mContext)
				{
					// On pause the native side gets the pause event with needStart as its flag,
					// then one more step; a zero result from that step ends the loop.
					if (mPaused)
					{
						Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 0, needStart ? 1 : 0, 0);
						int result = Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0);
						if (0 == result)
							mFinishRequested = true;

						if (needStart)
							mEgl.Activate(false);
						// needStart is set here so the next pass through the loop runs the start
						// or resume branch below.
						needStart = true;
					}

					while (needToWait())
					{
						// Once initialised, the native side keeps stepping every 500 ms while
						// waiting, so it can ask to quit even when nothing is shown; before that
						// the thread waits until notified.
						if (mInit)
						{
							// A display pause that comes while an input pause already waits here
							// still releases the surface.
							if (mPausedDisplay)
								mEgl.Activate(false);
							int result = Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0);
							if (0 == result)
								mFinishRequested = true;
							else
								mContext.wait(500);
						}
						else
							mContext.wait(0);
					}

					if (mFinishRequested)
						break;

					// Size and flag are copied under the monitor so the unlocked code below works
					// on one consistent snapshot of the values.
					size_changed = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false;
				}

				if (needStart)
				{
					needStart = false;
					if (mInit)
						mEgl.Activate(true);
					// Activating on start already covers a size change, so no second activation is
					// needed on this pass.
					size_changed = false;

					if (!mInit)
					{
						// mInit is set before OnCreate, so a failed create is never retried; the
						// activity is finished instead.
						mInit = true;
						File d = mContext.getFilesDir();
						int result = Jni.OnCreate(mAppPath, d.getAbsolutePath() + "/");
						if (0 == result)
						{
							// generic failure; EGL is ended and the activity finished after the loop
							Log.e(LOG_TAG, "FuseOnCreate failed, aborting");
							break;
						}
						else
						{
							// Sends the initial keyboard state: 0 when the hard keyboard is
							// hidden, 1 otherwise.
							Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 
										mConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ? 0 : 1,0,0);
						}
						
					}
					else if (mResume)
					{
						Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 1, 0, 0);
					}

					mResume = false;
				}

				if (size_changed)
				{
					mEgl.Activate(true);
				}

				// render a frame
				if (w > 0 && h > 0)
				{
					boolean binet = checkInternetConnection();
						
					// The event is sent only when connectivity changes, not once per frame.
					if (binet != mHasInet) 
					{
						Jni.OnEvent(Jni.Event_Connect, Jni.Connect_Network, 57, binet?0:-64,0);		
						mHasInet = binet;		
					}
					
					// mLock is shared with surfaceChanged, so a size update never lands in the
					// middle of a native frame; it is unlocked on both exit paths.
					mLock.lock();
					int result = Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0);
					if (result == 0)
					{
						mLock.unlock();
						break;
					}
					mLock.unlock();

				}
			}
			// Whether the loop ends by request, by a failed create or by a zero frame result, EGL is
			// torn down and the activity is finished.
			mEgl.end();
			mContext.finish();
			mFinishRequested = true;
		}

		/**
		 * Request that the renderer exit so we can delete the context before
		 * the surface goes away. This must be called before the surface
		 * provided by surfaceCreated() is destroyed.
		 */
		public void requestExitAndWait()
		{
			// Returns at once when already finishing, so the join is not repeated.
			if (mFinishRequested)
				return;

			synchronized (mContext)
			{
				mFinishRequested = true;
				mContext.notify();
			}

			// wait for the thread to exit this can cause an ANR
			try
			{
				join();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}

		}

	}

	public class RenderSurface extends SurfaceView implements SurfaceHolder.Callback
	{
		int m_isZeus = -1;

		public RenderSurface()
		{
			super(MainTask.this.mContext);
			init();
		}

		private void init()
		{
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed
			mSurfaceHolder = this.getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			
			String model = Build.MODEL;
			// indexOf gives -1 when the model lacks "R800", which turns off the back-key scan-code
			// remapping.
			m_isZeus = model.indexOf("R800", 0);
			
			if (mDebug) Log.i(LOG_TAG, "Model:"+model+" Zeus:"+m_isZeus);

			this.setFocusableInTouchMode(true);

			mThread = new RenderThread(mContext);
			mThread.start();
		}

		/** Implement SurfaceHolder.Callback */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			if (mDebug)
				Log.i(LOG_TAG, "surfaceChanged w=" + w + " h=" + h);
			synchronized (mContext)
			{
				mLock.lock();
				mWidth = w;
				mHeight = h;
								
				// These are scale factors from the measured size to the surface size, e.g. 800/400
				// gives 2.0; a zero measured size gives infinity or NaN.
				mfScreenX = (float) mWidth / mRealWidth;
				mfScreenY = (float) mHeight / mRealHeight;
				mTouch.setScale(mfScreenX, mfScreenY);
				mSizeChanged = true;
				Jni.OnEvent(Jni.Event_Display, Jni.DisplayType_ReSize, mWidth, mHeight, 0);
				mLock.unlock();
				mContext.notify();
			}
		}

		/** Implement SurfaceHolder.Callback */
		public void surfaceCreated(SurfaceHolder holder)
		{
			if (mDebug)
				Log.i(LOG_TAG, "surfaceCreated");
			mHasSurface = true;
			
			//DecorView has all information about view hierarchy
		    View DecorView = MainTask.this.mContext.getWindow().getDecorView();
		    
		    //DecorView has only one child so get it
		    View decorRootView = DecorView.getRootView();

		    //the top level root view
		    ViewParent root = null;

		    if (decorRootView != null)
		      root = decorRootView.getParent();

		    if (root != null)
		    {
		      if(processTouchpadAsPointer(mInstance,root,true))
		      {
		        if (mDebug) Log.i(LOG_TAG, "processTouchpadAsPointer == true!");
		      }
		      else
		      {
		        if (mDebug) Log.i(LOG_TAG, "processTouchpadAsPointer == false :(");
		      }
		    }
			
			
			
			mEgl.SetSurfaceHolder(mSurfaceHolder);
		}

		/** Implement SurfaceHolder.Callback */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Surface will be destroyed when we return
			mHasSurface = false;
			mEgl.SetSurfaceHolder(null);
			if (mDebug)
				Log.i(LOG_TAG, "surfaceDestroyed");
		}

		@Override
		protected void onDetachedFromWindow() 
		{
			super.onDetachedFromWindow();
			if (mDebug)
				Log.i(LOG_TAG, "onDetachedFromWindow");
			mThread.requestExitAndWait();
			if (mDebug)
				Log.i(LOG_TAG, "<<<onDetachedFromWindow");
			// no return here
			System.exit(0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			mRealWidth = this.getMeasuredWidth();
			// Align Width
			mRealWidth = mRealWidth & ~1;
			mRealHeight = this.getMeasuredHeight();

			// Align height
			mRealHeight = mRealHeight & ~1;

			if (mDebug)
				Log.i(LOG_TAG, "onMeasure:w=" + mRealWidth + " h=" + mRealHeight);
			setMeasuredDimension(mRealWidth, mRealHeight);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) 
		{
			if(mDebug) Log.i(LOG_TAG, "onWindowFocusChanged="+hasWindowFocus);
			if(!hasWindowFocus) 
				mThread.onPause(false);
			else 
				mThread.onResume(false);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean res = true;
			int ret = keyCode;
			if (mDebug)
				Log.i(LOG_TAG, "key down="+keyCode+","+event.getKeyCode());
			
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
			{
				ret = event.getScanCode();
				if (mDebug)
					Log.i(LOG_TAG, "key down scan="+ret);
			}
			else if (m_isZeus != -1 && keyCode == KeyEvent.KEYCODE_BACK)
			{
				ret = event.getScanCode();
				// On the matching models only scan code 305 is passed through; any other back
				// press stays KEYCODE_BACK.
				if (ret != 305) ret = KeyEvent.KEYCODE_BACK;
				if (mDebug)
					Log.i(LOG_TAG, "Zeus key down scan="+ret);
			}
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, ret, 0, 1);
			// Volume keys also go to the default handling so the system volume still changes;
			// other keys are always consumed.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				res = super.onKeyDown(keyCode, event);
			return res;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean res = true;
			int ret = keyCode;

			if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
			{
				ret = event.getScanCode();
				if (mDebug)
					Log.i(LOG_TAG, "key up scan="+ret);
			}
			else if (m_isZeus != -1 && keyCode == KeyEvent.KEYCODE_BACK)
			{
				ret = event.getScanCode();
				if (ret != 305) ret = KeyEvent.KEYCODE_BACK;
				if (mDebug)
					Log.i(LOG_TAG, "Zeus key up scan="+ret);
			}

			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, ret, 0, 0);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				res = super.onKeyUp(keyCode, event);
			return res;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (mDebug)
				Log.i(LOG_TAG, "onTouchEvent: x=" + event.getX() * mfScreenX + " y =" + event.getY() * mfScreenY);

			// button state is only available on newer SDK levels
			if (mOSVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				int bstate = event.getButtonState();

				// scroll pad
				if (MotionEvent.BUTTON_TERTIARY == bstate)
				{
					// Keeps the low byte of the action, so 0 maps to key down (1) and all else to
					// key up (0), as for keys.
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, bstate, 0, action==0?1:0);
					return true;
				}
			}

			mTouch.onTouchEvent(event);
			return true;
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event)
		{
			// Coordinates are sent as 16.16 fixed point, e.g. 0.5 becomes 32768.
			int x = (int) (event.getX() * 65536.0);
			int y = (int) (event.getY() * 65536.0);
			Jni.OnEvent(Jni.Event_Input, Jni.InputType_TrackBall, x, y, 0);
			if (mDebug)
				Log.i("onTrackballEvent", "FuseOnTouch x:" + x + " y:" + y);
			return false;
		}

	}

	private boolean checkInternetConnection() 
	{
        boolean bRes = false;
       
        try 
        {
            // Any exception from the connectivity query counts as no connection.
            bRes = mCM != null && mCM.getActiveNetworkInfo() != null && mCM.getActiveNetworkInfo().isConnected();        
        } 
        catch (Exception ex) 
        {
        }
        return bRes;
    }
	
	public void onPause(boolean restart)
	{
		if (mDebug)
			Log.i(LOG_TAG, "onPause: " + restart);
		if (mSensor != null)
			mSensor.onPause();

		if (mThread != null)
			mThread.onPause(restart);
	}

	public void onResume()
	{
		if (mDebug)
			Log.i(LOG_TAG, "onResume");
		if (mSensor != null)
			mSensor.onResume();

		if (mThread != null)
			mThread.onResume(true);
	}

	public void onLeave()
	{
		Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Exit, 0, 0, 0);
		Jni.OnDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		// A keypad change code of 2 is reported as 1, every other code as 0; then the stored
		// configuration is updated.
		int numeric = mTouch.getKeypadChange(newConfig, mConfig) == 2 ? 1 : 0;
		Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, numeric,0,0);
		mConfig.updateFrom(newConfig);
	}

	public int sendKeyEvent(int key, boolean action)
	{
		return Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, key, 0, action?1:0);
	}

	 public Canvas displayLockCanvas()
	{
	  mCanvas = mSurfaceHolder.lockCanvas();
	  
	  if (mDebug && mCanvas != null)
	  {
	  Log.i(LOG_TAG, "displayLockCanvas width:" + mCanvas.getWidth());
	  Rect rect = mCanvas.getClipBounds();
	  Log.i(LOG_TAG, "displayLockCanvas rect:"+rect.right);
	  }
	  
	  // When the fixed width differs from the view width, a canvas whose clip does not match the
	  // view is posted back at once, and null is returned so nothing is drawn on it.
	  if (mCanvas != null && mFixedWidth != mWidth)
	  {
	  Rect rect = mCanvas.getClipBounds();
	    if (rect.right != mWidth)
	    {
	      mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	      return null;
	    }
	  } 
	  return mCanvas;
	}

	 public void displayUnlockCanvas()
	{
	  // Only valid after displayLockCanvas returned a non-null canvas.
	  mSurfaceHolder.unlockCanvasAndPost(mCanvas);
	}
}
