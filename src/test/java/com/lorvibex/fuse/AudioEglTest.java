package com.lorvibex.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorvibex.engine.ShadowJni;
import com.lorvibex.engine.ShadowMainTask;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/** Audio and EGL. */
public class AudioEglTest extends GameTest
{
	/** A track that keeps what it is asked, as a device's track would report it. */
	static class RecordingTrack extends AudioTrack
	{
		/**
		 * Each track call in order, as text such as "write 4096", so tests can compare whole
		 * sequences.
		 */
		final List<String> mCalls = new ArrayList<String>();
		/**
		 * Kept so that getPositionNotificationPeriod reports what the code under test last set.
		 */
		int mPeriod;
		/**
		 * A copy of the bytes of the last write only; each write replaces the one before.
		 */
		byte[] mWritten;

		RecordingTrack(int size)
		{
			// The same format that AudioCreate(22050, 2, 16, ...) asks for: 22050 Hz, two
			// channels, 16-bit, streaming, with the given size in bytes.
			super(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		}

		@Override
		public void play()
		{
			mCalls.add("play");
		}

		@Override
		public void stop()
		{
			mCalls.add("stop");
		}

		@Override
		public void flush()
		{
			mCalls.add("flush");
		}

		@Override
		public int setPositionNotificationPeriod(int periodInFrames)
		{
			mCalls.add("period " + periodInFrames);
			mPeriod = periodInFrames;
			return SUCCESS;
		}

		@Override
		public int getPositionNotificationPeriod()
		{
			return mPeriod;
		}

		@Override
		public int write(byte[] audioData, int offsetInBytes, int sizeInBytes)
		{
			mCalls.add("write " + sizeInBytes);
			mWritten = Arrays.copyOfRange(audioData, offsetInBytes, offsetInBytes + sizeInBytes);
			return sizeInBytes;
		}

		@Override
		public int setStereoVolume(float leftGain, float rightGain)
		{
			mCalls.add("volume " + leftGain + " " + rightGain);
			return SUCCESS;
		}
	}

	@Test
	public void audioStreamsTheEnginesMix() throws Exception
	{
		startGame();
		FuseAudio audio = (FuseAudio) ShadowMainTask.sAudio;
		// Stereo 16-bit audio takes 4 bytes a frame. If the minimum were 4096 bytes, size would be
		// 8192, the track 2048 frames, the period 1024 frames and each mix write 4096 bytes.
		int size = 2 * AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		assertEquals(0, audio.AudioCreate(22050, 2, 16, 4096));
		Field trackField = FuseAudio.class.getDeclaredField("m_track");
		trackField.setAccessible(true);
		// Shows that the real track got twice the minimum buffer: size bytes divided by 4 bytes a
		// frame.
		assertEquals(size / 4, ((AudioTrack) trackField.get(audio)).getBufferSizeInFrames());
		RecordingTrack track = new RecordingTrack(size);
		trackField.set(audio, track);

		// Start sets a period of half the buffer, plays, and primes the whole buffer with zeros; a
		// second start returns 0.
		assertEquals(1, audio.AudioStart());
		assertEquals(List.of("period " + size / 8, "play", "write " + size), track.mCalls);
		assertArrayEquals(new byte[size], track.mWritten);
		assertEquals(0, audio.AudioStart());

		// One notification asks the engine for one period of frames and writes that period as
		// bytes, which is half the buffer.
		audio.onPeriodicNotification(track);
		assertEquals(List.of("AudioMix(" + size / 8 + ")"), ShadowJni.calls("AudioMix"));
		assertEquals("write " + size / 2, track.mCalls.get(3));
		// The written bytes must be the engine's mix and not the zero priming.
		for (int i = 0; i < size / 2; i++)
			assertEquals((byte) i, track.mWritten[i]);

		// After stop, a notification must not mix again; the AudioMix count of 1 below checks
		// this.
		audio.AudioStop();
		audio.onPeriodicNotification(track);
		audio.AudioPlay();
		audio.AudioSetVolume(50, 100);
		// Volume is given in percent, so 50 and 100 reach the track as 0.5 and 1.0.
		assertEquals(List.of("flush", "stop", "play", "volume 0.5 1.0"), track.mCalls.subList(4, 8));
		assertEquals(1, ShadowJni.calls("AudioMix").size());
		assertEquals(1, audio.AudioGetVolume());
	}

	/**
	 * The GPU stand-in. EGLContext loads it outside Robolectric's sandbox, as the framework's own class,
	 * so the tests read it through its public fields.
	 */
	static Object gpu()
	{
		Object gpu = EGLContext.getEGL();
		calls(gpu).clear();
		return gpu;
	}

	static Object field(Object object, String name)
	{
		try
		{
			// getField finds only public fields; a missing field fails the test as an
			// AssertionError.
			return object.getClass().getField(name).get(object);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static List<String> calls(Object gpu)
	{
		return (List<String>) field(gpu, "mCalls");
	}

	@Test
	public void eglCreatesSwapsAndEnds()
	{
		Object gpu = gpu();
		startGame();
		FuseEgl egl = (FuseEgl) ShadowMainTask.sEgl;

		// With no user list, the context, the surface and the binding all use config 2, and the
		// context gets no attribute list.
		assertTrue(egl.EglCreate(null));
		assertEquals(List.of("eglCreateContext(2)", "eglCreateWindowSurface(2)", "eglMakeCurrent(2)"), calls(gpu));
		assertNull(field(field(gpu, "mCurrentContext"), "mAttribList"));
		int swaps = (Integer) field(gpu, "mSwaps");
		// The first update after create does not swap; only the second one raises mSwaps by one.
		egl.EglUpdateDisplay();
		assertEquals(swaps, field(gpu, "mSwaps"));
		egl.EglUpdateDisplay();
		assertEquals(swaps + 1, field(gpu, "mSwaps"));

		calls(gpu).clear();
		// Ending twice tears down once: each of the four teardown calls appears a single time.
		egl.end();
		egl.end();
		assertEquals(List.of("eglMakeCurrent(none)", "eglDestroySurface(2)", "eglDestroyContext(2)", "eglTerminate()"), calls(gpu));
	}

	/** The config of the context that EglCreate makes for this user list. */
	static String chosen(int... userconfig)
	{
		Object gpu = gpu();
		((FuseEgl) ShadowMainTask.sEgl).EglCreate(userconfig);
		// Index 0 is the eglCreateContext call, and its number is the config that was chosen.
		return calls(gpu).get(0);
	}

	@Test
	public void eglChoosesTheConfigByItsRules()
	{
		startGame();
		// Alpha 8 with stencil 8 picks config 4; depth 32 picks config 1.
		assertEquals("eglCreateContext(4)", chosen(EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_NONE));
		assertEquals("eglCreateContext(1)", chosen(EGL10.EGL_DEPTH_SIZE, 32, EGL10.EGL_NONE));

		int[] pbuffer = { EGL10.EGL_MAX_PBUFFER_WIDTH, 64, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_NONE };
		// Pbuffer and sample-buffer keys leave config 2, and EglCreate writes EGL_NONE into the
		// caller's own array.
		assertEquals("eglCreateContext(2)", chosen(pbuffer));
		assertEquals(EGL10.EGL_NONE, pbuffer[0]);

		assertEquals("eglCreateContext(2)", chosen(EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE));
		Object context = field(EGLContext.getEGL(), "mCurrentContext");
		// A renderable type of 4 gives the context this attribute list.
		assertArrayEquals(new int[] { 0x3098, 2, EGL10.EGL_NONE }, (int[]) field(context, "mAttribList"));
	}

	@Test
	public void activateNeedsAHolderAndDropsTheSurfaceOnPause()
	{
		Object gpu = gpu();
		startGame();
		FuseEgl egl = (FuseEgl) ShadowMainTask.sEgl;
		// Before EglCreate there is nothing to activate.
		assertFalse(egl.Activate(true));
		egl.EglCreate(null);

		egl.SetSurfaceHolder(null);
		// Without a holder no surface can be made, but deactivating still works and unbinds the
		// surface.
		assertFalse(egl.Activate(true));
		assertTrue(egl.Activate(false));
		assertSame(EGL10.EGL_NO_SURFACE, field(gpu, "mCurrentSurface"));

		egl.SetSurfaceHolder(mView.getHolder());
		calls(gpu).clear();
		assertTrue(egl.Activate(true));
		// With the holder back, activating makes a new window surface on config 2 and binds it.
		assertEquals(List.of("eglCreateWindowSurface(2)", "eglMakeCurrent(2)"), calls(gpu));

		calls(gpu).clear();
		mController.pause();
		// Pause and resume act on the render thread, so the test polls until the surface is gone
		// and then back.
		waitFor(() -> field(gpu, "mCurrentSurface") == EGL10.EGL_NO_SURFACE);
		mController.resume();
		waitFor(() -> calls(gpu).contains("eglMakeCurrent(2)"));
		// Pause unbinds and destroys the surface and resume creates and binds a new one; the
		// context is neither destroyed nor remade.
		assertEquals(List.of("eglMakeCurrent(none)", "eglDestroySurface(2)", "eglCreateWindowSurface(2)", "eglMakeCurrent(2)"), calls(gpu));
	}
}
