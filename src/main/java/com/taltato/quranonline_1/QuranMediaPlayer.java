/*
 * Extends MediaPlayer with releasePlayer. It stops playback if running, then resets, and logs any
 * IllegalStateException. It always releases in the end, so the instance cannot be used afterwards.
 */
package com.taltato.quranonline_1;

import android.media.MediaPlayer;
import android.util.Log;

public class QuranMediaPlayer extends MediaPlayer {
	

	   
   	public void releasePlayer() {
       	try {
               	if (isPlaying()) {
                       	stop();
               	}
               	reset();
       	} catch (IllegalStateException e) {
               	Log.e("SuraPlayer", "Error during destroy: " + e.getMessage(), e);
       	} finally {
               	release();
       	}
   	}
	   
}
