/*
 * Plays a video file in a VideoView that the constructor attaches to the hosting Activity's
 * content view. play, stop, pause and resume all act on that one view and return 1 regardless of
 * outcome. Playback errors are only logged.
 */
package com.lorvibex.fuse.media;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorvibex.fuse.MainTask;

public class Media implements MediaPlayer.OnErrorListener
{
    static final boolean mDebug = true;
    static final String LOG_TAG = "FuseMedia";
    
    private Context mContext;
    private VideoView mVideoView;
    
    public Media(Context context, MainTask task)
    {
        mVideoView = new VideoView(context);      
        mVideoView.setOnErrorListener(this);
        mVideoView.setZOrderMediaOverlay(true);

        mContext = context;
        
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity act = (Activity)mContext; 
        act.addContentView(mVideoView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * The position and size arguments are not applied, so the view keeps its WRAP_CONTENT layout.
     */
    public int play(String file, int x, int y, int width, int height)
    {       
        Log.i(LOG_TAG, "play file:" + file);
   
        mVideoView.setVideoPath(file);
        // Each call attaches a fresh MediaController bound to the same context.
        mVideoView.setMediaController(new MediaController(mContext));
        mVideoView.requestFocus();
        mVideoView.start();
        
        return 1;
    }
    
    public int stop()
    {
        mVideoView.stopPlayback();
        return 1;
    }
    
    public int pause()
    {
        mVideoView.pause();
        return 1;
    }
    
    public int resume()
    {
        // After pause, start continues from the paused position.
        mVideoView.start();
        return 1;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.e(LOG_TAG, "onError what:" + what + " extra:" + extra);
        // Returning true also stops VideoView from showing its default error dialog.
        return true; // true if the method handled the error, false if it didn't
    }

    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.i(LOG_TAG, "onMeasure w:" + widthMeasureSpec + " h:" + heightMeasureSpec);
    }
}
