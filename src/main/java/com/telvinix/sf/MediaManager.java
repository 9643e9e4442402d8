/*
 * Creates MediaPlayer instances for music and drives a single full-screen video through static
 * state shared by all threads. Music comes from app assets, then the external files directory, or
 * from a byte range of game.pack. Video follows STOPPED, then PREPARING, then PLAYING, then back
 * to STOPPED, guarded by lock. Every view change is posted to the UI thread through
 * MainActivity.post. The activity calls onCreate, onPause and onResume to set paused; while it is
 * set, no new video starts and queued video work does nothing.
 */
package com.telvinix.sf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaManager {
    // video decoding
    private static StretchedVideoView videoView = null;

	public static final int VIDEO_STATE_STOPPED = 1;
	public static final int VIDEO_STATE_PREPARING = 2;
	public static final int VIDEO_STATE_PLAYING = 3;

	// video state
	private static Integer lock = new Integer(0);
	/**
	 * Read without the lock for quick early exits, then read again under the lock before anything
	 * changes.
	 */
	public static int videoState = VIDEO_STATE_STOPPED;
	
	// pause
	private static boolean paused = false;

	/**
	 * Only players opened afterwards pick this up, because StretchedVideoView.openVideo applies
	 * the volume when it creates a player.
	 */
	public static void setGlobalVideoVolume(float vol) {
	    StretchedVideoView.setGlobalVolume(vol);
	}

	/**
	 * Returns a prepared player, or null on any failure after the player has been released; the
	 * caller owns the result.
	 */
	public static MediaPlayer createMusic(String soundPath) {
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = null;
			
			//
			// Let's try the asset directory
			//
			try {
				// A missing asset throws IOException, which is swallowed so the external directory
				// is tried next.
				afd = MainActivity.self().getAssets().openFd(soundPath);
			} catch (IOException e) {}
			
			if (afd != null) {
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor can be closed once setDataSource returns, because the player
					// holds its own reference.
					afd.close();
				}
			}
			else {
				//
				// Let's try the external working directory
				//
				File dir = MainActivity.self().getExternalFilesDir();
				// If dir is null no source is set, so prepare throws, and the catch below releases
				// the player and returns null.
				if (dir != null) {
					File file = new File(dir, soundPath);
					mp.setDataSource(file.getAbsolutePath());
				}
			}
							
			// Synchronous prepare, so the calling thread blocks until the source is ready.
			mp.prepare();
			return mp;
		} catch (Exception e) {
			Log.e("sf", String.valueOf(e.getMessage()));
			
			if (mp != null) {
				mp.reset();
				mp.release();
			}

			return null;
		}
	}

	/**
	 * Plays size bytes starting at offset inside game.pack in the external files directory;
	 * returns null on failure.
	 */
	public static MediaPlayer createMusicfromGamePack(int offset, int size) {
		MediaPlayer mp = new MediaPlayer();
		try {
			FileInputStream fis = new FileInputStream(new File(MainActivity.self().getExternalFilesDir(), "game.pack"));	
			try {
				mp.setDataSource(fis.getFD(), offset, size);
			} finally {
				fis.close();
			}

			mp.prepare();

		} catch (Exception e) {
			Log.e("sf", String.valueOf(e.getMessage()));

			if (mp != null) {
				mp.reset();
				mp.release();
			}

			mp = null;
		}
		
		return mp;
	}

	/**
	 * 
	 * @param path - if game pack is used, path is relative to the game pack.
	 * 
	 * @param offset - if game pack is used, this is the offset to the game pack.
	 * Otherwise it's -1
	 */
	public static void createVideo(final String path, final int offset, final int size) {
	    // Cheap check without the lock, repeated under the lock because onPause may run in
	    // between.
	    if (paused)
	        return;

	    synchronized (lock) {
	        if (paused)
	            return;

	        // Set before posting, so callers of waitForVideo block from this moment until the
	        // video is prepared or stopped.
	        videoState = VIDEO_STATE_PREPARING;

	        // Runs later on the UI thread; if onPause or a release ran in between, paused or
	        // STOPPED makes it do nothing.
	        MainActivity.post(new Runnable() {
	            public void run() {
	                if (paused || videoState == VIDEO_STATE_STOPPED)
	                    return;

	                synchronized (lock) {
	                    if (paused || videoState == VIDEO_STATE_STOPPED)
	                        return;

	                    // stop the previous video player (if any)
	                    if (videoView != null)
	                        videoView.stopPlayback();

	                    // instantiate
	                    if (videoView == null)
	                        videoView = new StretchedVideoView(MainActivity.self());

	                    // show the video view as the main view
	                    MainActivity.setGameMainView(videoView);

	                    // attach listeners and play
	                    videoView.setOnPreparedListener(new VideoViewOnPrepared());
	                    // On completion the player is released and the game view is shown again.
	                    videoView.setOnCompletionListener(new VideoViewOnCompletion());
	                    // An offset of -1 makes the view load path from assets or the external
	                    // directory; any other offset reads a byte range of game.pack.
	                    videoView.setVideoPath(path, offset, size);
	                    videoView.start();
	                }
	            }
	        });
	    }
	}
    
	public static void destroyVideo() {
	    if (videoState == VIDEO_STATE_STOPPED)
	        return;

	    // Release is posted because it swaps views, which must happen on the UI thread.
	    MainActivity.post(new Runnable() {
	        public void run() {
	            releaseVideoPlayer();
	        }
	    });
	}
	
	/**
	 * Milliseconds, or 0 with no view; StretchedVideoView returns -1 if its player is not yet
	 * prepared.
	 */
	public static int getVideoDuration() {
		waitForVideo(); // must call this before doing anything

		synchronized (lock) {
			return videoView != null ? videoView.getDuration() : 0;
		}
	}
	
	public static int getVideoTime() {
		waitForVideo(); // must call this before doing anything

		synchronized (lock) {
			return videoView != null ? videoView.getCurrentPosition() : 0;
		}
	}
	
	public static boolean isVideoPlaying() {
		waitForVideo(); // must call this before doing anything

		synchronized (lock) {
		    return videoState == VIDEO_STATE_PLAYING;
		}
	}

	/**
	 * Polls every 5 ms, taking the lock only to check, until the state leaves PREPARING or paused
	 * is set. The prepare and state change happen through work posted to the UI thread, so calling
	 * this from the UI thread while preparing would keep it waiting.
	 */
	private static void waitForVideo() {
		while (true) {
			synchronized (lock) {
				if (videoState != VIDEO_STATE_PREPARING || paused)
					break;
			}
			
			SystemClock.sleep(5);
		}
	}

	/**
	 * Only moves PREPARING to PLAYING, so a late callback after a stop or during a pause changes
	 * nothing.
	 */
	private final static class VideoViewOnPrepared implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
	        if (paused)
	            return;

            if (videoState != VIDEO_STATE_PREPARING)
                return;

			synchronized (lock) {
                if (paused)
                    return;

                if (videoState != VIDEO_STATE_PREPARING)
                    return;

                videoState = VIDEO_STATE_PLAYING;
			}
		}
	}

	private final static class VideoViewOnCompletion implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			releaseVideoPlayer();
		}
	}
	
	/**
	 * Called from the completion listener, the destroyVideo runnable, onCreate and onPause; the
	 * latter two already hold lock, which is fine because Java monitors are reentrant.
	 */
	private static void releaseVideoPlayer() {
	    if (videoState == VIDEO_STATE_STOPPED)
	        return;

		synchronized (lock) {
		    if (videoState == VIDEO_STATE_STOPPED)
		        return;

		    // Null puts the game view back in the activity's layout.
		    MainActivity.setGameMainView(null);

		    // destroy the video
			if (videoView != null) {
				videoView.stopPlayback();
				videoView = null;
			}
			
			videoState = VIDEO_STATE_STOPPED;
		}
	}

	public static void onCreate() {
		// reset pause mechanism
		synchronized (lock) {
			paused = false;
			
			// release all defunctional resources (if any)
			releaseVideoPlayer();
		}
	}
	
	/**
	 * Called by MainActivity before the game thread is paused; setting paused makes queued
	 * createVideo work do nothing and lets waitForVideo return.
	 */
	public static void onPause() {
		synchronized (lock) {
			paused = true;
			
			// release all defunctional resources (if any)
			releaseVideoPlayer();
		}
	}
	
	/**
	 * Does not restart a video that onPause released.
	 */
	public static void onResume() {
		synchronized (lock) {
			paused = false;
		}
	}
}
