/*
 * Returns the activity's own theme id from ActionBarHelper, whatever name is asked for.
 */
package com.welreren.devman.app;

import android.app.Activity;

/**
 * Finds the theme style a screen uses. The app has one theme, the activity's own.
 */
class ThemeHelper {

	/**
	 * The resource id of the activity's theme; the name is not looked up, as there is one theme.
	 */
	int findTheme(Activity activity, String name) {
		return ActionBarHelper.getThemeId(activity);
	}
}
