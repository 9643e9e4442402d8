/*
 * Reports touches from the first pointer only, always as pointer id 0, and accepts only down, up
 * and move.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Single-touch event handler.
 */
public class SingleTouchEventHandler implements TouchHandler {

	@Override
	public void handleEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		if (actionCode == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(0, motionEvent.getX(), motionEvent.getY());
		}
		else if (actionCode == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(0, motionEvent.getX(), motionEvent.getY());
		}
		else {
			// Any code other than down or up lands here and is reported as a move when assertions
			// are off.
			assert(actionCode == MotionEvent.ACTION_MOVE);
			CAndroidApplication.onTouchMove(0, motionEvent.getX(), motionEvent.getY());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		return (	(actionCode == MotionEvent.ACTION_DOWN) || 
					(actionCode == MotionEvent.ACTION_UP) || 
					(actionCode == MotionEvent.ACTION_MOVE) );
	}

}
