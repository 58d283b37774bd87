// Stand-in for the native engine libGetaway (MainTask's natives), as a Robolectric shadow. It keeps
// the six objects FuseOnInit hands it, so that the launcher and the tests can call them as the
// engine would, and it does not take the touchpad as a pointer.
package com.lorvibex.engine;

import android.view.ViewParent;

import com.lorvibex.fuse.MainTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainTask.class)
public class ShadowMainTask
{
	public static volatile Object sContext, sTask, sSensor, sSystem, sAudio, sEgl;

	static void reset()
	{
		sContext = sTask = sSensor = sSystem = sAudio = sEgl = null;
	}

	@Implementation
	protected static void FuseOnInit(Object context, Object task, Object sensor, Object system, Object audio, Object egl)
	{
		ShadowJni.record("FuseOnInit(" + name(context) + "," + name(task) + "," + name(sensor) + "," + name(system) + "," + name(audio) + "," + name(egl) + ")");
		sContext = context;
		sTask = task;
		sSensor = sensor;
		sSystem = system;
		sAudio = audio;
		sEgl = egl;
	}

	static String name(Object o)
	{
		return o == null ? "null" : o.getClass().getSimpleName();
	}

	@Implementation
	protected static boolean processTouchpadAsPointer(int instance, ViewParent viewRoot, boolean flag)
	{
		ShadowJni.record("processTouchpadAsPointer(" + instance + "," + flag + ")");
		return false;
	}
}
