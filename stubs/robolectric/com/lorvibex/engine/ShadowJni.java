// Stand-in for the native engine libGetaway (Jni's natives), as a Robolectric shadow. It is plain: it
// keeps a record of the calls it gets, counting frame steps instead of listing them, answers them,
// and quits or fails its create only when the launcher or a test asks it to. It has no game logic.
package com.lorvibex.engine;

import android.util.Log;

import com.lorvibex.fuse.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(Jni.class)
public class ShadowJni
{
	static final String LOG_TAG = "Getaway";
	/** One frame of a display at 60 Hz, which a frame step waits for. */
	static final long FRAME_MS = 16;

	/** Every call but frame steps, in the order they came, as "Name(arg,arg,...)". */
	public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	public static final AtomicInteger sFrames = new AtomicInteger();
	/** Set by the launcher or a test: the next frame step answers 0, the game is over. */
	public static volatile boolean sQuit = false;
	/** Set by a test: OnCreate answers 0. */
	public static volatile boolean sFailCreate = false;

	@Resetter
	public static void reset()
	{
		sCalls.clear();
		sFrames.set(0);
		sQuit = false;
		sFailCreate = false;
		ShadowMainTask.reset();
	}

	static void record(String call)
	{
		sCalls.add(call);
		Log.i(LOG_TAG, call);
	}

	/** The calls recorded so far that start with the given text. */
	public static List<String> calls(String prefix)
	{
		List<String> found = new ArrayList<String>();
		synchronized (sCalls)
		{
			for (String call : sCalls)
				if (call.startsWith(prefix))
					found.add(call);
		}
		return found;
	}

	@Implementation
	protected static int OnCreate(String deviceID, String modell)
	{
		record("OnCreate(" + deviceID + "," + modell + ")");
		return sFailCreate ? 0 : 1;
	}

	@Implementation
	protected static int OnDestroy()
	{
		record("OnDestroy()");
		return 1;
	}

	@Implementation
	protected static int OnEvent(int event, int param1, int x, int y, int value)
	{
		if (event == Jni.Event_Application && param1 == Jni.ApplicationType_Update)
		{
			sFrames.incrementAndGet();
			try
			{
				Thread.sleep(FRAME_MS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			return sQuit ? 0 : 1;
		}
		record("OnEvent(" + event + "," + param1 + "," + x + "," + y + "," + value + ")");
		return 1;
	}

	@Implementation
	protected static int OnEventMessage(int event, int param1, int param2, int param3, String message)
	{
		record("OnEventMessage(" + event + "," + param1 + "," + param2 + "," + param3 + "," + message + ")");
		return 1;
	}

	@Implementation
	protected static int OnEventMessage2(int event, int param1, int param2, String message, String message2)
	{
		record("OnEventMessage2(" + event + "," + param1 + "," + param2 + "," + message + "," + message2 + ")");
		return 1;
	}

	@Implementation
	protected static int OnEventMessage3(int event, int param1, int param2, int param3, ByteBuffer buffer, int length)
	{
		record("OnEventMessage3(" + event + "," + param1 + "," + param2 + "," + param3 + "," + length + ")");
		return 1;
	}

	/** Mixes a byte ramp (0, 1, 2, ...) over the whole buffer and leaves its position where it was. */
	@Implementation
	protected static void AudioMix(ByteBuffer buffer, int length)
	{
		record("AudioMix(" + length + ")");
		for (int i = 0; i < buffer.capacity(); i++)
			buffer.put(i, (byte) i);
	}

	@Implementation
	protected static byte[] FuseEncrypt(String s)
	{
		record("FuseEncrypt(" + s + ")");
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected static String FuseDecrypt(byte[] enc)
	{
		record("FuseDecrypt(" + enc.length + ")");
		return new String(enc, StandardCharsets.UTF_8);
	}
}
