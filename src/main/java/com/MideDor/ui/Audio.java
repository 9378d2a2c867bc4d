/*
 * Plays a sound resource without blocking the caller: playSound hands the context and resource id
 * to a new MediaThread, whose run creates a MediaPlayer, starts it, and resets and releases it
 * when playback completes.
 */
package com.MideDor.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class Audio {

    /**
     * Each call starts its own thread and player, so calls made close together can play their
     * sounds over each other.
     */
    public static void playSound(Context applicationContext, int soundResourceId) {
        MediaThread mediaThread = new MediaThread(soundResourceId, applicationContext);
        mediaThread.start();
    }

    /**
     * Used to play a sound without blocking.
     */
    protected static class MediaThread extends Thread {
        protected int mSoundResourceId;
        protected Context mApplicationContext;
        MediaPlayer mMediaPlayer=null;

        public MediaThread(int soundResourceId, Context applicationContext) {
            super();
            mSoundResourceId = soundResourceId;
            mApplicationContext = applicationContext;
        }

        @Override
        public void run() {
            try {
                // MediaPlayer.create returns null if the resource can't be prepared; the exception
                // the next line then throws is caught below, so no sound plays.
                mMediaPlayer = MediaPlayer.create(mApplicationContext, mSoundResourceId);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    /**
                     * Called when the end of a media source has been reached
                     * during playback.
                     *
                     * @param mp the MediaPlayer that reached the end of the file
                     */
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Once released, the player must not be used again.
                        mp.reset();
                        mp.release();
                    }
                });
                mMediaPlayer.start();
            }
            catch (Exception e) {
            }
        }
    }
}
