/*
 * Classifies a fling as a horizontal swipe and reports its direction and start point to the
 * listener. A fling counts only if vertical drift is at most 50 pixels, horizontal travel exceeds
 * 100 and horizontal speed exceeds 50.
 */
package com.landeto.app.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private SwipeStateListener swipeStateListener;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	public SwipeGestureDetector(SwipeStateListener swipeDetectionListener) {
		this.swipeStateListener = swipeDetectionListener;
	}
	
	@Override
	public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX,
			float velocityY) {
		// Set to true when either direction is reported, telling the gesture detector the fling
		// was consumed.
		boolean isSwipeRight = false;
		if (me1 == null || me2 == null) {
			isSwipeRight = false;
		} else {
			// Example: a fling from (300, 200) to (150, 230) has a drift of 30, which passes, and
			// a diff of 150, which is over 100. With speed above 50, onSwipeLeft(300, 200) fires
			// and true is returned.
			float pathDiff = Math.abs(me1.getY() - me2.getY());
			float diff = me1.getX() - me2.getX();
			float forwardDiff = me2.getX() - me1.getX();
			

			if (pathDiff > SWIPE_MAX_OFF_PATH) {
				isSwipeRight = false;
			}

			else if (diff > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (swipeStateListener != null)
					swipeStateListener.onSwipeLeft((int)me1.getX(), (int)me1.getY());
				isSwipeRight = true;
			} 
			
			else if (forwardDiff > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (swipeStateListener != null)
					swipeStateListener.onSwipeRight((int)me1.getX(), (int)me1.getY());
				isSwipeRight = true;
			}
		}

		return isSwipeRight;
	}

	
}
