/*
 * Hosts the game in one activity that stores itself in the static self and builds a FrameLayout
 * holding a GameView. It hands that view and a touch handler to a GameThread kept in a static
 * field, so the thread survives when the activity is recreated. Lifecycle callbacks call
 * MediaManager and the game thread in a fixed order, and back, menu and search keys are passed
 * through gameThread.post to native callbacks. Static helpers let other classes post work to the
 * UI thread and swap the shown view, for example to a video view and back. The native library
 * "game" is loaded when the class initializes.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

public abstract class MainActivity extends Activity {
	/**
	 * Created once in Init and reused by later activity instances, since it is static and only
	 * replaced when null.
	 */
	public static GameThread gameThread;
	
	// high-res metrics
	public static DisplayMetrics metrics;
	
	// main view
	private FrameLayout frameLayout ;
	private GameView gameView = null;

	
	// multitouch/singletouch handler
	private static TouchHandler touchHandler = null;

	/**
	 * Points at the most recently created activity and is cleared in onDestroy; the static helpers
	 * do nothing while it is null.
	 */
	private static MainActivity self = null;
	
	public View getView() {
		return frameLayout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before Init so that MediaManager.onCreate and the static helpers can already reach
		// this instance.
		self = this;
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// obtain high-res metrics
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		// Static and created once, choosing the multi-touch or single-touch handler by API level.
		if (touchHandler == null)
			createTouchEventListener();

		// startup
		Init();
	}
	
	/**
	 * The view is added to the layout before the game thread is told about it, and
	 * MediaManager.onCreate then clears its paused flag and releases any video left from before.
	 */
	protected void Init() {
		// launch game thread, if necessary
		if (gameThread == null) {
			gameThread = new GameThread();
			gameThread.start();
		}
	
		frameLayout = new FrameLayout(this);
	
		// set content view & listener
		setContentView(frameLayout);
		
		// create
		gameView = new GameView(this, touchHandler);
		
		frameLayout.addView(gameView);
		
		// notify the game thread that a new view has been created
		gameThread.onViewCreated(gameView, touchHandler);

		// alert to the media manager that the gameView is about to run
		MediaManager.onCreate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gameThread != null) {
			// shutdown game thread
			gameThread.requestExitAndWait();
		}
		
		self = null;
	
		// Ends the process once the game thread has exited, so static fields such as metrics and
		// touchHandler start empty on the next launch.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		// Media is paused first, which releases any playing video, and only then is the game
		// thread paused and waited for.
		if (gameThread != null) {
			MediaManager.onPause();
			gameThread.requestPauseAndWait();
		}

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (gameThread != null) {
			MediaManager.onResume();
			gameThread.onResume();
			// Passing null puts the game view back as the shown view, replacing any video view
			// left from before the pause.
			setGameMainView(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// With no game thread every key is reported as consumed, including keys that super would
		// otherwise handle.
		if (gameThread == null)
			return true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The native callback is queued through gameThread.post rather than called directly
			// from this key handler.
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onBackButton();
				}
			});
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onMenuButton();
				}
			});
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onSearchButton();
				}
			});
		}
		else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}
	
	public void stopGame() {
		// shutdown game thread
		gameThread.requestExitAndWait();
		
		// exit the game
		finish();
	}
	
	private void createTouchEventListener() {
		// setup onTouch event handling; older SDKs don't support multitouch
		if (isMultitouchSupported())
			touchHandler = new MultiTouchEventHandler();
		else
			touchHandler = new SingleTouchEventHandler();
	}
	
	/**
	 * From API 8 this returns the app's external files directory, falling back to internal storage
	 * when that call returns null. Below API 8 it builds external storage +
	 * "/Android/data/<package>/files" by hand and creates it if missing.
	 */
	public File getExternalFilesDir() {
		if(Build.VERSION.SDK_INT >= 8) {
			File files = getExternalFilesDir(null);
			if (files == null) {
				files = getFilesDir();
			}
			return files;
		}
		else {
			// remap the method by hand for Android < 2.2
			String packageName = getPackageName();
			
			File path = Environment.getExternalStorageDirectory();
			File files = new File(path.getAbsolutePath() + "/Android/data/" + packageName + "/files");
			if (!files.exists())
				files.mkdirs();

			return files;
		}
	}

	public static boolean isMultitouchSupported() {
		boolean ret = false;
		// Multi-touch is chosen from API 5 upward, that is, when SDK_INT is greater than 4.
		if (Build.VERSION.SDK_INT > 4)
			ret = true;
		
		return ret;
	}

	/**
	 * Runs the runnable later on the UI thread through View.post; it is dropped silently when
	 * there is no activity or layout.
	 */
	public static void post(Runnable runnable) {
		if (self != null) {
			FrameLayout frameLayout = self.frameLayout;
			if (frameLayout != null) {
				synchronized (frameLayout) {
					frameLayout.post(runnable);
				}
			}
		}
	}

	public static MainActivity self() {
		return self;
	}

	public static void setGameMainView(View v) {
		if (self == null || gameThread == null)
			return;

		// Null stands for the game view.
		if (v == null)
			v = self.gameView;

		// reattach the view if it is not the current one
		if (v.getParent() != self.frameLayout) {
			self.frameLayout.removeAllViews();
			self.frameLayout.addView(v);
		}
	}
	
	static {
		// Runs once when the class is loaded, before onCreate runs on any instance.
		System.loadLibrary("game");
	}
}
