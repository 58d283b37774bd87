// Stand-in for the GPU: the framework's com.google.android.gles_jni.EGLImpl, whose natives cannot
// load on a JVM. It is no renderer: it offers a small fixed list of configs, as a device has, chooses
// among them by an attribute list, makes contexts and window surfaces that remember their config, and
// keeps a record of what it was asked. Compiled with the tests, it comes ahead of android-all on the
// test classpath, where EGLContext, which Robolectric loads outside its sandbox, finds it.
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Answers EGL10 calls without a GPU: eglChooseConfig filters the fixed CONFIGS table by an
 * attribute list, contexts and window surfaces only carry their config, and mCalls, mSwaps and the
 * current context and surface record what was asked, for tests to read.
 */
public class EGLImpl implements EGL10
{
	static final int ES1 = 1, ES2 = 4, WINDOW_PBUFFER = EGL_WINDOW_BIT | EGL_PBUFFER_BIT;

	/** A config: its attributes as (name, value) pairs. */
	public static class Config extends EGLConfig
	{
		final int[] mAttribs;

		Config(int id, int red, int green, int blue, int alpha, int depth, int stencil, int sampleBuffers, int caveat, int renderable, int nativeRenderable)
		{
			mAttribs = new int[] { EGL_CONFIG_ID, id, EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue,
					EGL_ALPHA_SIZE, alpha, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
					EGL_SAMPLE_BUFFERS, sampleBuffers, EGL_SAMPLES, sampleBuffers * 4, EGL_CONFIG_CAVEAT, caveat,
					EGL_RENDERABLE_TYPE, renderable, EGL_NATIVE_RENDERABLE, nativeRenderable, EGL_SURFACE_TYPE, WINDOW_PBUFFER };
		}

		public int get(int attribute)
		{
			for (int i = 0; i < mAttribs.length; i += 2)
				if (mAttribs[i] == attribute)
					return mAttribs[i + 1];
			return 0;
		}
	}

	/** A window surface and the config it was made with. */
	public static class Surface extends EGLSurface
	{
		public final EGLConfig mConfig;

		Surface(EGLConfig config)
		{
			mConfig = config;
		}
	}

	public static final Config[] CONFIGS = {
		new Config(1, 5, 6, 5, 0, 16, 0, 0, EGL_NONE, ES1 | ES2, 1),
		new Config(2, 5, 6, 5, 0, 24, 0, 0, EGL_NONE, ES1 | ES2, 1),
		new Config(3, 8, 8, 8, 0, 24, 0, 0, EGL_NONE, ES1 | ES2, 0),
		new Config(4, 8, 8, 8, 8, 24, 8, 0, EGL_NONE, ES1 | ES2, 1),
		new Config(5, 5, 6, 5, 0, 24, 0, 1, EGL_NONE, ES1 | ES2, 1),
		new Config(6, 5, 6, 5, 0, 24, 0, 0, EGL_SLOW_CONFIG, ES1, 1),
	};

	private final EGLDisplay mDisplay = new EGLDisplay() {};

	/** What was asked of the GPU, in order, as "eglName(config id)" and the like. */
	public final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	public volatile int mSwaps;
	public volatile EGLContext mCurrentContext;
	public volatile EGLSurface mCurrentSurface;

	static String id(EGLConfig config)
	{
		return config == null ? "null" : "" + ((Config) config).get(EGL_CONFIG_ID);
	}

	public EGLDisplay eglGetDisplay(Object native_display)
	{
		return mDisplay;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor)
	{
		// Always reports EGL 1.4, whatever the device offers.
		major_minor[0] = 1;
		major_minor[1] = 4;
		return true;
	}

	/**
	 * Matches come back in table order, unsorted, unlike EGL, which sorts them; each asked
	 * attribute is a minimum, except EGL_RENDERABLE_TYPE, whose asked bits must all be set.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
	{
		int found = 0;
		for (Config config : CONFIGS)
		{
			if (!matches(config, attrib_list))
				continue;
			if (configs != null && found < config_size)
				configs[found] = config;
			found++;
		}
		num_config[0] = found;
		return true;
	}

	static boolean matches(Config config, int[] attrib_list)
	{
		for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2)
		{
			int have = config.get(attrib_list[i]);
			int want = attrib_list[i + 1];
			if (attrib_list[i] == EGL_RENDERABLE_TYPE ? (have & want) != want : have < want)
				return false;
		}
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
	{
		mCalls.add("eglCreateContext(" + id(config) + ")");
		return new EGLContextImpl(config, attrib_list);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
	{
		mCalls.add("eglCreateWindowSurface(" + id(config) + ")");
		return new Surface(config);
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		mCalls.add(draw == EGL_NO_SURFACE ? "eglMakeCurrent(none)" : "eglMakeCurrent(" + id(((Surface) draw).mConfig) + ")");
		mCurrentSurface = draw;
		mCurrentContext = context;
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		mSwaps++;
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		mCalls.add("eglDestroySurface(" + id(((Surface) surface).mConfig) + ")");
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		mCalls.add("eglDestroyContext(" + id(((EGLContextImpl) context).mConfig) + ")");
		return true;
	}

	public boolean eglTerminate(EGLDisplay display)
	{
		mCalls.add("eglTerminate()");
		return true;
	}

	/**
	 * Always EGL_SUCCESS, where EGL reports the last call's error.
	 */
	public int eglGetError()
	{
		return EGL_SUCCESS;
	}

	/**
	 * These calls throw here, where the framework's class serves them.
	 */
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap)
	{
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
	{
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
	{
		throw new UnsupportedOperationException();
	}

	public EGLContext eglGetCurrentContext()
	{
		throw new UnsupportedOperationException();
	}

	public EGLDisplay eglGetCurrentDisplay()
	{
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglGetCurrentSurface(int readdraw)
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		throw new UnsupportedOperationException();
	}

	public String eglQueryString(EGLDisplay display, int name)
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglReleaseThread()
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitGL()
	{
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitNative(int engine, Object bindTarget)
	{
		throw new UnsupportedOperationException();
	}
}
