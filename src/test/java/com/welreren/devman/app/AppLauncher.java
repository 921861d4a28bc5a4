package com.welreren.devman.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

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
		ResolveInfo info = Host.app().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
			Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		Host.pump();

		System.out.println(((SherlockListActivity)activity).getSupportActionBar().getTitle());
		ListAdapter rows = ((SherlockListActivity)activity).getListAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("  " + ((AudioItem)rows.getItem(i)).getTitle());
		}
	}
}
