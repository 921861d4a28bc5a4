/*
 * Reads the panel's isOpen flag, which must already hold the target state before the animation
 * starts. The panel is then made visible as an opening slide begins, and set to GONE only after a
 * closing slide has finished, so it stays drawn while it moves out.
 */
package com.welreren.devman.app;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows a SlidingPanel when its animation starts opening it and hides it when the animation that
 * closes it ends.
 */
class PanelAnimationListener implements Animation.AnimationListener {
	private final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (panel.isOpen) {
			panel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (!panel.isOpen) {
			panel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// A repeat changes nothing about the panel's visibility.
	}
}
