/*
 * Static helpers the screens call to set up their action bar and to handle the menu items they
 * share. Every theme query answers for the single manifest theme, so the index, title and app name
 * never vary with their arguments. setupActionBar goes through setDisplayOptions, and
 * handleCommonItem is the only hook that acts on a menu item.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the screens' action bars and their menu items shared by all screens. The app has one
 * theme, the manifest's, so the theme lookups answer for that one.
 */
final class ActionBarHelper {

	/**
	 * Private, as the class has only static members.
	 */
	private ActionBarHelper() {
	}

	/**
	 * The resource id of the activity's theme, 0 when the package manager does not know it.
	 */
	static int getThemeId(Activity activity) {
		try {
			// Looks up the activity's own manifest entry by its component name with no extra
			// flags; getThemeResource gives the activity's theme, or the application's when the
			// activity sets none.
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// Callers get 0 rather than an exception, so they must treat 0 as no known theme.
			return 0;
		}
	}

	/**
	 * The index of the theme the named screen uses: always 0, the only one.
	 */
	static int getThemeIndex(Context context, String className) {
		return 0;
	}

	/**
	 * The title of the theme at the index: the app's name, as the app has one theme.
	 */
	static String getThemeTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	/**
	 * The app's name, whatever the theme.
	 */
	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Shows the title, and the home item as "up" when homeAsUp is set. The theme style needs no
	 * work here: the manifest's theme already styles the bar.
	 */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int themeStyle) {
		// The title is always shown here, and themeStyle is not read.
		setDisplayOptions(actionBar, true, homeAsUp);
	}

	/**
	 * Both flags are set on every call, so passing false clears an option that an earlier call
	 * turned on.
	 */
	static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// One theme, set in the manifest: nothing to apply.
	}

	static void updateActionBar(ActionBar actionBar, int themeId) {
		// One theme, set in the manifest: nothing to update.
	}

	static void addCommonItems(MenuInflater inflater, Menu menu, boolean showCommon) {
		// This app's screens share no menu items: nothing to add.
	}

	/**
	 * Handles the action bar's home item by closing the screen, which goes back to the one below.
	 * Returns false for any other item.
	 */
	static boolean handleCommonItem(Activity activity, MenuItem item) {
		// android.R.id.home is the id the action bar gives its home or up item; returning true
		// tells the caller the item is consumed.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
