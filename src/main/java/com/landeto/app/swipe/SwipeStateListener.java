/*
 * Receives left or right swipes with the gesture's starting coordinates.
 */
package com.landeto.app.swipe;

public interface SwipeStateListener {

	void onSwipeLeft(int startX, int startY);

	void onSwipeRight(int startX, int startY);

}
