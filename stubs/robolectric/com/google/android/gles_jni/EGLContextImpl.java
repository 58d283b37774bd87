// Stand-in for the framework's com.google.android.gles_jni.EGLContextImpl, part of the GPU stand-in
// (see EGLImpl): the framework's own class loads GLImpl, whose natives cannot load on a JVM. There is
// no GL here. A context remembers the config and the attribute list it was made with.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	public final EGLConfig mConfig;
	public final int[] mAttribList;

	public EGLContextImpl(long ctx)
	{
		this(null, null);
	}

	EGLContextImpl(EGLConfig config, int[] attribList)
	{
		mConfig = config;
		mAttribList = attribList;
	}

	@Override
	public GL getGL()
	{
		// Null, unlike the framework's context, which gives its GL.
		return null;
	}
}
