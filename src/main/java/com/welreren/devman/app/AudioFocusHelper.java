/*
 * Bridges AudioManager's focus calls and AudioService; the helper itself is the registered
 * listener, so a request and the later abandon refer to the same registration.
 */
package com.welreren.devman.app;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for an AudioService, and tells it when another app takes
 * the focus or gives it back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;
	
	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * True when the focus for the stream is granted.
	 */
	final boolean requestFocus(int stream) {
		// AUDIOFOCUS_GAIN asks for focus with no end time; a refused request returns false.
		return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	final void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every change other than AUDIOFOCUS_GAIN, transient and ducking losses included, reaches
		// the service as a loss.
		service.onFocusChanged(focusChange == AudioManager.AUDIOFOCUS_GAIN);
	}
}
