package com.lorvibex.fuse;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

// Simple helper class to wrap the Java Audio implementation. 
// This class is not thread safe but every effort is made to make it not crash no matter when the methods get called. 
//
class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener
{
	private static boolean 		mDebug = Jni.IsLogging(Jni.kLogAudio);
	static final String 		LOG_TAG = "FuseAudio";
	private AudioTrack  		m_track;
	private int	    	  		m_trackbuf_size;
	private int  		    	m_bytesperframe;
	public  boolean			 	m_started;
	private boolean			 	m_initialized;
	private byte [] 	  		m_intbuf;
	private ByteBuffer  		m_mixbuf;
	private int         		m_lastframe;
	public  AudioManager  		m_am;
	

    /**
     * Only fetches the audio service; AudioCreate must run before any other method because they
     * all use m_track.
     */
    public FuseAudio(Context ctx)
    {
    	m_am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    }
    
    // create AudioTrack according to configuration given 
    public int AudioCreate(int rate,int channels,int bits,int bufsize)
    {

    	m_started = false;
    	m_initialized = false;
    	
    	// based on samplerate, amount of start/min cycles, and bitrate find minimum buffer size
    	m_trackbuf_size = AudioTrack.getMinBufferSize(rate, channels==1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
    			bits==16? AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT)*2;
    			
    	// buffer size used by game engine is smaller then this
    	if(bufsize<m_trackbuf_size)
    	{
    		Log.w("AudioCreate","WARNING: game internal buffer size smaller then min size:"+m_trackbuf_size);
    	}
    	
    	if(mDebug)
    	{
    		Log.i("AudioCreate","rate:"+rate);
    		Log.i("AudioCreate","channels:"+channels);
    		Log.i("AudioCreate","bits:"+bits);
    		Log.i("AudioCreate","in bufsize:"+bufsize);
    		Log.i("AudioCreate","out bufsize:"+m_trackbuf_size);
    	}
    	
    	// STREAM_MUSIC, SAMPLERATE, MONO/STERO, 16/8 BIT, BUFFERSIZE, MODE_STREAM
    	m_track = new AudioTrack(AudioManager.STREAM_MUSIC,rate,
    			channels==1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
    			bits==16? AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT,
    			m_trackbuf_size,
    			AudioTrack.MODE_STREAM
                );

    	// bytes per frame
    	m_bytesperframe = (channels*bits)/8;
    	
    	// buffers for java audio 
    	m_mixbuf = ByteBuffer.allocateDirect(m_trackbuf_size);
    	// A new array is all zeros; AudioStart writes it once so playback starts on silence.
    	m_intbuf = new byte[m_trackbuf_size];
    	
    	// sync volume settings with phone
    	AudioSetVolume();

    	
    	Log.i("AudioCreate","bufsize "+m_trackbuf_size);
    	    	
		return 0;
    }

    // check if we have been started
	boolean IsStarted()
	{
		return m_started;
	}

	// stop music immidiately
	public void AudioStop()
	{
    	if(mDebug)
    	{
    		Log.i(LOG_TAG,"AudioStop");
    	}

    	if(m_started)
    	{
    		m_started = false;
	    	// Flushed before stopping, so queued but unplayed data is dropped rather than played
	    	// out.
	    	m_track.flush();
	    	m_track.stop();
	     }

	}
	
	//start/resume music
	public int AudioStart()
	{
	   	Log.i(">AudioStart","AudioStart");

    	if(!m_started)
    	{
        	if(mDebug)
        	{
        		Log.i(LOG_TAG,"AudioStart");
        	}
    		
        	m_started = true;
        	// make sure audio game pause start
        	m_initialized = true;
        	
        	// set callback for 1/2 buffer amount
            m_track.setPlaybackPositionUpdateListener(this);
            // Period in frames for half the buffer. Example: 8192 bytes at 4 bytes per frame gives
            // 1024 frames.
            m_track.setPositionNotificationPeriod(m_trackbuf_size/(m_bytesperframe*2));
        	m_lastframe = 0;
        	
        	//clear to zero at start
        	m_track.play();
        	// Primes the whole buffer with silence; later data comes only from
        	// onPeriodicNotification.
        	m_track.write(m_intbuf,0,m_trackbuf_size);

        	return 1;
    	}

        return 0;
	}
	
	// resume playback
	void AudioPlay()
	{
    	// m_started is set even if it was already true; play() is called only on a stopped track.
    	if(!m_started)
    	{
    		m_track.play();
    	}
    	
    	m_started = true;
	}
	
	// volume handling of 0-100%
	public int AudioGetVolume()
	{
		m_am.getRingerMode();
		return 1;
	}
	void AudioSetVolume()
	{
		// OR with 1 keeps each volume at 1 or higher, so it is never zero.
		m_track.setStereoVolume(m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1, m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1);	
	}
	public void AudioSetVolume(int leftvol,int rightvol)
	{
		
		float maxVol = AudioTrack.getMaxVolume();
		float minVol = AudioTrack.getMinVolume();
		// Maps 0 to 100 percent onto the track's range. Example: with min 0 and max 1, 50 gives
		// 0.5.
		float floatLeftVol = (maxVol-minVol)*(float)leftvol/100.0f;
		float floatRightVol= (maxVol-minVol)*(float)rightvol/100.0f;
    	
		m_track.setStereoVolume(floatLeftVol+minVol, floatRightVol+minVol);

		if(mDebug)
		{
			Log.i(LOG_TAG,"AudioSetVolume left:" + floatLeftVol + minVol + " right:" + floatRightVol + minVol);
		}
		
	}

	// at 1/2 in buffer, start mixing up to that mark
	@Override
	public void onPeriodicNotification(AudioTrack track) 
	{
		// Ignores callbacks that arrive after AudioStop.
		if(m_started) 
		{
			int periodicframes = track.getPositionNotificationPeriod();
			// The native mixer fills the direct buffer with one period of frames. The bytes are
			// copied into the array, and the buffer's position is rewound for the next call.
			Jni.AudioMix(m_mixbuf,periodicframes);
			m_mixbuf.get(m_intbuf,0,periodicframes*m_bytesperframe);
			m_mixbuf.position(0);
			track.write(m_intbuf, 0, periodicframes*m_bytesperframe);
		}		

	}
	
	@Override    
	public void onMarkerReached(AudioTrack track) 
	{
		
	}


}
