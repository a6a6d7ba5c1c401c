/*
 * Animates a bar view in and out of sight. Hiding slides the container left by its full width,
 * then shrinks the bar's layout height to zero and marks the bar GONE. Showing makes the bar
 * VISIBLE and grows its height from zero back to the stored value. setView must be called first,
 * because every method returns early while the bar is null. One shared AnimatorSet field holds the
 * running animation, and methods that go ahead cancel it first.
 */
package com.vallenor.library.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class ShowHideUtil {

	private static final String TAG = "ShowHideUtil";
	private static final boolean DEBUG = false;

	private View mediaplayerContainer;
	private View mediaplayerBar;
	private AnimatorSet mediaplayerBarAnimatorSet;

	/**
	 * Reaches the hidden state at once; cancelling first lets a running set's end listener finish
	 * its resets.
	 */
	public void hideNow() {

		if (mediaplayerBarAnimatorSet != null) {
			mediaplayerBarAnimatorSet.cancel();
			mediaplayerBarAnimatorSet = null;
		}

		if (mediaplayerBar != null && mediaplayerBar.getVisibility() == View.VISIBLE) {
			mediaplayerBar.setVisibility(View.GONE);
			mediaplayerContainer.setTranslationX(0);
		}

	}

	public void hideToLeft() {
		if (mediaplayerBar == null || mediaplayerBar.getVisibility() != View.VISIBLE)
			return;

		if (mediaplayerBarAnimatorSet != null)
			mediaplayerBarAnimatorSet.cancel();

		// Cancelling a running hide ends it at once: the bar is GONE with its height restored,
		// and nothing is left to hide.
		if (mediaplayerBar.getVisibility() != View.VISIBLE)
			return;

		// The slide runs first: with a container 400 px wide, translation goes from 0 to -400 over
		// 300 ms.
		final ObjectAnimator objectAnimator = ObjectAnimator
				.ofFloat(mediaplayerContainer,View.TRANSLATION_X, 0, -mediaplayerContainer.getWidth())
				.setDuration(300L);

		final ViewGroup.LayoutParams layoutParams = mediaplayerBar.getLayoutParams();

		// The starting height is kept so the end listener can restore it and a later show can grow
		// back to it.
		int initialHeight = layoutParams.height;
		final ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, 0)
				.setDuration(200L);
		valueAnimator.addUpdateListener(animation -> {
			Integer value = (Integer) animation.getAnimatedValue();

			// Skips setLayoutParams for frames that repeat the same value, avoiding a needless
			// layout pass.
			if (layoutParams.height != value) {
				layoutParams.height = value;
				mediaplayerBar.setLayoutParams(layoutParams);
			}
		});

		mediaplayerBarAnimatorSet = new AnimatorSet();

		// The height only starts shrinking after the slide ends, so the whole hide takes 500 ms.
		mediaplayerBarAnimatorSet.playSequentially(objectAnimator, valueAnimator);

		mediaplayerBarAnimatorSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				// Runs on normal end and on cancel, then resets translation and height so the GONE
				// bar keeps its full size for show.
				if (mediaplayerBar.getVisibility() != View.GONE) {
					mediaplayerBar.setVisibility(View.GONE);
					mediaplayerBarAnimatorSet = null;
					mediaplayerContainer.setTranslationX(0);
					layoutParams.height = initialHeight;
					mediaplayerBar.setLayoutParams(layoutParams);
				}
			}

		});

		mediaplayerBarAnimatorSet.start();
	}

	/**
	 * Call this with the views that need to be animated
	 */
	public void setView(View mediaplayerBar, View mediaplayerContainer) {

		this.mediaplayerBar = mediaplayerBar;
		this.mediaplayerContainer = mediaplayerContainer;

		// Any animation still running is cancelled and forgotten, so the next call starts fresh.
		if (mediaplayerBarAnimatorSet != null) {
			mediaplayerBarAnimatorSet.cancel();
			mediaplayerBarAnimatorSet = null;
		}
	}


	public void show() {

		// Only a GONE bar can be shown; a VISIBLE bar, even one mid-hide, is left alone.
		if (mediaplayerBar == null || mediaplayerBar.getVisibility() != View.GONE)
			return;

		if (mediaplayerBarAnimatorSet != null)
			mediaplayerBarAnimatorSet.cancel();

		final ViewGroup.LayoutParams layoutParams = mediaplayerBar.getLayoutParams();

		final int initialHeight = layoutParams.height;
		// With a height of 120, the height steps from 0 up to 120 over 200 ms.
		final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, layoutParams.height)
				.setDuration(200L);
		valueAnimator.addUpdateListener(animation -> {
			Integer value = (Integer) animation.getAnimatedValue();

			if (layoutParams.height != value) {
				layoutParams.height = value;
				mediaplayerBar.setLayoutParams(layoutParams);
			}
		});

		mediaplayerBarAnimatorSet = new AnimatorSet();

		mediaplayerBarAnimatorSet.playSequentially(valueAnimator);

		mediaplayerBarAnimatorSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);

				// Visibility flips at the start so the growth can be seen, and any translation
				// left over is cleared.
				if (mediaplayerBar.getVisibility() != View.VISIBLE) {
					mediaplayerBar.setVisibility(View.VISIBLE);
					mediaplayerContainer.setTranslationX(0);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				// Handles a cancel partway through, for example stopping at 60 of 120, by setting
				// the height back to 120.
				if (layoutParams.height != initialHeight) {
					// Make sure the layout size is back to the original
					layoutParams.height = initialHeight;
					mediaplayerBar.setLayoutParams(layoutParams);
				}
			}

		});

		mediaplayerBarAnimatorSet.start();

	}

	public void showNow() {

		if (mediaplayerBarAnimatorSet != null) {
			mediaplayerBarAnimatorSet.cancel();
			mediaplayerBarAnimatorSet = null;
		}

		if (mediaplayerBar != null && mediaplayerBar.getVisibility() == View.GONE) {
			mediaplayerBar.setVisibility(View.VISIBLE);
			mediaplayerContainer.setTranslationX(0);
		}

	}
}
