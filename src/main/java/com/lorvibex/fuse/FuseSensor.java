/*
 * Bridges the device accelerometer to native code: the constructor finds an accelerometer and
 * records a screen rotation, onSensorChanged scales each reading and remaps its axes by that
 * rotation before passing it through Jni.OnEvent, and ActivateAccelerometer, onPause and onResume
 * register and unregister the listener. mSensorOn is the shared switch: ActivateAccelerometer sets
 * it, while onPause and onResume only act on it, so a paused sensor comes back on resume only if
 * it was active before.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class FuseSensor implements SensorEventListener {
	static final String LOG_TAG = "FuseSensor";	
	private static boolean mDebug = Jni.IsLogging(Jni.kLogSensor);
	
	private SensorManager m_sensormanager;		
	private Sensor m_sensor = null;
	Activity mContext;
	
	boolean mSensorOn = false;
	boolean mHasSensor = false;
	int		mRotation = 0;
	long    mLastTick = 0;
	long    mCount = 0;
	int     mUpdateInterval = SensorManager.SENSOR_DELAY_GAME;
	int 	mLastInterval = SensorManager.SENSOR_DELAY_NORMAL;
	
	public FuseSensor(Activity context){
		
		mContext = context;
		
		m_sensormanager = (SensorManager)mContext.getSystemService(Activity.SENSOR_SERVICE);
		
		if(m_sensormanager != null){
						
			//normally this will tell us the orientation of the screen
			//using the sensor x and y value you will have to calculate
			//the difference 
			WindowManager wm = (WindowManager) mContext.getSystemService(Activity.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay(); 
			int rotation = display.getOrientation();
			// mRotation becomes ROTATION_90 when width and height disagree with the reported
			// orientation; e.g. an 800x480 display reporting ROTATION_0 gives ROTATION_90, while
			// 480x800 at ROTATION_0 keeps 0.
			mRotation = 0;
			
			//derive the rotation from the display dimensions
			int width = display.getWidth(); 
			int height  = display.getHeight();			
			if(width > height && rotation == Surface.ROTATION_0)
			{	mRotation = Surface.ROTATION_90; }
			else if(width<height && rotation == Surface.ROTATION_90)
			{	mRotation = Surface.ROTATION_90; }
			
			if(mDebug) Log.i(LOG_TAG, "Rotation=" + rotation + " width=" + width + " height" + height + " new rotation" + mRotation);
			
			List<Sensor> sensors = m_sensormanager.getSensorList(Sensor.TYPE_ALL);
			int id = -1;			
			for(int i = 0 ; i < sensors.size() ; i++ ){
				if(mDebug)Log.i("Sensor type:", sensors.get(i).getType()+" max:"+sensors.get(i).getMaximumRange()+ " res:"+sensors.get(i).getResolution());	
				if(sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER){
					// Without logging the first accelerometer found is kept; with logging the loop
					// runs on, so the last one in the list wins.
					id = i;
					//when logging, keep going so every sensor gets listed
					if(!mDebug) break;
					Log.i("Sensor ACC:", ""+i);	
				}
			}

			// If no accelerometer exists, mHasSensor stays false and ActivateAccelerometer can
			// never turn one on.
			if(id>=0){
				m_sensor = sensors.get(id);
				mHasSensor = true;
				mSensorOn = false;
				//at startup make sure its turned off
				Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer, 0,0,0);
			}
		}
		
		
	}
	
	public void onPause(){
		
		if(mSensorOn){
			m_sensormanager.unregisterListener(this);
		}
		
	}
	
	public void onResume(){
		if(mSensorOn){
			m_sensormanager.registerListener(this, m_sensor, mUpdateInterval);
		}
		// Resetting the counters makes the debug timing in onSensorChanged start a fresh
		// 1000-event window after a pause.
		mCount = 0;
		mLastTick = 0;
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			
			if(mDebug){
				if(mLastTick == 0){
					mLastTick = System.currentTimeMillis();		
				}
				// When logging is on, this logs the milliseconds taken by each 1000 accelerometer
				// events.
				if(mCount==1000){
					mCount = 0;
					long newtick = System.currentTimeMillis();
					long diff = newtick - mLastTick;
					Log.i("Ticks:",""+diff);
					mLastTick = newtick;
				}
				mCount++;
			}
			
			int sensors[] = new int[3];
			for(int i=0 ; i<3 ; i++)
				sensors[i]=(int)(event.values[i]*6553.0f);
			if(mRotation == Surface.ROTATION_90)
			{
				// For ROTATION_90 the axes are sent as (y, -x, z); e.g. raw (1000, 2000, 3000)
				// goes out as (2000, -1000, 3000).
				Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer, sensors[1],-sensors[0], sensors[2]);				
			}
			else if(mRotation == Surface.ROTATION_180)
			{
				Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer, -sensors[0],-sensors[1], sensors[2]);				
			}
			else if(mRotation == Surface.ROTATION_270)
			{
				Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer, -sensors[1],sensors[0], sensors[2]);				
			}
			else
			{
				Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer, sensors[0],sensors[1], sensors[2]);			
			}
		}
	
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (mDebug) {
			Log.i(LOG_TAG, "onAccuracyChanged=" + accuracy);
		}
	}

	public boolean ActivateAccelerometer(boolean activate){
		if(mHasSensor){
			
			// Only a change of state touches the sensor manager, so repeated calls with the same
			// value register or unregister nothing.
			if(activate!=mSensorOn) {
				mSensorOn = activate;
				
				if(!mSensorOn){
					m_sensormanager.unregisterListener(this);
				}
				else{
					m_sensormanager.registerListener(this, m_sensor, mUpdateInterval);
				}				
			}
		}
	
		// Returns true only when an accelerometer exists and is now active; without a sensor every
		// call returns false.
		if(mHasSensor && mSensorOn){
			return true;
		}	
		else return false;
	}
	
}
