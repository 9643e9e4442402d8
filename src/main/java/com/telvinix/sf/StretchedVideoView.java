package com.telvinix.sf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Displays a video file stretched to the full screen size.
 */
public class StretchedVideoView extends SurfaceView {

	/**
	 * Static so the volume set before any view exists applies to every new player.
	 */
	private static float mSoundVolume = 1;
	private String mPath;
	private int mOffset;
	private int mSize;
	private SurfaceHolder mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;

	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private int mCurrentBufferPercentage;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private boolean mStartWhenPrepared;
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	private boolean mIsPrepared;

	public StretchedVideoView(Context context) {
		super(context);
		// -1 means the video is read from assets or files rather than from game.pack.
		mOffset = -1;
		initVideoView();
	}
	
	public StretchedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOffset = -1;
		initVideoView();
	}

	public StretchedVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mOffset = -1;
		initVideoView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always fills the whole display from the static metrics, ignoring the parent's spec; this
		// is what makes the video stretched.
		setMeasuredDimension(MainActivity.metrics.widthPixels, MainActivity.metrics.heightPixels);
	}
	
    /**
     * Resolve size for a single dimension.
     * 
     * @param desiredSize The preferred size for this dimension.
     * @param measureSpec A MeasureSpec created for a single dimension.
     * @return            A size containing the most of the desiredSize as
     *      possible while still staying in bounds.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
    	int result = desiredSize;
    	int specMode = View.MeasureSpec.getMode(measureSpec);
    	int specSize = View.MeasureSpec.getSize(measureSpec);
    	switch (specMode) {
    	case View.MeasureSpec.UNSPECIFIED:
    		// Parent says we can be as big as we want, desiredSize is a nice default.
    		result = desiredSize;
    		break;

    	case View.MeasureSpec.AT_MOST:
    		// Don't be larger than specSize.
    		result = Math.min(desiredSize, specSize);
    		break;

    	case View.MeasureSpec.EXACTLY:
    		// No choice. Do what we are told.
    		result = specSize;
    		break;
    	}

    	return result;
    }

	private void initVideoView() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		getHolder().addCallback(mSHCallback);
		// Required on older Android for MediaPlayer to draw into the surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * Sets video path.
	 * 
	 * @param path the path of the video.
	 * @param offset - if path is relative to the game pack, this is the offset relative
	 * to the beginning of the pack itself.
	 * @param size - the size of the video
	 */
	public void setVideoPath(String path, int offset, int size) {
		mPath = path;
		mOffset = offset;
		mSize = size;
		
		// Clears any start or seek left from the previous video before reopening.
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void openVideo() {
		// The surface may not exist yet; surfaceCreated calls this again once it does.
		if (mPath == null || mSurfaceHolder == null) {
			// not ready for playback just yet, will try again later
			return;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		try {
			mMediaPlayer = new MediaPlayer();

			// Applies the global volume at creation only; later setGlobalVolume calls do not
			// affect a running player.
			mMediaPlayer.setVolume(mSoundVolume, mSoundVolume);

			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mIsPrepared = false;
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mCurrentBufferPercentage = 0;
			
			// With an offset the path is ignored and the data comes from game.pack.
			if (mOffset != -1) {
				FileInputStream fis = new FileInputStream(new File(MainActivity.self().getExternalFilesDir(), "game.pack"));	
				try {
					mMediaPlayer.setDataSource(fis.getFD(), mOffset, mSize);
				} finally {
					fis.close();
				}
			}
			else {
				AssetFileDescriptor afd = null;
							
				//
				// Let's try the asset directory
				//
				try {
					afd = MainActivity.self().getAssets().openFd(mPath);
				} catch (IOException e) {}
				
				if (afd != null) {
					try {
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
				}
				else {
					//
					// Let's try the external working directory
					//
					File dir = MainActivity.self().getExternalFilesDir();
					if (dir != null) {
						File file = new File(dir, mPath);
						mMediaPlayer.setDataSource(file.getAbsolutePath());
					}
				}
			}
			
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Asynchronous; mPreparedListener finishes start or seek when ready.
			mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			Log.w("StretchedVideoView", "Unable to open content: " + mPath, ex);
		    return;
		} catch (IllegalArgumentException ex) {
			Log.w("StretchedVideoView", "Unable to open content: " + mPath, ex);
			return;
		}
	}
	
	public static void setGlobalVolume(float vol) {
		mSoundVolume = vol;
	}
	
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/* package */ SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
	{
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			// Starts only once prepared and the surface has reached the stretched video size.
			if (mIsPrepared && mVideoWidth == w && mVideoHeight == h) {
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
					mSeekWhenPrepared = 0;
				}
				mMediaPlayer.start();
			}			
		}

		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;

			openVideo();
        }

		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;

			if (mMediaPlayer != null) {
				// The player cannot outlive its surface; a new surface opens the video again.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}	
	};
	
	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		} else {
			mStartWhenPrepared = true;
		}
	}

   	public void pause() {
		if (mMediaPlayer != null && mIsPrepared) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
		mStartWhenPrepared = false;
	}

	public int getDuration() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getDuration();
		}
		
		return -1;
	}

	public int getCurrentPosition() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getCurrentPosition();
		}
		
		return 0;
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		}
		else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return(mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.isPlaying() : false;
	}

	/* package */ MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Marked prepared before notifying so the outer listener sees a usable player.
				mIsPrepared = true;
				
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mMediaPlayer);
				}

				/*
				 * Use stretched video dimensions, because they're not fixed:
				 */
				mVideoWidth = MainActivity.metrics.widthPixels;
				mVideoHeight = MainActivity.metrics.heightPixels;
				
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					getHolder().setFixedSize(mVideoWidth, mVideoHeight);
					// If the surface is already this size no surfaceChanged call follows, so start
					// here.
					if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
						// We didn't actually change the size (it was already at the size
						// we need), so we won't get a "surface changed" callback, so
						// start the video here instead of in the callback.
						
						if (mSeekWhenPrepared != 0) {
							mMediaPlayer.seekTo(mSeekWhenPrepared);
							mSeekWhenPrepared = 0;
						}			
						if (mStartWhenPrepared) {
							mMediaPlayer.start();
						}
					}
				} else {
					// We don't know the video size yet, but should start anyway.
					Log.d("StretchedVideoView", "Couldn't get video size after prepare(): " +
													mVideoWidth + "/" + mVideoHeight);
					if (mStartWhenPrepared) {
						mMediaPlayer.start();
					}
				}
			}
		};

	private MediaPlayer.OnCompletionListener mCompletionListener =
		new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mMediaPlayer);
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorListener =
		new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			Log.d("StretchedVideoView", "Error: " + framework_err + "," + impl_err); 

			/* If an error handler has been supplied, use it and finish. */
			if (mOnErrorListener != null) {
				if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
					return true;
				}
			}
			
			// Always reports the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
		new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
		}
	};
	
	/**
	 * Returns the amount of video data that is currently buffered,
	 * as a percentage of the whole movie data.
	 */
	public int getBufferPercentage() {
		if (mMediaPlayer != null) {
			return mCurrentBufferPercentage;
		}
		
		return 0;
	}
}
