package com.welreren.devman.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
	int savedValue;
	
	SlidingPanel$SavedState(Parcel in) {
		super(in);
		// The read order must match writeToParcel: the superclass state first, then savedValue.
		savedValue = in.readInt();
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(savedValue);
	}

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
