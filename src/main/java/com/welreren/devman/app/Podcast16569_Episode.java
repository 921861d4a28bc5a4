/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, stream, download,
 * rewind or delete its audio. In onStart the activity takes the playlist from
 * Podcast16569_PlaylistManager, binds AudioService and AudioCacheService, and registers three
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Package-private fields hold the shared state: service references, bound flags, the
 * playlist, the shown track index and some views. Helper classes such as the connections,
 * receivers and click listeners receive this activity and can reach that state. loadTrack fills
 * the views for one playlist item, startPlayback picks among local, cached, streamed or downloaded
 * playback, and the options and context menus are rebuilt from the item's cache status.
 */
package com.welreren.devman.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Views are looked up lazily and cached in fields, so most helpers first check for null and call
 * findViewById; onStop clears statusText and seekBar so they are found again after a restart.
 */
public class Podcast16569_Episode extends SherlockActivity {
	/* Package */ AudioService audioService;
    /* Package */ AudioCacheService audioCacheService;
	
	/* Package */ boolean serviceBound;
	/* Package */ boolean cacheServiceBound;
	/* Package */ boolean connected;
    
    /**
     * Set when a bind request has been sent and cleared only in onStop, so onStart does not send a
     * second bindService call while the first connection is still pending.
     */
    private boolean serviceBinding;
    private boolean cacheServiceBinding;
    
    /**
     * The same connection objects go to bindService and to unbindService, which Android requires
     * for unbinding to match the earlier bind.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    /**
     * Holds a handler, a task, an interval and a running flag; startProgressUpdates and
     * stopProgressUpdates use the flag so the task is posted at most once at a time.
     */
    private ProgressCallbackHolder progressUpdater = new ProgressCallbackHolder(new ProgressCallback(this));
        
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /* Package */ ProgressBar downloadProgress;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageView backgroundImage;
    /* Package */ SeekBar seekBar;
    /* Package */ TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    
    /* Package */ int currentTrack = -1;
    /* Package */ Playlist playlist;
    
    /**
     * Static and not changed in this class; onCreateContextMenu and onPrepareOptionsMenu read it
     * to decide whether download entries may appear.
     */
    private static boolean showDownloadOption = true; 
    /**
     * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;
    
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    
    /* Package */ PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Static, so every instance of this activity shares one helper for theme lookup.
     */
    static private ThemeHelper themeHelper = new ThemeHelper();
    /* Package */ int themeIndex = -1;
    
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop, which keeps onStart from registering the same kind of receiver twice.
     */
    private EpisodeAudioServiceReceiver audioReceiver;
    private EpisodeFileDownloaderReceiver downloadReceiver;
    private EpisodeAudioCacheServiceReceiver cacheReceiver;
    
    /* Package */ Runnable positionUpdater = new PositionUpdater(this);
    /* Package */ final Handler handler = new Handler();
       
    /* Package */ final SeekBar getSeekBar() {
    	// Returns the cached seek bar or looks it up; callers then use the seekBar field directly
    	// once this returned non-null.
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /* Package */ final CacheState resolveState(String file, CacheState notFound) {
    	// Falls back to the caller's default when the cache service is not bound or reports NONE.
    	// For example, with the service unbound and notFound PLAYING, PLAYING is returned; a bound
    	// service reporting DOWNLOADED returns DOWNLOADED.
    	CacheState status = CacheState.NONE;
    	if (audioCacheService != null) {
    		status = audioCacheService.getStatus(file);
    	}
    	
    	if (status == CacheState.NONE) {
    		return notFound;
    	}
    	return status;
    }

    /**
     * Does nothing when there is no playlist or the index has no item, so currentTrack keeps its
     * old value in that case.
     */
    void loadTrack(int index) {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			currentTrack = index;
    		
    			String title = item.getTitle();
    			String description = item.getDescription();
    			String date = "";
    			// A parsed date becomes a relative string at minute resolution with abbreviated
    			// units and month; if DateParser returns null, the raw date text is shown
    			// unchanged.
    			if (item.getDate() != null && item.getDate().length() > 0) {
	    			Date d = DateParser.parse(item.getDate());
	    			Date now = new Date();
	    			if (d != null) {
	    				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    			} else {
	    				date = item.getDate();
	    			}
	    		}
    			
    			// Each view is checked for null, so a layout lacking any of these ids still loads
    			// the track.
    			TextView tv = (TextView)findViewById(R.id.title_text);
    			if (tv != null) {
    				tv.setText(title);
    			}
    			
    			tv = (TextView)findViewById(R.id.track_text);
    			if (currentTrack != -1 && playlist != null) {
   					// The shown number is one-based: index 2 in a 10-item playlist gives x_of_y
   					// with 3 and 10.
   					String trackText = getString(R.string.x_of_y, Integer.valueOf(currentTrack + 1), Integer.valueOf(playlist.size()));
	    			if (tv != null) {
	    				tv.setText(trackText);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
    			}
    			
    			tv = (TextView)findViewById(R.id.date_text);
    			// An empty date hides the date view rather than showing a blank line.
    			if (date != null && date.length() > 0) {
	    			if (tv != null) {
	    				tv.setText(date);
	    				tv.setVisibility(View.VISIBLE);
	    			}
    			} else {
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			tv = (TextView)findViewById(R.id.description_text);
    			if (tv != null) {
    				if (description != null) {
    					tv.setText(description);
    				} else {
    					tv.setText(getString(R.string.no_description));
    				}
    			
    			}
    			
    			TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
    			tv = (TextView)findViewById(R.id.artist_text);
    			if ("".length() > 0) {
    				if (artistTitle != null) {
    					artistTitle.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
	    			if (tv != null) {
	    				tv.setText("");
	    				tv.setVisibility(View.VISIBLE);
	    			}
    			} else {
    				if (artistTitle != null) {
    					artistTitle.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    		
	    		// Cache status and saved position are applied before the duration, so the seek bar
	    		// maximum below can replace the one updateProgressFor may have raised.
	    		updateStatusFor(item.getUri());
    			updateProgressFor(item.getUri());
    			
	    		// With zero or a negative duration the total time text and seek bar maximum keep
	    		// whatever values they had before.
	    		if (item.getDuration() > 0) {
	    			setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
	    			if (getSeekBar() != null) {
	    				// duration is in seconds, the seek bar works in milliseconds
	    				seekBar.setMax(item.getDuration() * 1000);
	    			}
	    		}
	    		
	    		// Both menu helpers invalidate the options menu only if a visibility actually
	    		// changed.
	    		updateGotoMenuItem();
	    		updateDownloadMenuItems();
	    		
	    		// When the audio service is bound, the play/pause buttons and status line follow
	    		// its current playback state.
	    		if (audioService != null) {
	    			updatePlayPauseButtons(audioService.isPlaying());
	    		
	    			PlaybackState state = audioService.getPlaybackState();
	    			// This mirrors the STATE_CHANGED handling in
	    			// EpisodeAudioServiceReceiver; keep the two in step.
	    			if (state == PlaybackState.Playing) {
	    				updatePlaybackUi();
	    				stopProgressUpdates();
	    				showPlaybackStatus(resolveState(getCurrentFile(), CacheState.PLAYING));
	    			} else if (state == PlaybackState.Paused) {
	    				startProgressUpdates();
	    				showPlaybackStatus(CacheState.PAUSED);
	    			} else if (state == PlaybackState.Stopped) {
	    				resetSeekBar();
	    				stopProgressUpdates();
	    				showPlaybackStatus(resolveState(getCurrentFile(), CacheState.STOPPED));
	    			} else if (state == PlaybackState.Preparing) {
	    				stopProgressUpdates();
	    				
	    				if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentTrack);
							if (audioItem != null) {
								if (audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
	    					}
	    				}
	    			}
	    		}
    		}
    	}
    }
    
    /* Package */ void startAudioService(Intent intent) {
		// startService runs first so the service keeps running on its own after the activity
		// unbinds in onStop; bindService is only sent when no binding exists yet.
		startService(intent);
        if (!serviceBound) {
        	serviceBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	// service still bound, so just update the state
        	updatePlaybackUi();
        }
    }
    
    /**
     * Entries whose id is already in the menu are skipped, so repeated calls never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
    	if (menu.findItem(id) == null) {
    		menu.add(0, id, 0, stringId);
    	}
    }
    
    /* Package */ void showPlaybackStatus(CacheState status) {
    	// STOPPED and READY clear the status line; every other state shows its label from
    	// getLabel.
    	if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
    	
		if (this.statusText != null) {
			// The text is emptied rather than the view hidden, so the layout keeps its space for
			// the status line.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this)); 
			}
		}
    }
    
    /**
     * Needs a playlist and a valid currentTrack; otherwise nothing happens. The bound service gets
     * the playlist, is reset and set to autostart before any PLAY intent is sent, so the intent
     * starts the chosen track from a clean state.
     */
    void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
    		if (audioService != null) {
    			// make sure playlist is set on the audio service
    			audioService.setPlaylist(playlist);
    			// reset the track
    			audioService.resetState();
    			audioService.setAutoStart(true);
    		}
    		
    		AudioItem item = playlist.getItem(currentTrack);
    		if (item != null) {
	    		// Local or private items play at once without consulting the cache state.
	    		if (item.isLocal() || item.isPrivate()) {
	    			Intent intent = new Intent("com.example.devman.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.example.devman.app.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
					// The seek position comes from the seek bar progress and is also stored in the
					// cache service, so the same point is restored when the track is shown again.
					int seekTo = getSeekPosition();
					
					intent.putExtra("com.example.devman.app.extra.SEEK_TO", seekTo);

					if (audioCacheService != null) {
						audioCacheService.setPosition(item.getUri(), seekTo);
					}
	    			
	    			showPlaybackStatus(CacheState.PLAYING);
	    			
					startAudioService(intent);
	    		} else if (!item.isRestricted() && item.isDownloadable()) {
	    			if (audioCacheService != null) {	    			
		    			if (audioCacheService.hasCachedFile(item.getUri())) {
		    				
		    				Intent intent = new Intent("com.example.devman.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.example.devman.app.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
	    					
							int seekTo = getSeekPosition();

							intent.putExtra("com.example.devman.app.extra.SEEK_TO", seekTo);
	    	    			
							audioCacheService.setPosition(item.getUri(), seekTo);
							
	    					// If the service already holds this file, its streaming flag picks the
	    					// label; any other case shows PLAYING because a cached copy exists.
	    					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
	    						if (audioService.isStreaming()) {
	    							showPlaybackStatus(CacheState.STREAMING);
	    						} else {
	    							showPlaybackStatus(CacheState.PLAYING);
	    						}
	    					} else {
	    						showPlaybackStatus(CacheState.PLAYING);
	    					}
	    					
	    					startAudioService(intent);
		    			} else if (mode == PlayMode.STREAM) {
		    				Intent intent = new Intent("com.example.devman.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.example.devman.app.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
	    					
							int seekTo = getSeekPosition();
							intent.putExtra("com.example.devman.app.extra.SEEK_TO", seekTo);
	    	    			
							audioCacheService.setPosition(item.getUri(), seekTo);
							
	    					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
	    						if (audioService.isCached()) {
	    							showPlaybackStatus(CacheState.PLAYING);
	    						} else {
	    							showPlaybackStatus(CacheState.STREAMING);
	    						}
	    					} else {
	    						showPlaybackStatus(CacheState.STREAMING);
	    					}
	    					
	    					startAudioService(intent);
		    			} else {
		    				// In any other mode the file is downloaded instead, with the same
		    				// arguments as the download-and-play context entry. Nothing starts
		    				// while the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, or
		    				// the uri is empty.
		    				if (isDownloadable(item.getUri())) {
		    					String uri = item.getUri();
			    				if (uri != null && uri.length() > 0) {
			    					// A missing external storage and a refused download each show
			    					// their own long toast.
			    					if (StorageCheck.isAvailable()) {
			    						audioCacheService.setPosition(item.getUri(), getSeekPosition());
			    						if (!audioCacheService.downloadAudio(uri, false, true)) {
			    	        				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			    	        			}
			    					} else {
			    						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			    					}
			    				}
		    				}
		    			}
	    			} else {
	    				// Downloadable items need the bound cache service; without it only a toast
	    				// appears.
	    				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    			}
	    		}
    		}
    	}
    }
    
    /* Package */ void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible, and the surrounding buttons view gets the
		// listener matching the state, so tapping anywhere in it toggles playback.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
		
    /**
     * False when the cache service is unbound. Any status other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING counts as downloadable, so NONE, PAUSED and STREAMING all return true.
     */
    private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(url);
		return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}
	
	/**
	 * True when the service's current url belongs to this playlist, whichever track of it is
	 * playing.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.containsUrl(audioService.getCurrentUrl()));
	}
	
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(url);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);		
	}
	
	/**
	 * Narrower than isPlaylistActive: the service's track index must also equal the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.containsUrl(audioService.getCurrentUrl()) && audioService.getCurrentTrack() == currentTrack);
	}
	
	/* Package */ final boolean isCurrentFile(String uri) {
		// A null or empty uri never matches, even though getCurrentFile returns an empty string
		// when there is no item.
		if (uri != null && uri.length() > 0) {
			return uri.equals(getCurrentFile());
		}
		return false;
	}
    
	/* Package */ final void pausePlayback() {
		// Pausing only applies to the track the service is playing; the cache entry is marked
		// PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.example.devman.app.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/* Package */ final void setStatusText(String text) {
		if (statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/* Package */ final void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			showPlaybackStatus(audioCacheService.getStatus(uri));
		}
	}
	
	/* Package */ final String getCurrentFile() {
		// Returns an empty string instead of null when there is no playlist or no item at
		// currentTrack.
		return (playlist != null && playlist.getItem(currentTrack) != null) ? playlist.getItem(currentTrack).getUri(): "";
	}
	
	/* Package */ final void updateProgressFor(String uri) {
		// Only positive saved positions change the seek bar. For example, with a maximum of 0 and
		// a saved position of 30000, the maximum becomes 30000, progress 30000, and the current
		// time shows the formatted value.
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					// The maximum may not be known yet; a smaller one would cut the position.
					seekBar.setMax(Math.max(seekBar.getMax(), position));
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
		}
	}
    
	/* Package */ final void updateGotoMenuItem() {
		// The goto item shows when the service is playing from this playlist and the playlist's
		// current index is not the shown track.
		if (gotoTrackItem != null) {
			boolean currentValue = gotoTrackItem.isVisible();
  			boolean value = (audioService != null && currentTrack != -1 && isPlaylistActive() && playlist != null && (playlist.getCurrentIndex() != currentTrack));
			if (currentValue != value) {
				gotoTrackItem.setVisible(value);
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/* Package */ final void updateDownloadMenuItems() {
		// Download shows for a downloadable item with no cached copy whose status allows a
		// download; delete shows when a cached copy exists. Without the cache service or a
		// playlist, all three items are hidden.
		if (audioCacheService != null && playlist != null) {
			boolean changed = false;
			final String uri = getCurrentFile();
			
			AudioItem item = playlist.getItem(currentTrack);
			final boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(uri);
			 
			if (downloadItem != null) {
				boolean currentValue = downloadItem.isVisible();
				boolean value = (downloadable && isDownloadable(uri));
				if (currentValue != value) {
					downloadItem.setVisible(value);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean currentValue = cancelDownloadItem.isVisible();
				// Here cancel needs the DOWNLOADING status; onPrepareOptionsMenu also accepts
				// QUEUED.
				boolean value = (downloadable && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING));
				
				if (currentValue != value) {
					cancelDownloadItem.setVisible(value);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				boolean currentValue = deleteItem.isVisible();
				boolean value = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
				if (currentValue != value) {
					deleteItem.setVisible(value);
					changed = true;
				}
			}
			
			// Invalidating only on change avoids rebuilding the menu when nothing moved.
			if (changed) {
				this.invalidateOptionsMenu();
			}
		} else {
			boolean changed = false;
			
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			
			if (changed) {
				this.invalidateOptionsMenu();
			}
		}
	}
	
	/* Package */ final void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/* Package */ final void resetSeekBar() {
		// The time text is set to 0:00 even when the seek bar itself cannot be found.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/* Package */ final void updatePlaybackUi() {
		// Always looks the seek bar up again. Service values are used only when the service is
		// ready and playing this shown track; any other case falls back to the cached position.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isShownTrack = false;
			boolean isPlaylistActive = (playlist != null && playlist.containsUrl(audioService.getCurrentUrl()));
			if (isPlaylistActive && audioService.getCurrentTrack() == currentTrack) {
				isShownTrack = true;
			}
			if (audioService.isReady() && isShownTrack) {
				// The seek bar maximum and progress take the service's duration and position in
				// the seek bar's own units.
				seekBar.setMax(audioService.getDuration());
				
				int seekTo = audioService.getPosition();
				if (seekTo > 0) {
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.formatTime(seekTo));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// The position updater is posted one second later, and only while the service
					// is playing.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				// otherwise set progress from cache
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				// If the cache service or item is missing, progress goes to 0 but the time text is
				// left as it was.
				if (audioCacheService != null && item != null) {
		    		int seekTo = audioCacheService.getPosition(item.getUri());
					if (seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.formatTime(seekTo));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		    	} else {
					seekBar.setProgress(0);
				}
			}
			
    		// A new change listener is set on every call, and pause shows only if the service is
    		// playing this shown track.
    		seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
    		updatePlayPauseButtons(audioService.isPlaying() && isShownTrack);
		}
	}
	
	/* Package */ final void startProgressUpdates() {
    	// The first run happens after the holder's interval; the running flag keeps a second call
    	// from posting another task.
    	if (progressUpdater != null) {
    		ProgressCallbackHolder updater = progressUpdater;
    		if (!updater.running) {
    			updater.handler.postDelayed(updater.task, updater.interval);
    			updater.running = true;
    		}
    	}
    }
	
	/* Package */ final void stopProgressUpdates() {
		// Nothing happens until currentTimeText has been found, because the check covers both
		// fields.
		if (progressUpdater != null && currentTimeText != null) {
			ProgressCallbackHolder updater = progressUpdater;
			updater.handler.removeCallbacks(updater.task);
			updater.running = false;
        	currentTimeText.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void onBackPressed() {
		// The lifecycle helper is told first, then the activity finishes.
		ActivityLifecycleHelper.onBackPressed(this);
		finish();
	}
		
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids match those given to addMenuItem in onCreateContextMenu; play uses the
        // preferred play mode while stream always forces STREAM.
        boolean consumed = true;
        switch (item.getItemId()) {
        case 15: // play
			startPlayback(playMode);
            break;
		case 14: // stream
			startPlayback(PlayMode.STREAM);
			break;
		case 11: // download and play
			// When the cache service is not bound, download and delete are sent as intents to
			// AudioCacheService, so they still run.
			if (audioCacheService != null) {
				audioCacheService.downloadAudio(getCurrentFile(), false, true);
			} else {
				Intent intent = new Intent("com.example.devman.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.example.devman.app.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.example.devman.app.extra.AUTOPLAY", true);
        		startService(intent);
			}
			break;
		case 12: // download
			if (audioCacheService != null) {
				audioCacheService.downloadAudio(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.example.devman.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.example.devman.app.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.example.devman.app.extra.AUTOPLAY", false);
        		startService(intent);
			}
			break;
		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteAudio(getCurrentFile());
			} else {
				Intent intent = new Intent("com.example.devman.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.example.devman.app.extra.FROM_URI", getCurrentFile());
        		startService(intent);
			}
			break;
		case 18: // rewind
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
			// may differ from the shown track; the seek bar is reset only when the shown track is
			// the active one.
			if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (audioCacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			if (audioItem != null) {
        				audioCacheService.setPosition(audioItem.getUri(), 0);
        			}
        		}
        		if (getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
        			setCurrentTimeText("0:00");
        		}
        	}
			break;
		case 16: // pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
        case 13: // cancel download
            if (audioCacheService != null) {
            	audioCacheService.cancelDownload(getCurrentFile());
            }
            break;
		case 17: // stop
        	if (isPlaylistActive()) {
        		Intent intent = new Intent("com.example.devman.app.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
        	}
			break;
        default:
            // Ids not handled here go to the superclass, which sets the returned value.
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.podcast_episode_podcast16569);
    	
    	TextView statusView = (TextView)findViewById(R.id.status_text);
    	if (statusView != null) {
    		try {
    			// Short web colors are widened by doubling each digit: "#abc" becomes "#aabbcc"
    			// and "#fabc" becomes "#ffaabbcc"; seven- and nine-character forms pass as they
    			// are. A parse failure leaves the view's default color.
    			String statusTextColor = "#bebebe";
    			if (statusTextColor.charAt(0) == '#') {
    				if (statusTextColor.length() == 4 || statusTextColor.length() == 5) {
    					// web style color #rgb or #argb
    					String hex = "#";
    					for (int i = 1; i < statusTextColor.length(); i++) {
    						hex += statusTextColor.charAt(i);
    						hex += statusTextColor.charAt(i);
    					}
    					statusTextColor = hex;
    				}
    			}
    			statusView.setTextColor(Color.parseColor(statusTextColor));
    		} catch (IllegalArgumentException e) {
    			// ignore
    		}
    	}
    	
    	// setup play button
    	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	// Registering the play, pause and buttons views lets a long press on any of them open
        	// the context menu.
        	registerForContextMenu(playButton);
        }

        // setup pause button
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
		buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }
        
        // -1 means the theme index is still unknown; a negative result from the lookup leaves the
        // title as the app name.
        if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this, "com.sampleuser.devman.app.Podcast16569");
		}
    	
    	ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		ActionBarHelper.setupActionBar(ab, true, themeHelper.findTheme(this, "classic"));
    		if (themeIndex >= 0) {
    			ActionBarHelper.setTitle(ab, ActionBarHelper.getThemeTitle(this, themeIndex));
    		} else {
    			ActionBarHelper.setTitle(ab, getString(R.string.app_name));
    		}
    	}
    	
    	backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast16569_background_image);
        }
    	
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
        	frostingView.setBackgroundColor(0x7F333333);
        }
        
        if (savedInstanceState != null) {
        	// The restored index stays in currentTrack, and onStart loads it once the playlist is
        	// known.
        	currentTrack = savedInstanceState.getInt("Track");
        	if (playlist != null && currentTrack != -1) {
        		loadTrack(currentTrack);
        	}
        }
        if (playlist != null && currentTrack == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
        		int track = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
        		loadTrack(track);
        	}
    	}
        
    	ActivityLifecycleHelper.attach(this);

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on the shown item: a downloadable uncached item gets download, cancel,
        // stream, pause and stop entries, while any other item gets play, pause and stop; rewind
        // and delete can follow in both cases.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	
        	if (audioCacheService != null && playlist != null) {
        	    AudioItem item = playlist.getItem(currentTrack);
        	    if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {
        	    	// The download entries are shown only when showDownloadOption is set.
        	    	if (showDownloadOption) {
        				if (isDownloadable(getCurrentFile())) {
        	    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        	    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
        	    		}
        	    	}
        			if (isQueuedOrDownloading(getCurrentFile())) {
        				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        			}
        			boolean canStream = false;
        			if (audioCacheService != null) {
        				CacheState status = audioCacheService.getStatus(getCurrentFile());
        				// Streaming is offered for any status except STREAMING, DOWNLOADING,
        				// DOWNLOADED, PLAYING and PAUSED, so NONE and QUEUED both allow it.
        				if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
        					canStream = true;
        				}
        			}
        			if (canStream) {
        				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        			}
        			
        			// for streaming or download, don't display the play menu item,
        			// only show pause and stop for the active track
        			if (isCurrentTrackActive() && audioService.isPlaying()) {
        				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			}
        			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
        				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        			}
            	} else if (audioService != null) {
            		// Play is offered unless the shown track is the one currently playing.
            		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
            	} else {
            		// Here audioService is null, so isCurrentTrackActive returns false and
            		// short-circuits; play is always added and isPlaying is never called.
            		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
            	}
        	    
        	    // Rewind is offered only when the seek bar is past 0, and delete only when a
        	    // cached copy exists.
        	    if (seekBar != null && seekBar.getProgress() > 0) {
        	    	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        	    }
        	    
        	    if (audioCacheService.hasCachedFile(getCurrentFile())) {
        	    	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        	    }
        	}
        }
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    // Dialog id 0 builds the no-storage dialog; other ids go to the superclass.
	    case 0:
	    	dialog = DialogFactory.createNoStorageDialog(this);
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    return dialog;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
        // The found items are kept so later helpers can change their visibility without the menu
        // object.
        gotoTrackItem = menu.findItem(R.id.goto_current_track); 
        
		// we search cache to determine if these show
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {
        		ShareActionProvider ap = (ShareActionProvider)(share.getActionProvider());
        		if(ap != null) {
        			// The share text is the title, then a parenthesised artist, album and date
        			// where present, a space, and the item's uri. With title Ep, artist A, album B
        			// and no date, it reads "Ep (A, B) " followed by the uri.
        			ap.setShareHistoryFileName("share_history.xml");
    				String message = "";
    				
    				String title = getTitle().toString();
    				if (playlist != null) {
    					AudioItem item = playlist.getItem(currentTrack);
    					if (item != null) {
    						title = item.getTitle();
    						String artist = item.getArtist();
    						String album = item.getAlbum();
    						String date = item.getDate();
    						
    						boolean hasArtist = (artist != null && artist.length() > 0);
    						boolean hasAlbum = (album != null && album.length() > 0);
    						boolean hasDate = (date != null && date.length() > 0);
    						
    						if (hasArtist || hasAlbum || hasDate) {
    							title += " (";
    						
	    						if (hasArtist) {
	    							title += artist;
	    							if (hasAlbum) {
	    								title += ", " + album;
	    							}
	    							if (hasDate) {
	    								Date d = DateParser.parse(date);
	    								if (d != null) {
	    									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    								}
	    							}
	    						} else {
	    							if (hasAlbum) {
	    								title += album;
	    								if (hasDate) {
	    									Date d = DateParser.parse(date);
	    									if (d != null) {
	    										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    									}	
	    								}
	    							}
	    						}
	    						if (hasDate) {
	    							Date d = DateParser.parse(date);
	    							if (d != null) {
	    								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    							}
	    						}
	    						title += ")";
    						}
	    					
	    					title += " ";
							message = title;
							message += item.getUri();
    					}
    				} else {
    					// Without a playlist, only the activity title is shared.
    					message = title;
    				}

        			Intent intent = new Intent(Intent.ACTION_SEND);
        			intent.setType("text/plain");
        			// The message is wrapped in the listening_to string before being set as plain
        			// text on the send intent.
        			intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, message));
        			ap.setShareIntent(intent);
        		}
        	}
        } else {
        	// With sharing off, the share item is removed from the inflated menu.
        	menu.removeItem(R.id.share);
        }
        
    	ActionBarHelper.addCommonItems(menuInflater, menu, true);
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		// After super.onDestroy, the background image's drawables are cleared and the view
		// reference dropped.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
   			backgroundImage = null;
	    }
		
	}
	
	@Override
    protected void onNewIntent(Intent newIntent) {
    	if (newIntent != null) {
    		// setIntent makes later getIntent calls return this new intent; the playlist is
    		// replaced only if the manager has one, and -1 keeps the shown track.
    		setIntent(newIntent);
    		Playlist newPlaylist = Podcast16569_PlaylistManager.getCurrentPlaylist();
    		if (newPlaylist != null) {
    			playlist = newPlaylist;
    		}
    		int newTrack = newIntent.getIntExtra("TRACK_INDEX", -1);
    		if (newTrack != -1) {
    			loadTrack(newTrack);
    		}
    	}
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
		// Jumps to the playlist's current index; -1 shows a toast instead of changing the track.
		case R.id.goto_current_track:
			if (playlist != null) {
				int newTrack = playlist.getCurrentIndex(); 
				if (newTrack != -1) {
					loadTrack(newTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
    		Intent intent = new Intent(this, PodcastPreferences.class);
        	startActivity(intent);
        	break;
		// Same as the context download entry: bound service if present, otherwise a DOWNLOAD
		// intent without autoplay.
		case R.id.download:
    		if (audioCacheService != null) {
    			audioCacheService.downloadAudio(getCurrentFile(), false, false);
    		} else {
        		intent = new Intent("com.example.devman.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.example.devman.app.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.example.devman.app.extra.AUTOPLAY", false);
        		startService(intent);
        	}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteAudio(getCurrentFile());
			} else {
				intent = new Intent("com.example.devman.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.example.devman.app.extra.FROM_URI", getCurrentFile());
        		startService(intent);
			}
			break;
        case R.id.cancel_download:
        	if (audioCacheService != null) {
        		audioCacheService.cancelDownload(getCurrentFile());
        	}
        	break;
		case R.id.stop:
			if (isPlaylistActive()) {
        		intent = new Intent("com.example.devman.app.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
        	}
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (audioCacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			if (audioItem != null) {
        				audioCacheService.setPosition(audioItem.getUri(), 0);
        			}
        		}
        		if (getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
        			setCurrentTimeText("0:00");
        		}
        	}
        	break;
        default:
        	// Unhandled items go to ActionBarHelper first and reach the superclass only if it
        	// declines them.
        	if (!ActionBarHelper.handleCommonItem(this, item)) {
        		consumed = super.onOptionsItemSelected(item);
        	}
        }
        
        return consumed;
    }

	@Override
    protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so visibility follows the current state even
        // without an invalidation.
        if (gotoTrackItem != null) {
        	if (playlist != null && audioService != null) {
        		boolean containsCurrentUrl = playlist.containsUrl(audioService.getCurrentUrl());
    			int currentIndex = playlist.getCurrentIndex();
    			
        		gotoTrackItem.setVisible(containsCurrentUrl && currentIndex != -1 && currentIndex != currentTrack);
        	} else {
        		gotoTrackItem.setVisible(false);
        	}
        }
        
        // Download items are also hidden here when showDownloadOption is false, unlike in
        // updateDownloadMenuItems.
        if (showDownloadOption && audioCacheService != null && playlist != null) {
			final String uri = getCurrentFile();

			AudioItem item = playlist.getItem(currentTrack);
			final boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(uri);
			 
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
		super.onResume();
		ActivityLifecycleHelper.onResume(this);
		
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown index so a recreated activity can restore it in onCreate.
        savedInstanceState.putInt("Track", currentTrack);
    }

	@Override
    protected void onStart() {
        super.onStart();    		

       ActivityLifecycleHelper.onStart(this);
       
       // The playlist is fetched once; a known track is reloaded, otherwise the launching intent's
       // TRACK_INDEX is used when it is set.
       if (playlist == null) {
    		playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
    	}

       if (playlist != null) {
    	   if (currentTrack != -1) {
    		   loadTrack(currentTrack);
    	   } else {
    		   Intent intent = getIntent();
    		   if (intent != null) {
    			   int track = intent.getIntExtra("TRACK_INDEX", -1);
    			   if (track != -1) {
    				   loadTrack(track);
    			   }
    		   }
    	   }
       }
       
       // Read on every start, so a preference change made in PodcastPreferences applies on return.
       playMode = PodcastPreferences.getPlayMode(this);
       
        // Each service is bound only when it is neither bound nor already being bound.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent serviceIntent = new Intent("com.example.devman.app.audio.action.START", null, getApplicationContext(), AudioService.class);
        	serviceIntent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
        	bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
			
        if (!cacheServiceBound && !cacheServiceBinding) {
        	cacheServiceBinding = true;
        	Intent serviceIntent = new Intent("com.example.devman.app.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
			
		// Receivers are created and registered only when missing, matching the unregistration in
		// onStop.
		if (audioReceiver == null) {
			// setup audio service message filter and register the receiver
			IntentFilter propertyFilter = new IntentFilter("com.example.devman.app.broadcast.STATE_CHANGED");
			propertyFilter.addAction("com.example.devman.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			propertyFilter.addAction("com.example.devman.app.broadcast.POSITION_CHANGED");
			propertyFilter.addAction("com.example.devman.app.broadcast.TRACK_CHANGED");
			propertyFilter.addAction("com.example.devman.app.broadcast.ERROR");
			propertyFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new EpisodeAudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, propertyFilter);
			}
		}
		
		if (downloadReceiver == null) {
			// setup download service message filter and register the receiver
			IntentFilter downloadFilter = new IntentFilter("com.example.devman.app.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.example.devman.app.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.example.devman.app.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.example.devman.app.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new EpisodeFileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, downloadFilter);
			}
		}
		
		if (cacheReceiver == null) {
			// setup cache message filter and register the receiver
			IntentFilter cacheLoadFilter = new IntentFilter("com.example.devman.app.AudioCache.broadcast.DOWNLOADED");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.STATUS_CHANGE");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.LOADED");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.DOWNLOADING");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.DELETED");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.CANCELLED");
			cacheLoadFilter.addAction("com.example.devman.app.AudioCache.broadcast.ERROR");
			cacheLoadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheLoadFilter);
			}
		}
		
		// Binding completes asynchronously, so if the audio service has not connected yet, this
		// call only looks up the seek bar.
		updatePlaybackUi();
    }

	@Override
    protected void onStop() {
    	// The cache is saved through the bound service, or with a SAVE_CACHE intent when the
    	// service is unbound, before either service is released.
    	super.onStop(); 
    	// save the cache
		if (audioCacheService != null) {
			// The same file name that EpisodeAudioCacheServiceReceiver matches in
			// its LOADED broadcast.
			audioCacheService.saveCache("Podcast16569_cache.dat");
		} else {
			Intent intent = new Intent("com.example.devman.app.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.example.devman.app.extra.FILENAME", "Podcast16569_cache.dat");
			startService(intent);
		}
    	// Flags and service references are reset together, so onStart binds again and no code uses
    	// a released service.
    	if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these cached views makes the lazy lookups find them again after the next start.
		statusText = null;
        seekBar = null;
		
		ActivityLifecycleHelper.onStop(this);
    }
}
