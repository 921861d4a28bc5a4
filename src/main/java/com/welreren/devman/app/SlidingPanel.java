package com.welreren.devman.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout panel with an open/closed state, an animation duration read
 * from its XML attributes and a fade animation.
 * 
 */
public class SlidingPanel extends LinearLayout
{
	/**
	 * The duration of the show, hide or layout animations.
	 */
	private int							animationDuration		= 300;
	/**
	 * Store the visibility state of the SlidingPanel.
	 */
	boolean						isOpen					= false;
	/**
	 * The Fade In and Out animation for this SlidingPanel.
	 */
	private Animation					animation				= null;

	/**
	 * AnimationListener class that listens for animation events.
	 */
	Animation.AnimationListener	animationListener		= new PanelAnimationListener(
																						this);

	/**
	 * Create a new SlidingPanel.
	 * 
	 * @param context
	 *            The context to run in - specified at construct-time.
	 * @param attrs
	 *            The attributes from XML.
	 */
	public SlidingPanel(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// Get attributes from XML
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// The duration falls back to 300 ms when it is not set in XML.
		this.animationDuration = attributes.getInt(R.styleable.SlidingPanel_speed, 300);
		// The TypedArray must not be used after recycle, so every value is read before this call.
		attributes.recycle();

		/**
		 * Load the fade animation.
		 */
		this.animation = AnimationUtils.loadAnimation(context,
				R.anim.fade);
		this.animation.setAnimationListener(this.animationListener);
	}

	static class SavedState extends View.BaseSavedState {
		int savedValue;

		SavedState(Parcel in) {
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
}
