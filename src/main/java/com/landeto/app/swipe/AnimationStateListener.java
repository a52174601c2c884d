/*
 * Callback for animation start and end; the end reports which animation id finished.
 */
package com.landeto.app.swipe;

public interface AnimationStateListener {

	void onAnimationStart();
	void onAnimationEnd(int animationId);
}
