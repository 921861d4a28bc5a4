package com.welreren.devman.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * User-specific settings activity.
 * 
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * A ListPreference instance for storing the play mode preference.
	 */
	private ListPreference	playModePreference;

	/**
	 * Gets the current preference value for the default Playmode.
	 */
	public static PlayMode getPlayMode(final Context context)
	{
		// STREAM is used when no play mode has been stored.
		PlayMode result = PlayMode.STREAM;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (null != prefs)
		{
			// The stored value must be an exact PlayMode constant name, or valueOf throws.
			result = PlayMode.valueOf(prefs.getString(
					"DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name()));
		}

		return result;
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.podcast_prefs);

		final ActionBar actionBar = getSupportActionBar();

		if (null != actionBar)
		{
			ActionBarHelper.setDisplayOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// The key must match the preference key declared in R.xml.podcast_prefs.
		this.playModePreference = (ListPreference) this.getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");
	}

	/**
	 * Called when the activity is resumed
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Update the playModePreference summary
		final CharSequence entryName = this.playModePreference.getEntry();
		// The summary shows the label of the chosen entry rather than its stored value.
		this.playModePreference.setSummary(entryName.toString());

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (null != prefs)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Called when a shared preference has been modified.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key)
	{
		final Preference preference = this.findPreference(key);

		// Only list preferences get their summary updated to the chosen entry's label; other kinds
		// keep their summary.
		if (preference instanceof ListPreference)
		{
			CharSequence text = ((ListPreference) preference).getEntry();

			preference.setSummary(text);
		}
	}

	/**
	 * Called when the activity is started.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Called when the activity is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Registered again in onResume.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);

		// Called after super.onStop so the helper sees the activity already stopped.
		ActivityLifecycleHelper.onStop(this);
	}
}
