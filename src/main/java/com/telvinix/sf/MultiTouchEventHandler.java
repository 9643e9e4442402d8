/*
 * Turns MotionEvents into native touch-begin, touch-end and touch-move calls keyed by pointer id.
 * onTouchEvent reports whether an action code is one of the five handled codes, and handleEvent
 * dispatches it. The first pointer's down and up use index 0, extra pointers use the index carried
 * in the action, and a move reports every pointer.
 */
package com.telvinix.sf;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Multi-touch event handler.
 */
public class MultiTouchEventHandler implements TouchHandler {

	@Override
	public void handleEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		// The mask drops the pointer index kept in the upper bits of the action.
		int actionCode = action & MotionEvent.ACTION_MASK;

		if (actionCode == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(motionEvent.getPointerId(0), motionEvent.getX(0), motionEvent.getY(0));
		}
		else if (actionCode == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(motionEvent.getPointerId(0), motionEvent.getX(0), motionEvent.getY(0));
		}
		else if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
			int index;
			int pointerId;
			
			// Before SDK 8 there is no getActionIndex; the upper byte of the action holds the
			// pointer index, as getActionIndex reads it.
			if (Build.VERSION.SDK_INT < 8) {
				// For example, action 0x0105 shifted right by 8 gives index 1, and its low byte 5
				// is ACTION_POINTER_DOWN.
				index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				pointerId = motionEvent.getPointerId(index);
				assert(index != -1);
			}
			else {
				index = motionEvent.getActionIndex();
				pointerId = motionEvent.getPointerId(index);
			}
			
			float x = motionEvent.getX(index);
			float y = motionEvent.getY(index);
			
			if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
				CAndroidApplication.onTouchBegin(pointerId, x, y);
			else
				CAndroidApplication.onTouchEnd(pointerId, x, y);
		}
		else {
			// Any code not matched above reaches this branch; the assert only fires when
			// assertions are enabled, otherwise the event is reported as a move.
			assert(actionCode == MotionEvent.ACTION_MOVE);
			
			// One move event can carry several pointers, so each one's current position is sent;
			// historical samples are not.
			for (int i = 0; i < motionEvent.getPointerCount(); i++) {
				CAndroidApplication.onTouchMove(motionEvent.getPointerId(i), motionEvent.getX(i), motionEvent.getY(i));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		return (	(actionCode == MotionEvent.ACTION_DOWN) ||
					(actionCode == MotionEvent.ACTION_UP) ||
					(actionCode == MotionEvent.ACTION_MOVE) ||
					(actionCode == MotionEvent.ACTION_POINTER_DOWN) ||
					(actionCode == MotionEvent.ACTION_POINTER_UP) );
	}
}
