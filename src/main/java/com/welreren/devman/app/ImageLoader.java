/*
 * Static helper that cannot be instantiated. It sets an image view's drawable straight from the
 * given resources, on whichever thread calls it.
 */
package com.welreren.devman.app;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a drawable resource, such as a screen's background art, into an image view.
 */
final class ImageLoader {

	private ImageLoader() {
	}

	static void loadImage(ImageView imageView, Resources resources, int resId) {
		imageView.setImageDrawable(resources.getDrawable(resId));
	}
}
