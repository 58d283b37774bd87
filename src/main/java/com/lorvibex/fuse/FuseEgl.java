/*
 * Sets up and runs EGL rendering onto a SurfaceHolder's window, keeping display, config, context
 * and surface in fields that its methods share. EglCreate must come first: it initializes the
 * default display, picks a config by filtering every config the display offers, creates a context
 * (an OpenGL ES 2 context when the caller's list asks for renderable type 4), and then binds a
 * window surface through ActivateEgl(true). After that, Activate(false) and Activate(true) drop
 * and rebuild only the surface while keeping the context, EglUpdateDisplay presents frames, and
 * end releases the surface, then the context, then the display.
 */
package com.lorvibex.fuse;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// This class host methods for configuring and managing the EGL context.
//
public class FuseEgl 
{
	static final String LOG_TAG = "FuseEgl";
	/**
	 * Read once, when the class loads, so changing the log setting later has no effect here.
	 */
	private static boolean mDebug = Jni.IsLogging(Jni.kLogEGL);

	/**
	 * The holder may be null here; Activate(true) then returns false until SetSurfaceHolder
	 * supplies one.
	 */
	public FuseEgl(SurfaceHolder holder) 
	{ 
		mSurfaceHolder = holder; 
	}
	    
	//Wrapper to release or re-create the window surface
	public boolean Activate(boolean bActivate)
	{
		return ActivateEgl(bActivate);
	}

	public void SetSurfaceHolder(SurfaceHolder holder)
	{
		mSurfaceHolder = holder;
	}
	
	// shutdown EGL related stuff
	public void end()
	{
		endEgl();		
	}
	

	//Wrapper used to swap buffers
	public boolean EglUpdateDisplay()
	{
		return swap();    
	}
	
    // EGL related objects (do not make Mainactivity strongly depend on EGL stuff)
    private EGL10              mEgl = null;
    private EGLDisplay         mEglDisplay;
    private EGLSurface         mEglSurface;
    private EGLContext         mEglContext;
    private EGLConfig          mEglConfig = null;
    private EGLConfig          mEglDefaultConfig = null;
    
    private SurfaceHolder      mSurfaceHolder;
	private int mFrameCount = 0;

    private boolean swap() 
    {
    	// With no surface nothing is swapped or counted, and the method still returns true.
    	if (mEglSurface != null)
        {
	    	// the first frame is not swapped
	        if(mFrameCount!=0)
	        {
	        	// The first call after creation only counts. mFrameCount is never reset, so after
	        	// a surface is rebuilt every call swaps.
	        	mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);	
	        }
	        mFrameCount++;
	        
	        // eglGetError also clears the pending error, so each call reports only errors raised
	        // since the last check.
	        int eglerr = mEgl.eglGetError();
	        if(eglerr != EGL10.EGL_SUCCESS)
	        {
	        	Log.e(LOG_TAG,"EGL error:"+eglerr); 
	        }
        }
        
        return true;
    }

	// create the shared EGL context
    public boolean EglCreate(int [] userconfig)
    {
    	EGL10 	   	 egl;
    	
    	if(mDebug)
    		Log.i(LOG_TAG,"createEgl");
        
        egl = (EGL10) EGLContext.getEGL();
        mEgl = egl;
        
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEglDisplay = dpy;

        int[] version = new int[2];
        egl.eglInitialize(dpy, version);
        
        int[] num_config = new int[1];
        // With a null list this call only counts the display's configs; the count sizes configList
        // so later queries can return every config.
        egl.eglChooseConfig(dpy, null, null, 1, num_config);
        int totalconfigs = num_config[0];

        //find first fitting config
		int redbits = 5;
		int greenbits = 6;
		int bluebits = 5;
		int alphabits = 0;
		int depthbits = 24;
		int stencilbits = 0;
		int samplebuffers = 0;
		int bestconfig = -1;
		int evenbetterconfig = -1;
		int renderableType = -1;
        
	    // Holds the results of each eglChooseConfig call below; each call overwrites it.
	    EGLConfig[] configList = new EGLConfig[num_config[0]];
	    
        mEglConfig = null;
        // The fallback asks for RGB 5-6-5, no alpha, depth 16 and no stencil. Its first match
        // becomes mEglDefaultConfig, which is used when the filter finds nothing and when context
        // creation fails.
        int []defaultAttribs = new int[] {
        		EGL10.EGL_RED_SIZE, redbits,
        		EGL10.EGL_GREEN_SIZE, greenbits,
        		EGL10.EGL_BLUE_SIZE, bluebits,
        		EGL10.EGL_ALPHA_SIZE, alphabits,
        		EGL10.EGL_DEPTH_SIZE, 16,
        		EGL10.EGL_STENCIL_SIZE, stencilbits,
        		EGL10.EGL_NONE
        	};

        egl.eglChooseConfig(dpy, defaultAttribs, configList, 1, num_config);

        // On zero matches this only logs, and configList[0], still null, becomes the default
        // config.
        if(num_config[0]==0)
        {
        	Log.e(LOG_TAG,"eglChooseConfig failed");
        }

        mEglDefaultConfig = configList[0];
        
        // print all available configs
    	if(mDebug) 
    	{	
	        // Debug only: refills configList with every config and logs each one. The steps below
	        // query again before they read the list.
	        egl.eglChooseConfig(dpy, null, configList, totalconfigs, num_config);
	        
	        int value[] = new int [1];
	       
	        for(int i=0;i<num_config[0];i++)
	        {
	        	Log.i(LOG_TAG,"iterate all config = " + i);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_DEPTH_SIZE, value);
	        	Log.i(LOG_TAG,"depth = "+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_ALPHA_SIZE, value);
	        	Log.i(LOG_TAG,"alpha = "+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SAMPLE_BUFFERS, value);
	        	Log.i(LOG_TAG,"samples = "+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_STENCIL_SIZE, value);
	        	Log.i(LOG_TAG,"stencil = "+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_RED_SIZE, value);
	        	Log.i(LOG_TAG,"redbits = "+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SURFACE_TYPE, value);
	        	Log.i(LOG_TAG,"Surface Type:"+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_NATIVE_RENDERABLE, value);
	        	Log.i(LOG_TAG,"Native rendable:"+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_RENDERABLE_TYPE, value);
	        	Log.i(LOG_TAG,"Rendable type:"+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_CAVEAT, value);
	        	Log.i(LOG_TAG,"Config Caveat:"+value[0]);
	        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_ID, value);
	        	Log.i(LOG_TAG,"Config ID:"+value[0]);
	        }
    	}
        
	    // userconfig holds key/value pairs and must contain an EGL_NONE key at an even index, or
	    // the scan runs past the end of the array. Keys it knows update the wanted sizes that the
	    // filter loop uses.
	    if(userconfig!=null)
	    {
	    	// scan the list up to its terminator
	    	int i=0;
	    	while(true) 
	    	{
	    		
	    		if(mDebug)
	    		{
	    			Log.i(LOG_TAG,"userconfig:"+userconfig[i*2]+", "+userconfig[i*2+1]);
	    		}

	    		// Not part of the else-if chain below. An alpha key matches none of those
	    		// branches, so it neither stops the scan nor changes anything else.
	    		if(userconfig[i*2]==EGL10.EGL_ALPHA_SIZE)
	    			alphabits = userconfig[i*2+1];
	    		
	    		if(userconfig[i*2]==EGL10.EGL_RED_SIZE)
	    			redbits = userconfig[i*2+1];
	    		else if(userconfig[i*2]==EGL10.EGL_DEPTH_SIZE)
	    			depthbits = userconfig[i*2+1];
	    		else if(userconfig[i*2]==EGL10.EGL_STENCIL_SIZE)
	    			stencilbits = userconfig[i*2+1];
	    		else if(userconfig[i*2]==EGL10.EGL_RENDERABLE_TYPE)
	    		{
	    			// Only the value 4 is recorded. It later switches the context to the
	    			// client-version attribute list; any other value leaves renderableType at -1.
	    			if(userconfig[i*2+1]==4) // EGL_OPENGL_ES2_BIT
	    	    		renderableType = 4;
	    		}
	    		else if(userconfig[i*2]==EGL10.EGL_MAX_PBUFFER_WIDTH)
	    		{
	    			// terminate the list here so pbuffer attributes are ignored
	    			userconfig[i*2] 	= EGL10.EGL_NONE;
	    			// The caller's array is changed in place. eglChooseConfig stops at this
	    			// EGL_NONE, but this scan carries on, so pairs after it still set the wanted
	    			// sizes.
	    			userconfig[i*2+1] 	= EGL10.EGL_NONE;
	    		}
	    		else if(userconfig[i*2]==EGL10.EGL_MAX_PBUFFER_HEIGHT)
	    		{
	    			// terminate the list here so pbuffer attributes are ignored
	    			userconfig[i*2] 	= EGL10.EGL_NONE;
	    			userconfig[i*2+1] 	= EGL10.EGL_NONE;
	    		}
	    		else if(userconfig[i*2]==EGL10.EGL_NONE)
	    			break;
		
	    		i++;
	    	}
	    	
	    	// Fills configList with the configs that match the caller's list. A hit only prevents
	    	// the full re-query below, because the filter loop decides mEglConfig in every case.
	    	egl.eglChooseConfig(dpy, userconfig, configList, totalconfigs, num_config);
		    if(num_config[0]>0)
		    {
		    	mEglConfig = configList[0];
		    }
	    }
	    
	    // If there is no user list or it matched nothing, the loop runs over every config instead.
	    if(mEglConfig==null)
	    {
	    	// otherwise get all compaitble configurations
	    	egl.eglChooseConfig(dpy, null, configList, totalconfigs, num_config);
	    }
   
    	if (mDebug) 
    	{
    		Log.i(LOG_TAG,"eglChooseConfig numconfigs = " + num_config[0]);
    		Log.i(LOG_TAG,"-----------Wanted config----------");
    		Log.i(LOG_TAG,"alpha = " + alphabits);
    		Log.i(LOG_TAG,"depth = " + depthbits);
    		Log.i(LOG_TAG,"stencil = " + stencilbits);
    		Log.i(LOG_TAG,"samples = " + samplebuffers);
    		Log.i(LOG_TAG,"red = " + redbits);
		}
    	
    	// start iterate 
        int value[] = new int [1];
        // A config passes when its depth is at least depthbits (24 unless overridden), its alpha
        // exactly equals alphabits, it has no more than samplebuffers (0) sample buffers, it is
        // not a slow config, and its stencil is at least stencilbits. Example: for configs A
        // (depth 16), B (depth 24, red 8), C (depth 24, red 5, native 1) and D (depth 24, red 5,
        // native 0), A is skipped, B sets best=1, C sets best and even to 2, D sets both to 3 and
        // ends the loop.
        for(int i=0;i<num_config[0];i++)
        {
        	if(mDebug)
        	{
        		Log.i(LOG_TAG,"iterate matching config = " + i);
        	
        		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SURFACE_TYPE, value);
        		Log.i(LOG_TAG,"Surface Type:"+value[0]);
        		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_NATIVE_RENDERABLE, value);
        		Log.i(LOG_TAG,"Native rendable:"+value[0]);
        		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_RENDERABLE_TYPE, value);
        		Log.i(LOG_TAG,"Rendable type:"+value[0]);
        		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_CAVEAT, value);
        		Log.i(LOG_TAG,"Config Caveat:"+value[0]);
        		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_ID, value);
        		Log.i(LOG_TAG,"Config ID:"+value[0]);
        	}
        	
        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_DEPTH_SIZE, value);
        	if(mDebug)
        		Log.i(LOG_TAG,"depth = "+value[0]);

        	// make sure min depth is fulfilled
        	if(value[0]<depthbits)
        		continue;
        	
        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_ALPHA_SIZE, value);
        	if(mDebug)
        		Log.i(LOG_TAG,"alpha = "+value[0]);

        	// ..have proper alpha
        	if(value[0]!=alphabits)
        		continue;

        	// ..not too many multisample buffers
        	egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SAMPLE_BUFFERS, value);
        	if(mDebug)
        	{
        		Log.i(LOG_TAG,"samples = "+value[0]);
        	}
        	if(value[0]>samplebuffers)
        		continue;

        	// ..not a slow config
    		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_CAVEAT, value);
    		if(value[0]==EGL10.EGL_SLOW_CONFIG)
    			continue;
        		
    		// ..enough stencil bits
    		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_STENCIL_SIZE, value);
    		if(mDebug)
    		{
    			Log.i(LOG_TAG,"stencil = "+value[0]);
    		}

        	if(value[0]<stencilbits)
        		continue;
        	
    		// Each passing config overwrites bestconfig, so without an early break the last
    		// passing config wins.
    		bestconfig = i;

    		// try to improve red color bits
    		egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_RED_SIZE, value);
    		if(mDebug)
    		{
    			Log.i(LOG_TAG,"redbits = "+value[0]);
    		}
    		if(value[0]==redbits)
    		{
    			// A passing config whose red size equals redbits (5 by default) is preferred over
    			// bestconfig.
    			evenbetterconfig = i;
    			
    			// stop at the first matching config that is not natively renderable
    			egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_NATIVE_RENDERABLE, value);
    			// The scan stops at the first preferred config that reports native renderable 0.
    			// Otherwise later preferred configs keep replacing earlier ones.
    			if(value[0]==0)
    				break;
    		}
        }
        
        // pick the best match, or fall back to the default config
        if(bestconfig>=0)
		{
        	if(mDebug)
        		Log.i(LOG_TAG,">eglChooseConfig: = "+bestconfig);
        	if(evenbetterconfig>=0)
        		mEglConfig = configList[evenbetterconfig];
        	else
        		mEglConfig = configList[bestconfig];
		}
		else
		{
			mEglConfig = mEglDefaultConfig;
		}
		
    	if (mDebug)
     	{
    		Log.i(LOG_TAG,"createEgl UserConfig:");
     		egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_DEPTH_SIZE, value);
     		Log.i(LOG_TAG,"depth = "+value[0]);
     		egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_ALPHA_SIZE, value);
     		Log.i(LOG_TAG,"alpha = "+value[0]);
     		egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_SAMPLE_BUFFERS, value);
     		Log.i(LOG_TAG,"samples = "+value[0]);
     		egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_STENCIL_SIZE, value);
     		Log.i(LOG_TAG,"stencil = "+value[0]);
     		egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_RED_SIZE, value);
     		Log.i(LOG_TAG,"redbits = "+value[0]);
         	egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_SURFACE_TYPE, value);
         	Log.i(LOG_TAG,"Surface Type:"+value[0]);
         	egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_NATIVE_RENDERABLE, value);
         	Log.i(LOG_TAG,"Native rendable:"+value[0]);
         	egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_RENDERABLE_TYPE, value);
         	Log.i(LOG_TAG,"Rendable type:"+value[0]);
         	egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_CONFIG_CAVEAT, value);
         	Log.i(LOG_TAG,"Config Caveat:"+value[0]);
         	egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_CONFIG_ID, value);
         	Log.i(LOG_TAG,"Config ID:"+value[0]);
    		} 
			
			
     	mEglSurface = null;

     	// Requests client version 2. It is passed only when renderableType is 4; otherwise the
     	// context attributes are null.
     	int[] attrib_list = {0x3098 /*EGL_CONTEXT_CLIENT_VERSION*/, 2, EGL10.EGL_NONE };
     	
     	// determine context attributes (alpha channel or nor)
     	egl.eglGetConfigAttrib(dpy, mEglConfig,
             EGL10.EGL_ALPHA_SIZE, value);
     	if (value[0] > 0) 
     		;// translucent

	     
	    // create the context taking into accounts the attributes established above
	    mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
	    		EGL10.EGL_NO_CONTEXT, renderableType == 4 ? attrib_list : null);
	     	    	    
        // if we failed, use the default config
	    if(mEglContext==null)
	    {
	    	// Retries with the fallback config. mEglConfig itself is left unchanged, so the window
	    	// surface created later still uses the chosen config.
	    	mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglDefaultConfig,
	    			EGL10.EGL_NO_CONTEXT, renderableType == 4 ? attrib_list : null);
		    if(mEglContext==null)
		    {
		    	Log.e(LOG_TAG,"eglCreateContext failed");
		    	// A second failure ends the process with status 1.
		    	System.exit(1);
		    	return false;
		    }
	    }

	 	// ActivateEgl fails when there is no holder or when the new surface cannot be made
	 	// current. In that case the context is rebuilt on the fallback config and activation is
	 	// tried once more; that result is ignored and the method returns true.
	 	if(!ActivateEgl(true))
	 	{
	 		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
	 		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglDefaultConfig, EGL10.EGL_NO_CONTEXT, renderableType == 4 ? attrib_list : null);
		    if(mEglContext==null)
		    {
		    	Log.e(LOG_TAG,"eglCreateContext failed");
		    	System.exit(1);
		    	return false;
		    }
		    
	     	 ActivateEgl(true);
	 	}

	    return true;
	}  	
	
	// Add ability to release or re-create surface for user
	boolean ActivateEgl(boolean on)
	{		
		  
		// mEgl is set only by EglCreate, so calls made before it return false.
		if(mEgl==null)
    		return false;
    	
   	  	EGL10 egl = mEgl;

    	if(on)
    	{
    		
    		if(mSurfaceHolder==null)
			{
    			return false;
			}
			if(mDebug)
	     		Log.i(LOG_TAG,"createEglSurface");
			 
			// Any existing surface is unbound and destroyed first, so calling Activate(true) again
			// replaces the surface instead of keeping the old one alive.
			if (mEglSurface != null)
			{
				egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(mEglDisplay, mEglSurface);
			}			 
			if(mDebug)
			{
				// Debug only. Reading the error here clears it, so the later log shows only what
				// eglCreateWindowSurface raised.
				Log.i(LOG_TAG,">eglCreateWindowSurface err:="+egl.eglGetError());
				Log.i(LOG_TAG,"tid="+Thread.currentThread().getId());
			}
			 
			mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder,null);
			 
			if(mDebug)
			{
				Log.i(LOG_TAG,"<eglCreateWindowSurface err:="+egl.eglGetError());
			}
			
			// Binds the context and surface to the calling thread, so rendering has to happen on
			// the thread that activated it. On failure the new surface stays in mEglSurface.
			if (!egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,	mEglContext))
			{
				Log.e(LOG_TAG,"eglMakeCurrent failed: "+"ctx="+mEglContext+"surf="+mEglSurface);
				return false;
			}
			
			System.gc();
    
    	}
		else 
		{
			// Only the surface is released; the context survives, so a later Activate(true) can
			// bind a fresh surface to it.
			if(mEglSurface!=null)
			{
				// get rid of surface
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
		}
    	
		return true;
	} 
	
	void endEgl()
	{
		
		if(mDebug)
    		Log.i(LOG_TAG,">endEgl");
		
        // Each field is set to null once it has been released, so calling this again does nothing
        // more. mEgl stays set, which means ActivateEgl still passes its first check.
        if (mEgl != null)
        {
           	if (mEglSurface != null)
			{
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
			}

            if (mEglContext != null)
			{
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;

			}

			if (mEglDisplay != null)
			{
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
			}
	
        }
    }
    
}
