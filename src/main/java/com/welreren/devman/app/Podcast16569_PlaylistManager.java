package com.welreren.devman.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Podcast16569_PlaylistManager manages different aspects of {@link Playlist}.
 * 
 */
public class Podcast16569_PlaylistManager extends IntentService
{
	/**
	 * A static private field to hold the current playlist.
	 */
	private static volatile Playlist	currentPlaylist;

	/**
	 * A PlaylistBuilder to hold the instance of PlaylistBuilder that we use
	 * when cancelling an expanding Playlist.
	 */
	private volatile PlaylistBuilder	expander;
	/**
	 * A boolean value to hold the intent to cancel the saving, loading or
	 * playlist expansion.
	 */
	private volatile boolean			cancelled;
	/**
	 * The current processing state of the saving, loading and playlist
	 * expansion processes.
	 */
	private volatile PlaylistStatus		status	= PlaylistStatus.UNKNOWN;

	/**
	 * A PlaylistCache field to hold the instance of PlaylistCache we use when
	 * cancelling the saving or loading of a Playlist.
	 */
	private volatile PlaylistCache		playlistCache;

	/**
	 * Creates an instance of Podcast16569_PlaylistManager.
	 */
	public Podcast16569_PlaylistManager()
	{
		// IntentService uses this name for its worker thread; every intent below runs on that one
		// thread, one at a time.
		super("Podcast16569_PlaylistManager");
	}

	// -------- Class-Specific Code -------- //

	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives each short-lived service instance and can be read by
		// callers that never start the service.
		return currentPlaylist;
	}

	/**
	 * Loads a serialized playlist from the application's private storage.
	 * 
	 * @param filename
	 *            The name of the playlist file.
	 * 
	 * @param maxAgeMs
	 *            The maximum age in milliseconds. If the loaded Playlist is
	 *            older than this value, the Playlist is considered stale and
	 *            not used.
	 * 
	 * @return The loaded Playlist; null if the file did not exist, if the
	 *         Playlist is stale, if loading was cancelled or if an error
	 *         occurred.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist playlist = null;

		// Kept in a field so that CANCEL in onStartCommand and onDestroy, both on the main thread,
		// can mark this load cancelled while it runs.
		this.playlistCache = new PlaylistCache();

		if (this.playlistCache != null)
		{
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			try
			{
				// Record the current time
				final long now = System.currentTimeMillis();

				// Load the playlist
				this.playlistCache.load(this, filename);

				// Cancellation and errors are checked first, so a partly read cache is never aged
				// or wrapped in a Playlist. A maxAgeMs of 0 or less turns the age check off.
				// Otherwise, with maxAgeMs 86400000 and a cache written 90000000 ms ago, the diff
				// is over the limit and the result is STALE. A negative diff, meaning a timestamp
				// in the future, is also STALE.
				if (this.playlistCache.isCancelled()
						|| this.playlistCache.state == TaskState.ERROR)
				{
					// Playlist is cancelled or error
					if (this.playlistCache.state == TaskState.ERROR)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					playlist = null;
				}
				else
				{
					// Age of the loaded playlist
					final long diff = now - this.playlistCache.timestamp;

					// Check the maxAge value
					if (maxAgeMs > 0
							&& (diff < 0 || diff > maxAgeMs))
					{
						// STALE
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Create the Playlist
						playlist = new Playlist(this.playlistCache, this);

						// FRESH
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException ce)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only on the FRESH path.
		return playlist;
	}

	/**
	 * Reads the current Playlist processing state, such as EXPANDING or
	 * SAVING, from the PlaylistManager preferences.
	 * 
	 * @param context
	 *            The current context from which the preferences can be read.
	 * 
	 * @return The current Playlist processing state, such as EXPANDING or
	 *         SAVING.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one in setStatus, or the state written there is
		// never seen here.
		final SharedPreferences playlistMgrPrefs = context
				.getSharedPreferences("com.example.devman.app.Podcast16569.PlaylistManager",
						Context.MODE_PRIVATE);

		if (playlistMgrPrefs != null
				&& playlistMgrPrefs.contains("STATUS"))
		{
			// The stored string must be an exact PlaylistStatus constant name, as setStatus writes
			// it with name(); any other value makes valueOf throw.
			status = PlaylistStatus.valueOf(playlistMgrPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the value of the current playlist field.
	 * 
	 * @param playlist
	 *            The Playlist object to set as the current Playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Podcast16569_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Serializes a playlist to the application's private storage.
	 * 
	 * @param playlist
	 *            The Playlist object to save
	 * 
	 * @param filename
	 *            The name to use for the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING broadcast at the
		// end.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy can see it; onDestroy leaves the cache alone while
			// the status is SAVING.
			this.playlistCache = new PlaylistCache(playlist);

			try
			{
				if (this.playlistCache != null)
				{
					DataOutputStream out = null;

					try
					{
						this.playlistCache.state = TaskState.RUNNING;

						// Open the output stream
						out = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));

						// Save the playlist to the output stream
						this.playlistCache.write(out);

						this.playlistCache.state = TaskState.DONE;
					}
					catch (final IOException e)
					{
						// Flag the playlistCache processing state as failed
						this.playlistCache.state = TaskState.ERROR;

						throw e;
					}
					finally
					{
						// Close the output stream
						if (out != null)
						{
							try
							{
								// Runs on both success and failure. An IOException thrown here
								// reaches the outer catch, so the status ends as ERROR_SAVING even
								// when the cache was marked DONE.
								try
								{
									out.flush();
								}
								finally
								{
									out.close();
								}
							}
							catch (final IOException _e)
							{
								throw _e;
							}
						}
					}

					// Reached only when both the write and the close succeeded.
					setStatus(PlaylistStatus.SAVED);

					final Intent saveIntent = new Intent();
					saveIntent.setAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(saveIntent);
				}
				// Returning here skips the ERROR_SAVING fallback below.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for invalid arguments and for any IOException from writing or closing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current processing state of the PlaylistManager to the passed
	 * value. Also stores the current processing state in the PlaylistManager
	 * preferences.
	 * 
	 * @param status
	 *            The processing state of the PlaylistManager to store.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// Set before persisting because broadcastError reads this field for its STATUS extra.
		this.status = status;

		/** Save the PlaylistManager processing state in the preferences */
		final SharedPreferences playlistMgrPrefs = this
				.getSharedPreferences("com.example.devman.app.Podcast16569.PlaylistManager",
						Context.MODE_PRIVATE);

		if (playlistMgrPrefs != null)
		{
			final SharedPreferences.Editor playlistMgrPrefsEditor = playlistMgrPrefs.edit();

			if (playlistMgrPrefsEditor != null)
			{
				playlistMgrPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so once this returns, readStatus sees the new
				// state.
				playlistMgrPrefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current processing state of the
	 * PlaylistManager.
	 * 
	 * @param filename
	 *            The name of the Playlist file.
	 * @param playlistId
	 *            The id of the Playlist.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last state passed to setStatus, so callers must set the status before
		// broadcasting.
		errorIntent.putExtra("com.example.devman.app.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra("com.example.devman.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(errorIntent);
	}

	/**
	 * Reads the current Playlist processing state from the PlaylistManager
	 * preferences and returns whether the state is EXPANDING.
	 * 
	 * @param context
	 *            The context from which the preferences can be read.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current Playlist processing state from the PlaylistManager
	 * preferences and returns whether the state is LOADING or EXPANDING.
	 * 
	 * @param context
	 *            The context from which the preferences can be read.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current Playlist processing state from the PlaylistManager
	 * preferences and returns whether the state is SAVING or EXPANDING.
	 * 
	 * @param context
	 *            The context from which the preferences can be read.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// -------- Defaults -------- //

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Only PENDING or RUNNING caches are marked CANCELLED, so a finished DONE or ERROR result
		// is never overwritten.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistCache != null)
			{
				if (this.playlistCache.state == TaskState.PENDING
						|| this.playlistCache.state == TaskState.RUNNING)
				{
					/** This can only cancel a non-SAVING playlistCache */
					this.playlistCache.state = TaskState.CANCELLED;
				}
			}
		}

		if (this.expander != null)
		{
			if (this.expander.isPending()
					|| this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handle intents.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.example.devman.app.Podcast16569.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.devman.app.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long maxAgeMs = intent.getLongExtra(
						"com.example.devman.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null
						&& !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// CANCEL arrives on the main thread through onStartCommand while this runs on
					// the worker thread, so any of these three flags may have been set during the
					// load.
					if (!this.cancelled
							&& (this.playlistCache == null || !this.playlistCache.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist != null)
						{
							final Intent loadingIntent = new Intent();
							loadingIntent.setAction(
									"com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadingIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so
							// receivers calling getCurrentPlaylist see the new one.
							Podcast16569_PlaylistManager.currentPlaylist = playlist;
							loadingIntent
									.putExtra(
											"com.example.devman.app.PlaylistManager.extra.FILENAME",
											filename);
							this.sendBroadcast(loadingIntent);
						}
						else
						{
							final Intent loadingIntent = new Intent();
							loadingIntent
									.setAction(
											"com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra lets receivers tell a missing, stale or failed file
							// apart.
							loadingIntent.putExtra(
									"com.example.devman.app.PlaylistManager.extra.STATUS",
									status.name());
							loadingIntent.putExtra(
									"com.example.devman.app.PlaylistManager.extra.FILENAME",
									filename);
							
							this.sendBroadcast(loadingIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.example.devman.app.Podcast16569.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist already set by an earlier LOAD or by
				// setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					final String id = playlist.getId();
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must send all four.
					final int filesResId = intent.getIntExtra(
							"com.example.devman.app.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra("com.example.devman.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.example.devman.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.example.devman.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.example.devman.app.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.example.devman.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					Playlist expanded;

					// A CANCEL handled before this point skips the expansion entirely.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());

						expanded = null;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new PlaylistBuilder(
									playlist.getId(),
									playlist.getName());

							if (null != this.expander)
							{
								final String[] fileArray = resources
										.getStringArray(filesResId);
								final String[] titleArray = resources
										.getStringArray(titlesResId);
								final String[] summaryArray = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypeArray = resources
										.getStringArray(trackTypesResId);

								expanded = this.expander
										.setDescription(playlist.getDescription())
										.setLink(playlist.getLink())
										.setImageUrl(playlist.getImageUrl())
										.setLastUpdated(playlist.getLastUpdated())
										.addTracks(fileArray, titleArray, summaryArray,
												trackTypeArray).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}

					// Checked before the result, so a cancelled build is reported as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null)
					{
						/**
						 * Set the primary playlist's processing state
						 * to EXPANDED
						 */
						setStatus(PlaylistStatus.EXPANDED);

						final Intent expandingIntent = new Intent();
						expandingIntent
								.setAction(
										"com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandingIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast
						// goes out.
						Podcast16569_PlaylistManager.currentPlaylist = expanded;
						expandingIntent
								.putExtra(
										"com.example.devman.app.PlaylistManager.extra.PLAYLIST_ID",
										expanded.getId());
						this.sendBroadcast(expandingIntent);

						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.devman.app.Podcast16569.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.example.devman.app.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.example.devman.app.Podcast16569.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called when we receive an Intent. When we receive an intent sent to us
	 * via Context.startService(Intent), this is called with the Intent
	 * parameter.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is acted on here because onHandleIntent would only reach it after the queued
			// work had finished.
			if ("com.example.devman.app.Podcast16569.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				if (this.playlistCache != null)
				{
					this.playlistCache.state = TaskState.CANCELLED;
				}

				if (this.expander != null)
				{
					this.expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels a pending or running expander.
				stopSelf();
			}
		}

		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
