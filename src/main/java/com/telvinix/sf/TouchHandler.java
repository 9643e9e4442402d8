package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Touch handling of the game view: onTouchEvent decides which events pass, handleEvent reports one
 * to the engine.
 */
public interface TouchHandler {
	/**
	 * Called on the UI thread with the system's event; returning true queues a copy for
	 * handleEvent.
	 */
	public boolean onTouchEvent(MotionEvent motionEvent);
	/**
	 * Called on the game thread with a copy that is recycled when this returns.
	 */
	public void handleEvent(MotionEvent motionEvent);
}
