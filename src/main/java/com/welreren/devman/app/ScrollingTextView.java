package com.welreren.devman.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Will always render the text as if it had focus! This way we get the marquee
 * scrolling animation without having the TextView widget actually having
 * focus.
 * 
 */
public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(final Context context) {
		super(context);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Return true so that the Marquee code will continue to render the text!
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Focus losses are not passed on, so TextView never stops the marquee; only gains reach
		// it.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	/**
	 * Only passes on gained window focus, so losing window focus does not
	 * stop the Marquee.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
