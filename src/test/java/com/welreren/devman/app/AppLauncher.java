/*
 * Drives the launcher activity through its startup lifecycle, then prints the action bar title and
 * each list row's two text lines to standard output. Nothing is asserted, so the run fails only if
 * a step throws.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts the app under Robolectric as Android would, from
 * the manifest's MAIN/LAUNCHER entry, lets the playlist load and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws ClassNotFoundException {
		Host.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(Host.app().getPackageName());
		// Takes the first matching activity; with no launcher entry, get(0) throws and the run
		// stops here.
		ResolveInfo info = Host.app().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Loads the class by the resolved name, so the manifest decides what starts; setup() takes
		// the activity from create through resume to visible.
		Activity activity = Robolectric.buildActivity(
			Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		Host.pump();

		SherlockListActivity list = (SherlockListActivity)activity;
		System.out.println(list.getSupportActionBar().getTitle());
		ListAdapter rows = list.getListAdapter();
		// Passing a null convertView inflates a fresh row each time; the casts expect each row to
		// have text1 and text2 TextViews.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list.getListView());
			System.out.println("  " + ((TextView)row.findViewById(android.R.id.text1)).getText()
				+ "  " + ((TextView)row.findViewById(android.R.id.text2)).getText());
		}
	}
}
