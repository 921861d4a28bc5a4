/*
 * Adapts AudioService for soundboard playback by fixing its own action strings and routing each
 * start command to the matching base-class playback method. A play request while a sound is
 * already playing rewinds that sound to the start before the base class handles it. Audio focus is
 * requested only when it is not already held, and every track and playback hook is left empty.
 */
package com.welreren.devman.app;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final int getAlternateKind() {
		return 1;
	}
	
	@Override
	final int getPlaybackKind() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		return "com.example.devman.app.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.example.devman.app.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.example.devman.app.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.example.devman.app.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.example.devman.app.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onTrackSelected(final String trackId) {
	}
	
	@Override
	protected final void onTrackSelectedAt(final String trackId, final long position) {
	}
	
	@Override
	protected final void onPlaybackStarted() {
	}
	
	@Override
	protected final void onPlaybackPaused() {
	}
	
	@Override
	protected final void onPlaybackStopped() {
	}
	
	@Override
	protected final void onPlaybackReleased() {
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// The state is set to Playing before the notification is updated, so the notification is
		// built while the state already reads as playing.
		this.setPlaybackState(PlaybackState.Playing);
		// The notification text is the track title followed by the localized playing label in
		// parentheses.
		final String message = this.getTrackTitle() + " ("
						+ this.getString(R.string.audio_notification_playing) + ")";
		updateNotification(message);
		startPlayback();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an unmatched action is ignored.
		if (null != intent) {
			final String action = intent.getAction();
			if (this.getPlayAction().equals(action)) {
				this.handlePlayIntent(intent);
			} else if (this.getPauseAction().equals(action)) {
				this.pausePlayback(true);
			} else if (this.getSkipAction().equals(action)) {
				this.skipTrack();
			} else if (this.getStopAction().equals(action)) {
				this.stopPlayback();
			} else if (this.getRewindAction().equals(action)) {
				this.rewindTrack();
			} else if ("com.example.devman.app.soundboard.action.URL".equals(action)) {
				this.playUrl(intent);
			} else if ("com.example.devman.app.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.example.devman.app.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new intents are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	final void handlePlayIntent(final Intent intent) {
		// Restart the sound from the beginning if it is already playing
		if (this.playbackState == PlaybackState.Playing && this.player != null
				&& this.player.supports(PlayerFeature.SEEK_TO)) {
			this.player.seekTo(0);
		}
		super.handlePlayIntent(intent);
	}
	
	@Override
	final void requestAudioFocus() {
		// Focus is marked Focused only when the request is granted, so a refused request leaves
		// the state unchanged and the next call tries again.
		if (this.focusState != FocusState.Focused && null != this.audioFocusHelper) {
			if (this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				this.focusState = FocusState.Focused;
			}
		}
	}
}
