/*
 * Loads an animation resource with a fixed duration. When given a listener, it relays the
 * animation's start and end to it, tagging the end with the resource id.
 */
package com.landeto.app.swipe;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SwipeAnimation {

	private Animation animation;
	private AnimationStateListener animationStateListener;
	private int animId;
	class AnimationStates implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animationStateListener != null)
				animationStateListener.onAnimationEnd(animId);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (animationStateListener != null)
				animationStateListener.onAnimationStart();
		}

	}

	public SwipeAnimation(Context context, int animId, int duration) {
		animation = AnimationUtils.loadAnimation(context, animId);
		animation.setDuration(duration);
		// The resource id doubles as the id passed to onAnimationEnd, so one listener can tell its
		// animations apart.
		this.animId = animId;
	}

	public SwipeAnimation(Context context,
			AnimationStateListener animationStatusListener, int animId,
			int duration) {
		this(context, animId, duration);
		this.animationStateListener = animationStatusListener;
		// The listener is attached only here; instances made by the three-argument constructor
		// fire no callbacks.
		animation.setAnimationListener(new AnimationStates());
	}

	public Animation getAnimation() {
		return animation;
	}
}
