package com.welreren.devman.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {

	/**
	 * Returns whether the display height is above 500 pixels; true when no
	 * context or metrics are available.
	 */
	public static boolean isLargeScreen(Context c) {
		DisplayMetrics metrics = new DisplayMetrics();
		if (c != null) {
			// Activities measure their window's display; other contexts use their resource
			// metrics.
			if (c instanceof Activity) {
				((Activity) c).getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
			} else {
				Resources res = c.getResources();
				metrics = new DisplayMetrics();
				if (res != null) {
					metrics = res.getDisplayMetrics();
				}
			}
		}
		if (c != null && metrics != null) {
			// Compares raw pixels, not dp, so small screens with dense displays also count as
			// large.
			return metrics.heightPixels > 500;
		} else {
			return true;
		}
	}

}
