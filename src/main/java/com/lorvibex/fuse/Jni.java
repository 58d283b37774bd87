/*
 * Declares the native entry points the Java layer calls and the integer codes they share: event
 * kinds, subtypes for input, sensor, display, connect and media events, and bit flags that
 * FuseSensor, FuseSystem, FuseTouch and FuseWebView pass to IsLogging. FuseSensor and FuseTouch
 * send their data through OnEvent as event, subtype, x, y and a packed value.
 */
package com.lorvibex.fuse;

import java.nio.ByteBuffer;

public class Jni {
	static final String LOG_TAG = "FuseJni";	
	
	static final boolean mDebug = false;
	
	// no log categories enabled
	public static final int kLogMask = 0;
		
	/**
	 * Each flag is a distinct bit from 0 to 13; kLogJNI and kLogMainTask are listed out of bit
	 * order.
	 */
	public static final int kLogFuse			= (1 << 0);
	public static final int kLogAudio			= (1 << 1);
	public static final int kLogEGL 			= (1 << 2);
	public static final int kLogSensor			= (1 << 3);
	public static final int kLogSystem			= (1 << 4);
	public static final int kLogTouch			= (1 << 5);
	public static final int kLogWebView			= (1 << 6);
	public static final int kLogJNI				= (1 << 8);
	public static final int kLogMainTask		= (1 << 7);
	public static final int kLogAds				= (1 << 9);
	public static final int kLogBilling			= (1 << 10);
	public static final int kLogFacebook		= (1 << 11);
	public static final int kLogInputDialog		= (1 << 12);
	public static final int kLogLicense 		= (1<<13);
	
	public static boolean IsLogging(int flag)
	{
		// A flag is on only when all its bits are in kLogMask; e.g. a mask of 0x28 would enable
		// kLogSensor and kLogTouch. With kLogMask at 0, every nonzero flag returns false.
		return ((kLogMask & flag) == flag);
	}

	/**
	 * Calling any native method before the library implementing it is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native int OnCreate(String appPath, String dataPath);
	public static native int OnDestroy();
	public static native int OnEvent(int event, int param1, int x, int y, int value);
	public static native int OnEventMessage(int event, int param1, int param2, int param3, String message);
	public static native int OnEventMessage2(int event, int param1, int param2, String message, String message2);
	public static native int OnEventMessage3(int event, int param1, int param2, int param3, ByteBuffer buffer, int length);
	
	public static native void AudioMix(ByteBuffer buffer, int length);
	
	public static final int Event_Application = 0;
	public static final int Event_Input = 1;
	public static final int Event_System = 2;
	public static final int Event_Display = 3;
	public static final int Event_Sensor = 4;
	public static final int Event_Joystick = 5;	
	public static final int Event_Connect = 6;
	/**
	 * Event_Drm shares the value 6 with Event_Connect, so native code cannot tell them apart by
	 * event code alone.
	 */
	public static final int Event_Drm = Event_Connect;
	public static final int Event_Media = 7;
	
	public static final int ApplicationType_Exit = 0;
	public static final int ApplicationType_Update = 1;
	public static final int ApplicationType_Focus = 2;	
	
	public static final int InputType_Key = 0;
	public static final int InputType_Touch = 1;
	public static final int InputType_TrackBall = 2;
	public static final int InputType_TouchPad = 3;
	public static final int InputType_DeviceKeyboard = 4;	
	
	public static final int SystemType_Dialog = 2;
	public static final int SystemType_Billing = 3;
	
	public static final int DisplayType_ReSize = 0;
	public static final int DisplayType_Format = 1;
	
	public static final int SensorType_Accelerometer = 0;
	
	public static final int Connect_User = 0;
	public static final int Connect_Score = 1;
	public static final int Connect_Drm = 2;
	public static final int Connect_Asset = 3;
	public static final int Connect_Facebook = 4;
	public static final int Connect_Network = 8;
	
	public static final int DrmType_Platform = 0;
	
	public static final int Media_Stopped = 1;
	public static final int Media_Play = 2;
	public static final int Media_Pause = 3;
	public static final int Media_Resume = 4;
	
	public static String getBase64Key()
	{
		// Base64-encoded licensing public key of the application
		return NativeLibrary.base64EncodedPublicKey;
	}
	
	public static native byte[] FuseEncrypt(String s);
	public static native String FuseDecrypt(byte[] enc);
}
