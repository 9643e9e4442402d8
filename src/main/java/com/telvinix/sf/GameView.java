package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The view that the game shows; the touches that its handler accepts are handled on the game
 * thread.
 */
public class GameView extends SurfaceView {
	private final TouchHandler touchHandler;

	public GameView(Context context, TouchHandler touchHandler) {
		super(context);
		this.touchHandler = touchHandler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A refused event returns false, and the view then stops receiving the rest of that
		// gesture.
		if (!touchHandler.onTouchEvent(motionEvent))
			return false;

		// The event is recycled by the system once this returns, so the game thread gets a copy.
		final MotionEvent event = MotionEvent.obtain(motionEvent);
		// MainActivity.gameThread must exist before touches arrive. Events reach the engine in
		// posting order, and the copy is recycled right after handleEvent, so a handler must not
		// keep it.
		MainActivity.gameThread.post(new Runnable() {
			public void run() {
				touchHandler.handleEvent(event);
				event.recycle();
			}
		});
		return true;
	}
}
