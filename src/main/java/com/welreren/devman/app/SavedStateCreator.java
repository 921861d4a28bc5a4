/*
 * Rebuilds SlidingPanel's SavedState from a Parcel through its Parcel constructor, and makes typed
 * arrays of it, as Parcelable.Creator requires when saved state is restored.
 */
package com.welreren.devman.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SlidingPanel's saved state from a Parcel.
 */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	@Override
	public SlidingPanel.SavedState createFromParcel(Parcel in) {
		return new SlidingPanel.SavedState(in);
	}

	@Override
	public SlidingPanel.SavedState[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
