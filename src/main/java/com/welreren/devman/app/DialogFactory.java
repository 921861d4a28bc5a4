/*
 * Static helper that builds, without showing, the alert for missing external storage; the caller
 * decides when to show it.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Creates the dialog that tells the user external storage is not available.
 */
final class DialogFactory {

	private DialogFactory() {
	}

	static Dialog createNoStorageDialog(Activity activity) {
		// The OK button has a null listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(activity)
			.setMessage(R.string.error_external_storage_not_available)
			.setPositiveButton(R.string.ok, null)
			.create();
	}
}
