/*
 * Wraps one MediaPlayer per source. It is built for the music stream, prepares asynchronously, and
 * is never reset, so AudioService creates a new AudioPlayer for every load. Preparation is
 * reported through this class so the prepared flag is set before the service reacts, while
 * completion and error callbacks go to the service directly.
 */
package com.welreren.devman.app;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer of an AudioService, playing one source. It keeps whether the source is prepared,
 * which MediaPlayer cannot be asked, and tells the service once it is; completion and errors go
 * to the service directly.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	/**
	 * Set in onPrepared and cleared by release; guards the position, duration and seek checks.
	 */
	private boolean prepared;
	
	AudioPlayer(AudioService service) {
		this.service = service;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}
	
	/**
	 * Starts preparing the file path or URL; the service hears of it in onPrepared or onError.
	 */
	final void prepare(String source) throws IOException {
		// setDataSource needs a MediaPlayer in its idle state, which is why each instance prepares
		// only one source.
		mediaPlayer.setDataSource(source);
		mediaPlayer.prepareAsync();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// The flag is set first, so the service's onPrepared can already seek and read the
		// duration.
		service.onPrepared(mp);
	}
	
	final boolean isPrepared() {
		return prepared;
	}
	
	final boolean supports(PlayerFeature feature) {
		// A source without a duration (a live stream) cannot seek.
		return feature == PlayerFeature.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}
	
	final void seekTo(int milliseconds) {
		mediaPlayer.seekTo(milliseconds);
	}
	
	final void start() {
		mediaPlayer.start();
	}
	
	final void pause() {
		mediaPlayer.pause();
	}
	
	/**
	 * Milliseconds, 0 until prepared.
	 */
	final int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	/**
	 * Milliseconds, 0 until prepared or when the source has none.
	 */
	final int getDuration() {
		// MediaPlayer reports -1 when no duration is known; max turns that into 0.
		return prepared ? Math.max(mediaPlayer.getDuration(), 0) : 0;
	}
	
	final void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
