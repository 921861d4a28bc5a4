package com.welreren.devman.app;

/**
 * The attribute ids the custom views read from their XML.
 */
final class StyleableAttrs {
	/**
	 * SlidingPanel's attributes; index 0 is the animation duration.
	 */
	static final int[] SlidingPanel = new int[] { R.attr.speed };

	private StyleableAttrs() {
	}
}
