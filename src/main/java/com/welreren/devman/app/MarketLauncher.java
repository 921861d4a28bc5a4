/*
 * Static helpers that build store links from a "details?id=package" sublink and open them.
 * openLink tries its two URIs in order and checks each with the package manager before starting
 * anything. It falls back to a toast when neither can be viewed, so a missing store never throws.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens this app's page in an app store: the store app's link when something on the device views
 * it, else the web page.
 */
final class MarketLauncher {

	private MarketLauncher() {
	}

	/**
	 * Whether this is a build for the Amazon store; it is not.
	 */
	static boolean isAmazonStore() {
		return false;
	}

	/**
	 * The Amazon id for the package in a "details?id=package" sublink: "android?p=package", or ""
	 * when the sublink names no package.
	 */
	static String getAmazonAppId(String sublink) {
		// For "details?id=com.x.y", "id=" is found at 8 and everything from 11 on is kept, giving
		// "android?p=com.x.y". Any text after the id is kept as well.
		int start = sublink.indexOf("id=");
		if (start == -1) {
			return "";
		}
		return "android?p=" + sublink.substring(start + 3);
	}

	/**
	 * Whether a store app is known to be installed. Nothing is asked here, so the answer is no and
	 * openLink finds out whether something on the device views the store link.
	 */
	static boolean isMarketInstalled() {
		return false;
	}

	/**
	 * The store app's link for the sublink.
	 */
	static String getMarketId(Context context, String sublink) {
		return "market://" + sublink;
	}

	/**
	 * Views the first URI when an activity on the device handles it, else the second, else tells
	 * the user that the link could not be opened.
	 */
	static void openLink(Context context, String firstUri, String secondUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(firstUri));
		// resolveActivity with no flags returns null when no installed activity takes the intent.
		// Starting that intent would throw ActivityNotFoundException, which is why each URI is
		// checked first.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(secondUri));
			if (context.getPackageManager().resolveActivity(intent, 0) == null) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// A context that is not an activity can start one only in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
