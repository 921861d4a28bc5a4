/*
 * Playback moves from Stopped to Preparing, then between Playing and Paused, and back to Stopped.
 * load always releases the previous AudioPlayer and builds a new one, onPrepared uses autoStart to
 * choose between starting and waiting paused, and halt is the one way back to Stopped. Every state
 * change goes through setPlaybackState, which copies it to the playlist and broadcasts it, while
 * positionTask reports the position only during play. Without a connected AudioCacheService, the
 * cache hooks are skipped and tracks stream from their URL at position 0.
 */
package com.welreren.devman.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import java.io.IOException;

/**
 * The player that both screens start, bind and listen to. It plays the items of the playlist
 * handed over with setPlaylist through MediaPlayer, from the downloaded file when
 * AudioCacheService has one and else streaming the URL, and broadcasts its state, position and
 * track. The protected hooks keep the statuses and positions in the cache; SoundboardService,
 * which extends this service for its own sounds, turns them off.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Prefixes for intent actions, extra keys and broadcast actions; each full name is the prefix
	 * plus a suffix such as PLAY or TRACK_INDEX.
	 */
	private static final String ACTION = "com.example.devman.app.audio.action.";
	private static final String EXTRA = "com.example.devman.app.extra.";
	private static final String BROADCAST = "com.example.devman.app.broadcast.";
	/**
	 * The notification channel that is created on Android O and later.
	 */
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * What getCurrentItem returns when no playlist item is loaded: its URL matches no file.
	 */
	private static final AudioItem NO_ITEM = new AudioItem("", "", "", "", 0, "", "", "", TrackType.AUDIO);
	
	/* Package */ PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * The loaded source; null while stopped.
	 */
	/* Package */ AudioPlayer player;
	/* Package */ FocusState focusState = FocusState.NoFocus;
	/* Package */ AudioFocusHelper audioFocusHelper;
	
	/**
	 * Set by a bound client. Methods that use it without a null check are only reached after a
	 * non-null item or index came from it.
	 */
	private Playlist playlist;
	/**
	 * Null until the connection arrives, and again after a disconnect.
	 */
	private AudioCacheService cacheService;
	/**
	 * Whether bindService succeeded, so that onDestroy only unbinds what was actually bound.
	 */
	private boolean cacheBound;
	/**
	 * The URI of the loaded source, "" before the first. It is kept after playback stops.
	 */
	private String currentUrl = "";
	/**
	 * True when the loaded source is the downloaded file rather than the streamed URL.
	 */
	private boolean cached;
	/**
	 * Milliseconds to seek to when the loaded source starts.
	 */
	private int startPosition;
	/**
	 * Whether the source being prepared starts once prepared; a pause while preparing clears it.
	 */
	private boolean autoStart = true;
	/**
	 * Whether the last pause came from the user; a pause caused by the loss of the audio focus
	 * is resumed when the focus comes back.
	 */
	private boolean userInitiated;
	
	/**
	 * Tied to the main looper, so positionTask runs on the main thread whichever thread posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Broadcasts the position once a second while playing.
	 */
	private final Runnable positionTask = new Runnable() {
		@Override
		public void run() {
			// The task stops posting itself once the state leaves Playing; load, pause and halt
			// also remove it beforehand.
			if (playbackState == PlaybackState.Playing) {
				Intent intent = newBroadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "FILE", currentUrl);
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				sendBroadcast(intent);
				// Posting itself again from run gives a one-second tick without a timer thread.
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder leaves cacheService null, so tracks keep streaming without cache
			// data.
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};
	
	public String getPlayAction() {
		return ACTION + "PLAY";
	}
	
	public String getPauseAction() {
		return ACTION + "PAUSE";
	}
	
	public String getStopAction() {
		return ACTION + "STOP";
	}
	
	public String getSkipAction() {
		return ACTION + "SKIP";
	}
	
	public String getRewindAction() {
		return ACTION + "REWIND";
	}
	
	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
	
	public String getNextAction() {
		return ACTION + "NEXT";
	}
	
	/**
	 * The PLAYER_TYPE of the broadcasts about a URL played outside the playlist.
	 */
	int getAlternateKind() {
		// Package subclasses can override both kinds; setPlaybackState chooses one by whether a
		// playlist item is loaded.
		return 1;
	}
	
	/**
	 * The PLAYER_TYPE of the broadcasts about the playlist's tracks.
	 */
	int getPlaybackKind() {
		return 2;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		// BIND_AUTO_CREATE creates the cache service when needed; the connection arrives later, so
		// cacheService can still be null when the first commands run.
		cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
		// halt runs before unbinding, so the release hook can still record the final status in the
		// cache.
		halt();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder; clients reach this service through
		// ServiceBinder.getService.
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, and START, which only binds, do nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				handlePlayIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
				skipTrack();
			} else if (getPreviousAction().equals(action)) {
				previousTrack();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service for
		// these commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Plays the playlist's TRACK_INDEX item (the current one without the extra) from SEEK_TO (the
	 * saved position without it). When that item is the one loaded, it keeps playing, or resumes
	 * when paused.
	 */
	void handlePlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		// A different URI, or no player, loads the track again. The same URI with a live player is
		// kept and only resumes from Paused, so a second PLAY of the playing track does nothing.
		if (item != null && !(player != null && item.getUri().equals(currentUrl))) {
			// SEEK_TO defaults to the cache's saved position. Example: paused at 83000 ms, a later
			// PLAY without SEEK_TO starts at 83000.
			playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", savedPosition(index)));
		} else if (playbackState == PlaybackState.Paused) {
			playLoaded();
		}
	}
	
	/**
	 * SoundboardService's URL action: plays the intent's data URI, outside the playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null && url.length() > 0) {
			// Always starts at 0. currentItem matches this URL to the playlist only if it equals
			// the current item's URI.
			load(url, 0);
		}
	}
	
	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pausePlayback(true);
		}
	}
	
	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			handlePlayIntent(intent);
		}
	}
	
	private void playTrack(int index, int position) {
		// The index is stored before the broadcast, so TRACK_CHANGED receivers that query the
		// service already see the new track.
		playlist.setCurrentIndex(index);
		Intent intent = newBroadcast("TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		sendBroadcast(intent);
		load(playlist.getItem(index).getUri(), position);
	}
	
	/**
	 * Releases the loaded source and prepares the URI, from its downloaded file when the cache
	 * has one. Playback starts in onPrepared.
	 */
	private void load(String uri, int position) {
		// The old tick and player are dropped first; releasePlayer's hook still sees the previous
		// currentUrl and cached flag, which are only overwritten after it.
		handler.removeCallbacks(positionTask);
		releasePlayer();
		currentUrl = uri;
		// Decided once per load; isCached, isStreaming and the status hooks all read this flag.
		cached = cacheService != null && cacheService.hasCachedFile(uri);
		startPosition = position;
		// A pause made during an earlier load does not carry over to this track.
		autoStart = true;
		if (position > 0) {
			onTrackSelectedAt(uri, position);
		} else {
			onTrackSelected(uri);
		}
		// A new AudioPlayer per load, because a released MediaPlayer cannot be used again.
		player = new AudioPlayer(this);
		// Preparing is broadcast before prepare starts, so a failure below shows as Preparing,
		// then Stopped, then ERROR.
		setPlaybackState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
		try {
			player.prepare(cached ? cacheService.getFilePath(uri) : uri);
		} catch (IOException | IllegalArgumentException e) {
			// A path or URL that MediaPlayer rejects at once stops playback and broadcasts ERROR
			// instead of throwing to the caller.
			fail();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// autoStart is false only when pausePlayback ran during preparation; the track then waits
		// in Paused with startPosition kept.
		if (autoStart) {
			playLoaded();
		} else {
			setPlaybackState(PlaybackState.Paused);
		}
	}
	
	/**
	 * When a track ends, the playlist's repeat mode decides what plays next; with nothing next,
	 * or for a URL played outside the playlist, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The finished track's saved position is reset before moving on, so it starts from 0 the
		// next time.
		onPlaybackStopped();
		// currentItem is null for a URL outside the playlist, so such a URL never moves the
		// playlist on.
		int next = (currentItem() != null) ? playlist.next(NextTrigger.END_OF_TRACK) : -1;
		if (next != -1) {
			playTrack(next, savedPosition(next));
		} else {
			halt();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}
	
	/**
	 * Stops and broadcasts ERROR, after the Stopped state.
	 */
	private void fail() {
		// getTrackTitle falls back to the URI, so the message names the source even outside the
		// playlist.
		String message = getString(R.string.audio_error_playing, getTrackTitle());
		halt();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
	
	private void playLoaded() {
		startPlayback();
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}
	
	/**
	 * Starts the prepared source, at the start position when there is one.
	 */
	void startPlayback() {
		if (player != null) {
			// Focus is requested on every start; a refused request does not block playback, and
			// focusState then stays as it was.
			requestAudioFocus();
			// A source with no duration ignores the start position.
			if (startPosition > 0 && player.supports(PlayerFeature.SEEK_TO)) {
				player.seekTo(startPosition);
			}
			// Cleared so that a later resume from Paused does not jump back to it.
			startPosition = 0;
			player.start();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackStarted();
			// Removing before posting keeps a single tick chain even when playback starts twice.
			handler.removeCallbacks(positionTask);
			handler.postDelayed(positionTask, 1000);
		}
	}
	
	/**
	 * Pauses while playing; while preparing, the track waits paused once prepared.
	 */
	void pausePlayback(boolean userInitiated) {
		if (playbackState == PlaybackState.Playing) {
			this.userInitiated = userInitiated;
			handler.removeCallbacks(positionTask);
			// player is never null while the state is Playing, since the only state changes that
			// follow its release are to Preparing or Stopped.
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
			// The notification only exists while playing.
			cancelNotification();
		} else if (playbackState == PlaybackState.Preparing) {
			this.userInitiated = userInitiated;
			// The pending start is cancelled, and onPrepared will leave the track in Paused
			// instead.
			autoStart = false;
		}
	}
	
	void stopPlayback() {
		if (playbackState != PlaybackState.Stopped) {
			// Resets the saved position before halt's release hook records the final status.
			onPlaybackStopped();
			halt();
		}
	}
	
	/**
	 * Ends playback: the player is released, and the focus and the notification given up.
	 */
	private void halt() {
		handler.removeCallbacks(positionTask);
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		focusState = FocusState.NoFocus;
		cancelNotification();
	}
	
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			// Runs after player is cleared but before currentUrl changes, so the hook records the
			// status of the source just released.
			onPlaybackReleased();
		}
	}
	
	/**
	 * Plays the playlist's next track.
	 */
	void skipTrack() {
		if (playlist != null) {
			// A -1 from the playlist means there is no track to move to, and changeTrack then
			// keeps the current one.
			changeTrack(playlist.next(NextTrigger.MANUAL));
		}
	}
	
	void previousTrack() {
		if (playlist != null) {
			changeTrack(playlist.previous());
		}
	}
	
	private void changeTrack(int index) {
		if (index != -1) {
			playTrack(index, savedPosition(index));
		}
	}
	
	/**
	 * Back to the start of the loaded track.
	 */
	void rewindTrack() {
		seekTo(0);
	}
	
	/**
	 * Seeks the loaded source; while it is preparing, it will start there.
	 */
	public void seekTo(int position) {
		// Only a prepared source with a duration can seek.
		if (player != null && player.supports(PlayerFeature.SEEK_TO)) {
			player.seekTo(position);
		} else if (player != null) {
			// Before preparation the position is kept for startPlayback; a prepared source without
			// a duration also lands here, and startPlayback then drops the value. With no player
			// the call is ignored.
			startPosition = position;
		}
	}
	
	void requestAudioFocus() {
		if (audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}
	
	/**
	 * Pauses when another app takes the focus, and resumes when it comes back unless the user
	 * paused meanwhile.
	 */
	void onFocusChanged(boolean gained) {
		if (gained) {
			focusState = FocusState.Focused;
			// Only an automatic pause resumes. Example: another app takes focus while playing,
			// pausePlayback(false) runs, and getting focus back plays again.
			if (playbackState == PlaybackState.Paused && !userInitiated) {
				playLoaded();
			}
		} else {
			focusState = FocusState.NoFocus;
			// Has no effect unless the state is Playing or Preparing.
			pausePlayback(false);
		}
	}
	
	/**
	 * Sets the state on the service and its playlist, and broadcasts it when it changes.
	 */
	void setPlaybackState(PlaybackState state) {
		if (playbackState != state) {
			playbackState = state;
			// The playlist receives every state change as well.
			if (playlist != null) {
				playlist.setPlaybackState(state);
			}
			Intent intent = newBroadcast("STATE_CHANGED");
			intent.putExtra(EXTRA + "STATE", state.name());
			// A URL outside the playlist has no current item and is reported with the alternate
			// kind.
			intent.putExtra(EXTRA + "PLAYER_TYPE", (currentItem() != null) ? getPlaybackKind() : getAlternateKind());
			// The cast selects the Parcelable overload of putExtra, which also takes the null of a
			// URL outside the playlist.
			intent.putExtra(EXTRA + "CURRENT_ITEM", (Parcelable)currentItem());
			sendBroadcast(intent);
		}
	}
	
	/**
	 * A plain notification saying what plays, shown while playing.
	 */
	void updateNotification(String message) {
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does nothing, so this can run on every
			// update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Ongoing, so the user cannot swipe it away while playing; no tap action is attached.
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(message).setOngoing(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
	
	private void cancelNotification() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
	
	private Intent newBroadcast(String name) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST + name);
		// The category lets receivers whose filters list Intent.CATEGORY_DEFAULT match these
		// broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	/**
	 * The playlist item that is loaded, or null (none, or a URL played outside the playlist).
	 */
	private AudioItem currentItem() {
		AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
		// Comparing URIs keeps a URL played outside the playlist from being reported as the
		// playlist's current item.
		return (item != null && currentUrl.equals(item.getUri())) ? item : null;
	}
	
	/**
	 * The position the cache keeps for the playlist's item at index, 0 when none.
	 */
	private int savedPosition(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		// The cache's -1 for an unknown URI becomes 0, the start of the track.
		return (cacheService != null && item != null) ? Math.max(cacheService.getPosition(item.getUri()), 0) : 0;
	}
	
	/**
	 * The loaded item's title, else its URI.
	 */
	String getTrackTitle() {
		AudioItem item = currentItem();
		// A null or empty title falls back to the URI.
		if (item != null && item.getTitle() != null && item.getTitle().length() > 0) {
			return item.getTitle();
		}
		return currentUrl;
	}
	
	// The hooks below keep the cache's positions and statuses for the playlist's tracks.
	
	/**
	 * A track is loaded to play from its start.
	 */
	protected void onTrackSelected(String trackId) {
		if (cacheService != null) {
			cacheService.setPosition(trackId, 0);
		}
	}
	
	/**
	 * A track is loaded to play from position (ms).
	 */
	protected void onTrackSelectedAt(String trackId, long position) {
		if (cacheService != null) {
			// The cache keeps int milliseconds, at most about 24.8 days, so episode positions fit
			// after the cast.
			cacheService.setPosition(trackId, (int)position);
		}
	}
	
	protected void onPlaybackStarted() {
		if (cacheService != null) {
			// PLAYING marks a downloaded file being played, and STREAMING a remote one.
			cacheService.setStatus(currentUrl, cached ? CacheState.PLAYING : CacheState.STREAMING);
		}
	}
	
	protected void onPlaybackPaused() {
		if (cacheService != null) {
			// Saves where playback paused, so the next PLAY resumes there through savedPosition.
			cacheService.setPositionStatus(currentUrl, getPosition(), CacheState.PAUSED);
		}
	}
	
	/**
	 * Stopped by the user or at its end: the track starts from 0 next time.
	 */
	protected void onPlaybackStopped() {
		if (cacheService != null) {
			cacheService.setPosition(currentUrl, 0);
		}
	}
	
	/**
	 * The track's player is released (stopped, or another track loaded).
	 */
	protected void onPlaybackReleased() {
		if (cacheService != null) {
			// A cached track goes back to DOWNLOADED once released, and a streamed one to STOPPED.
			cacheService.setStatus(currentUrl, cached ? CacheState.DOWNLOADED : CacheState.STOPPED);
		}
	}
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist) {
		// The reference is stored as given, so the service and the caller share the playlist and
		// its current index.
		this.playlist = playlist;
	}
	
	/**
	 * Clears what an earlier request left, so the next one starts from a clean state.
	 */
	public void resetState() {
		userInitiated = false;
		autoStart = true;
	}
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
	
	public void setUserInitiated(boolean userInitiated) {
		this.userInitiated = userInitiated;
	}
	
	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}
	
	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}
	
	public PlaybackState getPlaybackState() {
		return playbackState;
	}
	
	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}
	
	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}
	
	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}
	
	/**
	 * Playing, paused or preparing.
	 */
	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}
	
	/**
	 * True once the loaded source is prepared.
	 */
	public boolean isReady() {
		return player != null && player.isPrepared();
	}
	
	/**
	 * True while the loaded source is the downloaded file.
	 */
	public boolean isCached() {
		// cached keeps its last value after halt, so both checks also require a player.
		return player != null && cached;
	}
	
	/**
	 * True while the loaded source is streamed from its URL.
	 */
	public boolean isStreaming() {
		return player != null && !cached;
	}
	
	/**
	 * Milliseconds.
	 */
	public int getPosition() {
		return (player != null) ? player.getPosition() : 0;
	}
	
	/**
	 * Milliseconds, 0 when not known.
	 */
	public int getDuration() {
		return (player != null) ? player.getDuration() : 0;
	}
	
	/**
	 * The playlist index of the loaded item, -1 when none.
	 */
	public int getCurrentTrack() {
		// A non-null currentItem means playlist is set.
		return (currentItem() != null) ? playlist.getCurrentIndex() : -1;
	}
	
	public String getCurrentUrl() {
		return currentUrl;
	}
	
	/**
	 * The loaded playlist item; NO_ITEM when there is none, so callers can ask its URL.
	 */
	public AudioItem getCurrentItem() {
		AudioItem item = currentItem();
		return (item != null) ? item : NO_ITEM;
	}
	
	/**
	 * The title while active, else the "no track" text.
	 */
	public String getNowPlayingText() {
		// A stopped service still holds currentUrl, which is why the title is only shown while
		// active.
		return isActive() ? getTrackTitle() : getString(R.string.no_track);
	}
}
