/*
 * Shows a podcast playlist as a list and turns list taps, context-menu choices, buttons and
 * action-bar items into requests to a playback service, an audio cache service, a ringtone service
 * and a playlist manager service. onStart binds the playback and cache services and registers four
 * broadcast receivers, and onStop undoes all of that, so the service fields can be null whenever
 * the activity is not started, and uses here check for null first. The playlist is either built
 * directly or loaded, expanded and saved in the background by Podcast16569_PlaylistManager, which
 * reports back through broadcasts that PlaylistManagerReceiver turns into a new playlist for the
 * list adapter and the playback service. Track details pass through showDialog, onPrepareDialog, a
 * background load task and showTrackInfo. The dialog text, list position and refresh-progress
 * state survive recreation through the saved-state bundle and private preferences.
 */
package com.welreren.devman.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A class for presenting a list of audio files to the user.
 */
public class Podcast16569 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one value is shared by every instance of this activity; onCreateContextMenu
	 * offers the download entries only while it is true.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks ActionBarHelper for the real id,
	 * and onStart and the share fallback text both use it.
	 */
	int themeId = -1;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Replaced with the user's play-mode preference on every onStart.
	 */
	private PlayMode playbackType = PlayMode.STREAM;
	
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; each id must
     * stay distinct.
     */
    static private final int DIALOG_ERROR_NO_EXTERNAL_STORAGE = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Whether the playlist comes from the manager service instead of the builder; onCreate decides
     * it, it is kept in the bundle, and onRestart and onStop only touch the manager when it is
     * true.
     */
    private boolean playlistExpandable;

	CacheStore playlistListener;
	AudioCacheService audioCacheService;

	/**
	 * ListView state read in onRestoreInstanceState and applied once in onResume, which runs
	 * afterwards, then cleared so a later resume does not jump back.
	 */
	private Parcelable listState;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView; 
    /**
     * The refresh action item, or null when the menu has not been built yet or has no refresh
     * item; showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that arrived before the menu existed;
     * onCreateOptionsMenu replays it, and it is kept in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

	// The current playlist
	Playlist playlist;

    /**
     * Item whose details are being fetched for the track info dialog. It is saved under
     * "GettingTrackInfo" so a recreated activity can resume the fetch, and it is cleared when a
     * result or error arrives.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is showing; it decides whether onSaveInstanceState records
     * the scroll offset.
     */
    boolean showingTrackInfo;
    private TextView titleView;
    SeekBar seekBar;
    TextView timeCurrentView;
	private ImageView backgroundImage;

    /**
     * Text shown in the five sections of the track info dialog; an empty or null value hides that
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog shows; otherwise onCreate
     * reads the default 0.
     */
    int trackInfoScrollY;
    /**
     * Volatile, so a write from another thread is seen by the next read here. isNewBadHtml
     * compares a live-stream uri against it, and a match skips the remote metadata fetch.
     */
    volatile String lastBadHtml;
    
    /**
     * Last text given to setTrackTitle, kept so it can be restored into the title view after
     * recreation.
     */
    private String statusText;
    
    AudioService audioService;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace the text rather than queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound and serviceBinding together stop a second bindService call while a bind is in
     * progress or already done; onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * When set, updateListAdapter plays the first track once the adapter is ready and then clears
     * it; onCreate resets it to false.
     */
    boolean pendingAutoPlay;

	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Added to a list position to get the playlist index; onListItemClick, onCreateContextMenu and
	 * onContextItemSelected all apply it the same way.
	 */
	private int indexOffset;

	/**
	 * The running track-info load, kept so onDestroy can cancel it; showTrackInfo and the asset
	 * error path reset it to null.
	 */
	TrackLoadTask currentLoadTask;
    TrackInfoLoader metadataTask;
    
    /**
     * Flags that gate context-menu actions; groups 1 to 3 act only when the matching flag is true,
     * and share is both offered and handled only while shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

	boolean infoDialogEnabled = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; background
     * loads post UI work through it.
     */
    private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connections passed to bindService for the playback and cache services; onStop unbinds them
	 * by these same objects.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Receivers are created and registered in onStart only when null, and nulled in onStop after
     * unregistering, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Wraps a ProgressCallback that refers back to this activity.
     */
    private ProgressCallbackHolder callbackHolder = new ProgressCallbackHolder(new ProgressCallback(this));

	/**
	 * Runnable built around this activity, kept as a field so the same instance can be posted and
	 * removed.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * Reacts to playback service broadcasts, but only while the service is playing this activity's
     * playlist, so broadcasts about another playlist leave the list alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            // avoid doing everything you do here if we're playing a remote file
            if (isPlayingPlaylist()) {
	        	// A state change redraws every row, so the adapter can show the new play state of
	        	// each item.
	        	if ("com.example.devman.app.broadcast.STATE_CHANGED".equals(action)) {
					@SuppressWarnings("unused")
					String state = intent.getStringExtra("com.example.devman.app.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("com.example.devman.app.extra.PLAYER_TYPE", 0);
	            	
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else if ("com.example.devman.app.broadcast.POSITION_CHANGED".equals(action)) {
		            // Position updates arrive only while a seek bar exists; onStop nulls it, so
		            // broadcasts after that are ignored.
		            if (seekBar != null) {
		            	int seekPosition = intent.getIntExtra("com.example.devman.app.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(seekPosition);
		                
		                // The time view is looked up lazily because the field may be null after
		                // recreation.
		                if (timeCurrentView == null) {
		        			timeCurrentView = (TextView)findViewById(R.id.time_current);
		                }
		                
		        		if (timeCurrentView != null) {
		        			timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
		        		}
		            }
	            } else if ("com.example.devman.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) || 
        			"com.example.devman.app.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.example.devman.app.broadcast.ERROR".equals(action)) {
	            	// Error broadcasts replace the track title with the message, which is also
	            	// stored in statusText for the bundle.
	            	String message = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
	            	
	            	if (message != null) {
	            		setTrackTitle(message);
	            	}
	            }
            }
		}
	}
	
	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, finished downloads may
	 * start playback, deletions and errors show toasts, and a cache load starts a metadata task.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.devman.app.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	BaseAdapter adapter = (BaseAdapter)getListAdapter();
            	
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
	        } else if ("com.example.devman.app.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.example.devman.app.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// Both a finished download and a file that was already cached count as ready;
            	// playback starts only when the uri is in the current playlist and the broadcast
            	// carries AUTOPLAY true, as the download started by context group 11 requests.
            	String fromUri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	int trackIndex = -1;
	    			if (playlist != null) {
	    				trackIndex = playlist.indexOfUri(fromUri);
	    			}
	    			
	            	if (trackIndex != -1 && intent.getBooleanExtra("com.example.devman.app.extra.AUTOPLAY", false)) {
    		            if (audioService != null) {
    		                // The service gets this playlist before the play intent, so
    		                // TRACK_INDEX refers to an index of this playlist.
    		                audioService.setPlaylist(playlist);
    		                audioService.resetState();
    		                audioService.setUserInitiated(true);
    		            }
    					
                        Intent startIntent = new Intent("com.example.devman.app.audio.action.PLAY", null, Podcast16569.this, AudioService.class);
	                    startIntent.putExtra("com.example.devman.app.extra.TRACK_INDEX", trackIndex);
	                    startIntent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
	                    startService(startIntent);
	                    
	                    // Binds the playback service if no bind exists or is under way, so this
	                    // activity gets the service's callbacks after starting it.
	                    startAudioService();
	            	}
            	}
			} else if ("com.example.devman.app.AudioCache.broadcast.DELETED".equals(action)) {
            	// A deletion is announced only for a uri in the current playlist; other uris are
            	// ignored.
            	String fromUri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		if (playlist != null) { 
            			int trackIndex = playlist.indexOfUri(fromUri);
            			if (trackIndex != -1) {
            				Toast.makeText(Podcast16569.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            			}
            		}
            	}
            } else if ("com.example.devman.app.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
            	
            	// Only the cache file named here triggers the metadata load and a list refresh, so
            	// loads of other files do nothing.
            	if (fileName != null && fileName.equals("Podcast16569_cache.dat")) {
	            	// start new task to load info
	            	metadataTask = new TrackInfoLoader(Podcast16569.this);
	            	
	            	if (metadataTask != null) {
	            		metadataTask.execute();
	            	}
            		
	            	BaseAdapter adapter = (BaseAdapter)getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
            	}
    		} else if ("com.example.devman.app.AudioCache.broadcast.CANCELLED".equals(action)) {
    		} else if ("com.example.devman.app.AudioCache.broadcast.ERROR".equals(action)) {
            	// Null or empty error messages produce no toast.
            	String errorMessage = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast16569.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } 
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.devman.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.devman.app.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}
	
	/**
	 * Applies the results of the playlist manager service. LOADED saves the playlist and hands it
	 * to the playback service, NOT_LOADED starts an expansion, EXPANDED takes the new playlist and
	 * stops the spinner, and ERROR stops the spinner for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		// takes over the playlist from the manager; returns false if there was none
		private boolean updatePlaylist() {
			// Repeat mode is reset to OFF on every playlist taken over from the manager, whatever
			// was saved.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = getShuffleMode();
			
			Playlist newPlaylist = Podcast16569_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist == null) {
				return false;
			}
			
			playlist = newPlaylist;

			playlist.setRepeatMode(repeatMode);
        	playlist.setShuffleMode(shuffleMode);
        	
        	// The service is synced before the adapter is updated, so the current index copied
        	// from the service is already set when the rows are drawn.
        	syncServicePlaylist(playlist);
        	
			updateListAdapter(getListView());
			
			return true;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Computed before updatePlaylist replaces the playlist, so it compares against the old
			// playlist: true when the service has no playlist or plays one from the same source.
			boolean isPlayingPlaylist = audioService != null && 
				(audioService.getPlaylist() == null || 
				audioService.getPlaylist().isSameSource(playlist));
			
			if ("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (updatePlaylist()) {
		        	// A freshly loaded playlist is written back through the manager, which reads
		        	// the static current playlist set by updatePlaylist.
		        	savePlaylist();
		        	
		            if (isPlayingPlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.resetState();
		            }
	
		            // The menu is rebuilt so the share intent, refresh item and goto-current-track
		            // visibility reflect the new playlist.
		            invalidateOptionsMenu();
				}
			} else if ("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// we couldn't load the saved playlist, so go out and get a new one.
				expandPlaylist();
			} else if ("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (updatePlaylist()) {
		            if (isPlayingPlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.resetState();
		            }
	
		            invalidateOptionsMenu();
				}
	            // The spinner is hidden even when the manager had no playlist, so it cannot stay
	            // stuck after an expansion finishes.
	            hideRefreshProgress();
			} else if ("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string, and a missing extra is skipped.
				String status = intent.getStringExtra("com.example.devman.app.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: 
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when either playlist is missing. When the service's old playlist matches
		// the current one, only the playback state is copied. When the old playlist has a
		// different source, the service is left untouched.
		if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist(); 
            if (oldPlaylist != null) {
            	if (!oldPlaylist.matches(playlist)) {
	            	if (!oldPlaylist.isSameSource(newPlaylist)) {
	            		return;
	            	}
	            	
	                // See if we can find an AudioItem that matches the one we need to play 
	            	int trackIndex = oldPlaylist.getCurrentIndex();
	                // The old index is kept only when it is valid and still names the item the
	                // service is playing; otherwise the service's current item is looked up in the
	                // new playlist, first as an item and then by uri. Example: the old index is 2,
	                // the service plays the item now at position 5, so trackIndex becomes 5.
	                if (trackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
	                	AudioItem lastPlayingItem = audioService.getCurrentItem();
	    				if (lastPlayingItem != null) {
	    	                // See if we can find the item 
	        				trackIndex = newPlaylist.indexOf(lastPlayingItem);
	        				if (trackIndex == -1) {
	            				// try with the uri
	            				trackIndex = newPlaylist.indexOfUri(lastPlayingItem.getUri());
	        				}
	    				} else {
	    					trackIndex = -1;
	    				}
	                }
	                
	            	// An index the new playlist rejects, such as -1 when nothing matched, leaves
	            	// the new playlist's own current index in place.
	            	if (newPlaylist.isValidIndex(trackIndex)) {
	            		newPlaylist.setCurrentIndex(trackIndex);
            		}
            	}
            	
            	// Copies the service's play state so rows and context menus that read the
            	// playlist's state show what the service is doing.
            	newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            
            // Reached when the service has no playlist or the playlists match or share a source;
            // resetState follows each setPlaylist, as in the other places that swap playlists.
            audioService.setPlaylist(newPlaylist);
            audioService.resetState();
        }
	}
	
	// sets up the list adapter and restores the list position.
	// called from onCreate(), expandPlaylist() and when a playlist arrives.
    private void updateListAdapter(ListView listView) {
    	// Without a list view nothing is set up, including the autoplay below.
    	if (listView == null) {
			return;
		}
		
        // The adapter is created once; later calls swap in the new playlist. The cache store is
        // replaced only when a service is bound, so an unbound moment does not clear the one the
        // adapter has.
        if (getListAdapter() == null) {
    		setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    		if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    		
	    		if (audioCacheService != null) {
	    			adapter.setCacheStore(audioCacheService);
	    		}
    		}
    	}
        
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// restore the position
			int listPosition = settings.getInt("listIndex", 0);
			// Reads the position saved by saveListPosition, defaulting to the top; for example,
			// listIndex 7 and listTop -12 show row 7 first with 12 pixels scrolled above the list.
			int top = settings.getInt("listTop", 0);
			
			getListView().setSelectionFromTop(listPosition, top);
		}
		
		// Autoplay starts track 0 only if the service is stopped, or is paused on a playlist from
		// another source; a pause on this playlist is left alone. The flag is cleared either way,
		// so it fires at most once.
		if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean rightType = playlist.isSameSource(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !rightType)) {
	            playTrack(0);
            }
            
            pendingAutoPlay = false;
    	}
    }

    /**
     * Clears the loading state, then posts the display to the handler, so a callback on a
     * background thread can call this and the dialog still updates on the handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
    	currentLoadTask = null;
        pendingItem = null;
		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, item, metadata));
		}
	}
    
    // fills the track info fields from the item and the stream metadata
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
    	// The empty marker is compared by reference, so only the exact object from
    	// StreamMetadata.empty() counts as no metadata. Example: title "T" with stream title "S"
    	// gives "T", two line separators, then "S"; the stream block is five lines (online or
    	// offline by a non-zero status, listeners, peak, maximum, bitrate).
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if (metadata.getStreamTitle().length() > 0) {
    			trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getStreamTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		
    		trackInfoShoutcast = new StringBuilder()
    			.append(metadata.getStatus() != 0
    				? getString(R.string.metadata_status_online)
    				: getString(R.string.metadata_status_offline))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_current_listeners,
    				Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
    			.toString();
    	} else {
    		// Without metadata the stream section is empty, which hides it in onPrepareDialog.
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	
    	// Artist, album and year are always blanked here, so those dialog sections stay hidden for
    	// items shown through this path.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }
    
    /**
     * True only with a bound cache service, a non-empty uri and a file at the path the service
     * maps that uri to.
     */
    private boolean isCachedFileAvailable(String fromUri) {
    	return audioCacheService != null && fromUri != null && fromUri.length() > 0
    		&& new File(audioCacheService.getFilePath(fromUri)).exists();
    }
    		
	/**
	 * Builds the share text for an item. With a title, any album, artist and year are added in
	 * brackets, separated by commas, followed by a space and the uri; without a title, only the
	 * uri is used. The result is always passed through the listening_to string, even when it is
	 * empty.
	 */
	private String formatTrackTitle(AudioItem item) {
		String curTrackTitle = "";
		
        if (item != null) {
        	String title = item.getTitle();
        	if (title != null && title.length() > 0) {
	            String album = item.getAlbum();
	            String artist = item.getArtist();
	            String year = item.getYear();
	            
	            boolean hasAlbum = (album != null && album.length() > 0);
	            boolean hasArtist = (artist != null && artist.length() > 0);
	            boolean hasYear = (year != null && year.length() > 0);
	            
	            // Example: title "T", no album, artist "R", year parsed by DateParser: the text
	            // becomes "T (R, abbreviated date) " followed by the uri.
	            if (hasAlbum || hasArtist || hasYear) {
	            	StringBuilder titleBuilder = new StringBuilder(title);
	            	titleBuilder.append(" (");
	            	
	            	if (hasAlbum) {
	            		titleBuilder.append(album);
	            		
	            		if (hasArtist) {
	                    	titleBuilder.append(", " + artist);
	            		}
	            		
	            		if (hasYear) {
	                    	// The year is parsed into a date and formatted with the device locale
	                    	// as an abbreviated date, not shown as the raw text.
	                    	titleBuilder.append(", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	            		}
	            	} else if (hasArtist) {
                    	titleBuilder.append(artist);
	            		
                    	if (hasYear) {
	                    	titleBuilder.append(", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	            		}
                    } else if (hasYear) {
                    	titleBuilder.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
	            	
                    titleBuilder.append(")");
	            	
	            	title = titleBuilder.toString();
	            }
	                
	            if (title.length() > 0) {
	            	title += " ";
	            }
	            
	            title += item.getUri();
	            
	            curTrackTitle = title;
        	} else {
        		title = item.getUri();
        		if (title != null && title.length() > 0) {
        			curTrackTitle = item.getUri();
        		}
        	}
        }

		curTrackTitle = getString(R.string.listening_to, curTrackTitle);
		
		return curTrackTitle;
    }
    
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * item not a live stream, and for phone ringtones a device with a phone. Each failure shows
	 * its own toast; success hands the work to SetRingtoneService, whose results arrive as
	 * broadcasts.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		AudioItem playlistItem = null;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	        	if (playlist.isValidIndex(index)) {
	                playlistItem = playlist.getItem(index);
	        	}
	
	            if (playlistItem != null) {
	            	
	            	if (playlistItem.getTrackType().isLiveStream()) {
		                Toast.makeText(Podcast16569.this, 
		                	getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
		                    Toast.LENGTH_LONG).show();
	            	} else {
        		        boolean canSetRingtone = true;

            	        // see if we have a phone on this device
            	        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            	        // Assumes a phone exists when no TelephonyManager is returned, so only a
            	        // reported PHONE_TYPE_NONE blocks a ringtone; notification and alarm
            	        // sounds never need a phone.
            	        boolean hasPhone = true;
            	        if (tm != null) {
            	        	hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            	        }

	            		if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhone) {
            	        	canSetRingtone = false;
	            		}
	            		
	            		if (canSetRingtone) {
		                    Intent serviceIntent = new Intent(Podcast16569.this, SetRingtoneService.class);
		                    // The service receives the item, the playlist's audio folder and the
		                    // RingtoneManager type.
		                    serviceIntent.putExtra("com.example.devman.app.SetRingtoneService.AUDIO_ITEM", playlistItem);
		                    serviceIntent.putExtra("com.example.devman.app.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
		                    serviceIntent.putExtra("com.example.devman.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		                    Podcast16569.this.startService(serviceIntent);
	            		} else {
		                    Toast.makeText(Podcast16569.this, 
		                        R.string.unable_to_set_ringtone_on_wifi, 
		                        Toast.LENGTH_LONG).show();
	            		}
	            	}
	            } else {
	                Toast.makeText(Podcast16569.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(Podcast16569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so
            // ringtoneType must be one of them even on this error path.
            Toast.makeText(Podcast16569.this, 
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, persists its enum name under REPEAT_MODE
	 * in the named preference file, and shows the message only when it is non-empty; the options
	 * menu passes null to stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
        	this.audioService.setRepeatMode(mode);
        }
        
        if (this.playlist != null) {
        	this.playlist.setRepeatMode(mode);
        }
        
        SharedPreferences settings = getSharedPreferences("com.welreren.devman.app.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) { 
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		// commit writes synchronously, so the mode is stored before the toast appears.
        		editor.commit();
        	}
        }
        
        if (message != null && message.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
        }
	}
	
    /**
     * True for a non-null value that differs from lastBadHtml; a null value gives false, so
     * onPrepareDialog treats a live stream with a null uri like a known bad one and skips the
     * fetch.
     */
    private boolean isNewBadHtml(String html) {
    	return (html != null && !html.equals(lastBadHtml));
	}

    /**
     * Makes index current and plays it. The adapter position and the playlist index must refer to
     * the same item. When the cache holds a saved position of zero or more for the uri, it is sent
     * as SEEK_TO so playback resumes there. Without a bound service only the current index
     * changes.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
	        playlist.setCurrentIndex(index);
    	}
        
        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        
        if (item != null) {
        	if (audioService != null) {
	            audioService.setPlaylist(playlist);
	            audioService.resetState();
	            audioService.setUserInitiated(true);
	            
	            // The action and the target class come from the bound service itself, not from
	            // fixed strings.
	            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            startIntent.putExtra("com.example.devman.app.extra.TRACK_INDEX", index);
	            
	            if (audioCacheService != null) {	            	
	            	int seekTo = audioCacheService.getPosition(item.getUri());
	            	if (seekTo >= 0) {
		            	startIntent.putExtra("com.example.devman.app.extra.SEEK_TO", seekTo);
	            	}
	            }
	            
	            startService(startIntent);
	
	            // Cleared so the next setTrackTitle looks the view up again.
	            titleView = null;
	            
	            // Binding through the same intent keeps the service alive for this activity;
	            // serviceBinding blocks a second bind from startAudioService meanwhile.
	            if (!this.serviceBound) {
	            	this.serviceBinding = true;
	            	bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
	            }
        	}
        }
    }
    
	/**
	 * Stores the text for the bundle even when the view cannot be found, so it is still restored
	 * after recreation.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		
        if (titleView == null) {	
        	titleView = (TextView)findViewById(R.id.track_title);	
        }
		if (titleView != null) {
			titleView.setText(message);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
    }
	
    /**
     * The helper runs before the default back handling, which may finish the activity.
     */
    @Override
    public void onBackPressed() {
    	ActivityLifecycleHelper.onBackPressed(this);
    	
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current index, or 0 with no playlist; previous and next go to the
     * service while it plays this playlist and otherwise just move the playlist cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
        	int id = v.getId();
	        if (id == R.id.play) {
	            if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            audioService.resetState();
		            
		            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            int trackIndex = 0;
		            if (playlist != null) {
		            	trackIndex = playlist.getCurrentIndex();
		            }
		            startIntent.putExtra("com.example.devman.app.extra.TRACK_INDEX", trackIndex);
		            startIntent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
		            startService(startIntent);
	            }
	        } else if (id == R.id.pause) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
	        } else if (id == R.id.stop) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	        } else if (id == R.id.prev) {
	            if (isPlayingPlaylist()) {
	                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            } else if (playlist != null) {
        			playlist.previous();
        			
        			BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
	            } else {
	                Toast.makeText(Podcast16569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.next) {
	            if (isPlayingPlaylist()) {
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            } else if (playlist != null) {
        			playlist.next(NextTrigger.MANUAL);
        			
        			BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
	            } else {
	                Toast.makeText(Podcast16569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.indicator_shuffle_box) {
	        	ShuffleMode oldValue = getShuffleMode();
	        	ShuffleMode newValue;
	        	String message;
	            if (oldValue == ShuffleMode.SEQUENTIAL) {
	            	newValue = ShuffleMode.SHUFFLE;
	            	message = getString(R.string.audio_shuffle_is_on);
	            } else {
	            	newValue = ShuffleMode.SEQUENTIAL;
	            	message = getString(R.string.audio_shuffle_is_off);
	            }
	        } else if (id == R.id.indicator_repeat_box) {
	        	// Next repeat mode
	        	RepeatMode newMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	        	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the
	        	// cycle starts from OFF, so the first tap selects ONE_TRACK.
	        	switch (newMode) {
	        	case OFF:
		        	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        	break;
	        	case ONE_TRACK:
		        	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        	break;
	        	case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
				default:
					break;
	        	}
	        }
        }
    }

    /**
     * The item id carries the list position and the group id the action, as set by menu.add in
     * onCreateContextMenu: 4 share, 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Groups 1 to 3 set a ringtone,
     * notification or alarm sound and 6 shows info.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isHandled = false;
        
        int itemId = item.getItemId();
        // An id of -1 skips the switch, so the item falls through to the superclass.
        if (itemId != -1) {
        	// the item id holds the list position
        	int index = itemId + indexOffset;
	        // Known groups report handled even when a flag or a null check made them do nothing;
	        // unknown groups return the superclass result at once.
	        switch (item.getGroupId()) {
	        case 1:
	        	if (ringtoneEnabled) {
	        		setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
	            isHandled = true;
	        	break;
	        case 2:
	        	if (notificationEnabled) {
	        		setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	        	isHandled = true;
	        	break;
	        case 3:
	        	if (alarmEnabled) {
	        		setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	        	}
	        	isHandled = true;
	        	break;
	        case 4:
	        	if (shareEnabled) {
			        Intent intent = null;
			        if (playlist != null) {
		                AudioItem playlistItem = playlist.getItem(index);
		
		                if (playlistItem != null) {
				            // Shares plain text built by formatTrackTitle through the system
				            // chooser of ACTION_SEND receivers.
				            String text = formatTrackTitle(playlistItem);
				            
				            if (text.length() == 0) {
				            	text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
				            }
			            	
			    		    intent = new Intent(Intent.ACTION_SEND);
			    		    intent.setType("text/plain");
			    		    intent.putExtra(Intent.EXTRA_TEXT, text);
		                } else {
			                Toast.makeText(Podcast16569.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
			        } else {
		                Toast.makeText(Podcast16569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
			        
			        if (intent != null) {
			            Podcast16569.this.startActivity(intent);
			        }
	        	}
	        	isHandled = true;
	        	break;
	        case 6:
	        	showInfo(index);
	            isHandled = true;
	        	break;
	        case 11:
	        	// Downloads only remote, non-live items. With the cache service bound it is called
	        	// directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY true, and the
	        	// DOWNLOADED broadcast then starts playback in AudioCacheServiceReceiver. Group 12
	        	// differs only in passing false.
	        	if (playlist != null) {
	        		AudioItem playlistItem = playlist.getItem(index);
			            
					if (playlistItem != null && playlistItem.isRemote() && !playlistItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(playlistItem.getUri(), false, true);
						} else {
					        Intent intent = new Intent("com.example.devman.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.example.devman.app.extra.FROM_URI", playlistItem.getUri());
					        intent.putExtra("com.example.devman.app.extra.AUTOPLAY", true);
					        startService(intent);
						}
					}
	        	}
	            isHandled = true;
	            break;
	        case 12:
	        	if (playlist != null) {
	        		AudioItem playlistItem = playlist.getItem(index);
			            
					if (playlistItem != null && playlistItem.isRemote() && !playlistItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(playlistItem.getUri(), false, false);
						} else {
					        Intent intent = new Intent("com.example.devman.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.example.devman.app.extra.FROM_URI", playlistItem.getUri());
					        intent.putExtra("com.example.devman.app.extra.AUTOPLAY", false);
					        startService(intent);
						}
					}
	        	}
	            isHandled = true;
	            break;
	        case 13:
	        	// Cancelling needs a bound cache service; there is no intent fallback as with
	        	// download and delete.
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem playlistItem = playlist.getItem(index);
	        		
	        		if (playlistItem != null) {
		            	// cancel the download if it's queued or in progress
		            	audioCacheService.cancelDownload(playlistItem.getUri());
	        		}
	        	}
	            isHandled = true;
	            break;
	        case 14:
	        	// Stream and play both start the track through playTrack, which streams or resumes
	        	// according to the cache position.
	        	playTrack(index);
	            isHandled = true;
	            break;
	        case 15:
	        	playTrack(index);
	            isHandled = true;
	        	break;
	        case 16:
	            // Pause and stop act only when index is the current track of a playlist from the
	            // same source the service plays; other rows are ignored.
	            if (audioService != null && playlist != null) {
	                boolean isPlaying = (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
	                
	                if (isPlaying) {
	                	audioService.resetState();
	                	audioService.setUserInitiated(true);
	
	                	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	                }
	            }
	            isHandled = true;
	        	break;
	        case 17:
	            if (audioService != null && playlist != null) {
	                boolean isPlaying = (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
	                
	                if (isPlaying) {
	                	audioService.resetState();
	                	audioService.setUserInitiated(true);
	
	                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	                }
	            }
	            isHandled = true;
	        	break;
	        case 18:
	            if (audioService != null && playlist != null) {
	            	boolean result = false;
	            	
	                // Rewind on the playing track seeks the service to 0 and resets the saved
	                // cache position; on any other track it only resets the saved position, and
	                // only with a bound cache service. The rows are redrawn only when something
	                // changed.
	                boolean isPlaying = (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
	                if (isPlaying) {
	                	audioService.resetState();
	                	audioService.setUserInitiated(true);
	
	                	audioService.seekTo(0);
	                	
	                	if (audioCacheService != null) {
		            		// The position is stored under the playlist's track key for the index.
		            		audioCacheService.setPosition(playlist.getTrackKey(index), 0);
	                	}
	                	result = true;
	                } else if (audioCacheService != null) {
	            		audioCacheService.setPosition(playlist.getTrackKey(index), 0);
	            		result = true;
	                }
	                
	                if (result) {
		    			BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
	                }
	            }
	            isHandled = true;
	        	break;
	        case 19:
	        	// Deleting goes through the bound cache service when available, otherwise through
	        	// a DELETE intent to the same service.
	        	if (playlist != null) {
	        		AudioItem playlistItem = playlist.getItem(index);
	
	        		if (playlistItem != null) {
			            if (audioCacheService != null) {
			            	audioCacheService.deleteAudio(playlistItem.getUri());
			            } else {
					        Intent intent = new Intent("com.example.devman.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.example.devman.app.extra.FROM_URI", playlistItem.getUri());
					        startService(intent);
			            }
	        		}
	        	}
	            isHandled = true;
	            break;
	        default:
	        	return super.onContextItemSelected(item);
	        }
        }
        
        // Reached only for id -1, since every known group sets isHandled to true.
        if (!isHandled) {
        	isHandled = super.onContextItemSelected(item);
        } 
        
        return isHandled;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.audio_list);

        // A new instance always starts at -1, so the theme is resolved once per creation.
        if (themeId == -1) {
        	themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	// The action bar is set up with a named theme and then the resolved theme id is
        	// applied over it.
        	ActionBarHelper.setupActionBar(ab, false, themeHelper.findTheme(this, "classic"));
        	ActionBarHelper.applyTheme(this, ab, themeId);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
    		// Background and frosting are optional in the layout; each is skipped when absent.
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast16569_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	frosting.setBackgroundColor(0x7F333333);
        }

        // See if we need to restore because of a configuration change
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys here, including "LastBad7Html", must
        // match that method exactly. A pending item or a showing dialog marks the track info as
        // being restored.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");

        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	restoringTrackInfo = pendingItem != null || showingTrackInfo;
        	
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	// Puts the saved status line back into the title view straight away.
            	setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
        
        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new load is started, and its broadcasts
        // deliver the playlist later.
        if (!Podcast16569_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this);
        	if (playlistExpandable) {
	            needRefreshAction = true;

	            // A normal start accepts a saved playlist up to 24 hours old; while track info is
	            // showing or being restored, 0 is passed instead.
	            loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * DateUtils.HOUR_IN_MILLIS : 0);
        	} else {
	    		// A non-expandable playlist is built synchronously from the bundled path, so the
	    		// list can be filled at once.
	    		playlist = new PlaylistBuilder(this)
				.setPath("Podcast16569/podcast_playlist_541226_408968_16569")
				.setOwner(this)
				.setTrigger(PlaylistTrigger.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
	        	.setActivityClassName("com.welreren.devman.app.Podcast16569_Episode")
				.build();

	            updateListAdapter(listView);
        	}
    		
        } else {
        	// On a fresh start the expandable flag is read directly; after recreation the bundle
        	// value is kept.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Podcast16569_PlaylistManager.isExpanding(this)) {
        		// If the menu does not exist yet, this only sets progressPending and
        		// onCreateOptionsMenu shows the spinner later.
        		showRefreshProgress();
        	}
        }
        
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	ActivityLifecycleHelper.attachContent(this, (LinearLayout)findViewById(R.id.contentLayout));
    	
    	StatusBarHelper.init(this);

    	Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (d != null) {
    		displayRotation = d.getRotation();
    	}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo theMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Setup context menu
		int index = indexOffset + theMenuInfo.position;

		// No menu at all for a position outside the playlist. Actions depend on the item: remote
		// items not local and not yet cached get download, cancel and stream choices judged by the
		// cache state; other items get play, pause, stop, rewind and delete judged by the
		// playlist's play state.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem playlistItem = playlist.getItem(index);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Only share is offered when the cache service is not bound.
			if (audioCacheService != null) {
				// check the download status 
				if (playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocal() 
						&& !audioCacheService.hasCachedFile(playlistItem.getUri())) {
	    			// Example: state DOWNLOADING gives no download entries, the cancel entry, and
	    			// no stream entry; state STREAMING gives only plain download, since
	    			// download-and-play is hidden while it streams.
	    			if (downloadMenuEnabled) {
		    			boolean canDownload = false;
		    			
		            	String fromUri = playlistItem.getUri();
	            		if (audioCacheService != null) {
			            	CacheState state = audioCacheService.getStatus(fromUri);
			            		
			            	canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && 
			            		state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	            		}
		
		    			if (canDownload) {
		    				if (audioCacheService.getStatus(playlistItem.getUri()) != CacheState.STREAMING) {
				        		menu.add(11, theMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
		    				}
		    				
		    				menu.add(12, theMenuInfo.position, 0, R.string.audio_context_menu_download);
		    			}
	    			}
	                
	            	String fromUri = playlistItem.getUri();
	            	if (audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheState.DOWNLOADING) {
                		menu.add(13, theMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
	            	}
	            	
	            	boolean canStream = false;
	            	fromUri = playlistItem.getUri();
	                if (audioCacheService != null) {
	                	CacheState state = audioCacheService.getStatus(fromUri);
	                	
	                	canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && 
	            			state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	                }
	                
	                if (canStream) {
	                	menu.add(14, theMenuInfo.position, 0, R.string.audio_context_menu_stream);
	            	}

	                // A row counts as playing only when the service plays a playlist from the same
	                // source and this is the current index.
	                boolean isPlaying = (audioService != null && playlist.isSameSource(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
	                
	    			if (isPlaying && audioService.isPlaying()) {
	    				menu.add(16, theMenuInfo.position, 0, R.string.audio_context_menu_pause);
	    			}
	    			
	                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
	    				menu.add(17, theMenuInfo.position, 0, R.string.audio_context_menu_stop);
	    				
	    	            // Rewind appears for the playing track when the service position is past
	    	            // 0, and for other tracks when the cache holds a saved position past 0.
	    	            if (audioService != null && audioService.getPosition() > 0) {
	    		            menu.add(18, theMenuInfo.position, 0, R.string.audio_context_menu_rewind);
	    	            }
	                } else if (audioCacheService.getPosition(playlistItem.getUri()) > 0) {
    		            menu.add(18, theMenuInfo.position, 0, R.string.audio_context_menu_rewind);
	                }
				} else {
	                boolean isPlaying = (audioService != null && playlist.isSameSource(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
	                // This branch reads the playlist's state, which syncServicePlaylist copies
	                // from the service, rather than asking the service.
	                PlaybackState playerState = playlist.getPlaybackState();
	                // Play is hidden only for the current track while it is in the Playing state.
	                if (!isPlaying || playerState != PlaybackState.Playing) {
	    	            menu.add(15, theMenuInfo.position, 0, R.string.audio_context_menu_play);
	                }
	    			
	    			if (isPlaying) {
	    				if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing) {
	    					menu.add(16, theMenuInfo.position, 0, R.string.audio_context_menu_pause);
	    				}
	
	    				if (playerState != PlaybackState.Stopped) {
	    			        menu.add(17, theMenuInfo.position, 0, R.string.audio_context_menu_stop);
	    				}
	    				
	    	            if (audioService != null && audioService.getPosition() > 0) {
	    		            menu.add(18, theMenuInfo.position, 0, R.string.audio_context_menu_rewind);
	    	            }
	    			} else if (audioCacheService.getPosition(playlistItem.getUri()) > 0) {
    		            menu.add(18, theMenuInfo.position, 0, R.string.audio_context_menu_rewind);
	    			}
	    			
	                // Delete appears only when the cache holds a file for the uri.
	                if (playlistItem != null && audioCacheService.hasCachedFile(playlistItem.getUri())) {
			            menu.add(19, theMenuInfo.position, 0, R.string.audio_context_menu_delete);
	                }
	            }
			}
			
			// Share is added for every valid item, whatever the cache state.
			if (shareEnabled) {
				menu.add(4, theMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each managed dialog once and caches it; onPrepareDialog fills in
        // the changing content each time it shows.
        Dialog dialog;
        
        switch (id) {
        case DIALOG_ERROR_NO_EXTERNAL_STORAGE:
            dialog = DialogFactory.createNoStorageDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
            .setOnCancelListener(new TrackInfoCancelListener(this))
            .create();
            break;
        case DIALOG_GETTING_TRACK_INFO: {
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		dialog = progressDialog;
            
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog goes to a listener that holds this activity.
	            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
    	
    	// The share provider gets an intent built now, so its text is a snapshot until the menu is
    	// rebuilt by invalidateOptionsMenu.
    	if (shareMenuEnabled) {	    
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider)(shareItem.getActionProvider());
	        	if (shareActionProvider != null) {
	    		    shareActionProvider.setShareHistoryFileName("share_history.xml");
	    		    shareActionProvider.setShareIntent(buildShareIntent());
	        	}
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
        
    	// The shared menu items are inflated after the podcast menu, so both sets appear.
    	ActionBarHelper.addCommonItems(inflater, menu, true);
    	
    	// The refresh item is kept for spinner updates, and a spinner requested before the menu
    	// existed is shown now.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		if (progressPending) {
                showRefreshProgress();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
    	ActivityLifecycleHelper.onDestroy(this);
    	
        super.onDestroy();

        // Cancels the running info load with interruption allowed and drops pending state so a
        // late result has nothing to restore.
        if (currentLoadTask != null) {
        	currentLoadTask.cancel(true);
        	currentLoadTask = null;
        }
        pendingItem = null;
        
    	audioService = null;  
        
		// Clears both drawables and the field, releasing the background image with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Opens the episode screen for the tapped track. The playlist itself is passed through the
    	// manager's static current playlist, and only the index goes in the intent. CLEAR_TOP
    	// reuses an episode screen already on the stack.
    	int index = indexOffset + position; 
    	
    	if (index >= 0) {
	        Intent intent = new Intent(this, Podcast16569_Episode.class);
	        
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent.putExtra("TRACK_INDEX", index);
	        
	        Podcast16569_PlaylistManager.setCurrentPlaylist(playlist); 
	        
	        ActivityLifecycleHelper.launch(this, new IntentStarter(this, intent));
    	}
    	
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.stop:
            // intent for service
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        case R.id.refresh:
        	// The position is saved first, so updateListAdapter restores it after the expanded
        	// playlist arrives.
        	saveListPosition();
        	
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
        	startActivity(buildShareIntent());
        	handled = true;
        	break;
        case R.id.shuffle_mode_on: {
            ShuffleMode newValue = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            ShuffleMode newValue = ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.repeat_mode_off:
        	// Repeat choices count as handled only with a playlist; otherwise the item goes on to
        	// the common handlers and the superclass.
        	if (playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            	
                handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	
                handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	
                handled = true;
        	}
        	break;
        case R.id.goto_current_track: {
	        // Opens the episode screen for the current track only when the service plays this
	        // playlist's source and a current index exists; otherwise a toast appears. It is
	        // marked handled in every case.
	        if (playlist != null && audioService != null) {
	            boolean isPlaying = playlist.isSameSource(audioService.getPlaylist());
	            int index = playlist.getCurrentIndex();
	
	            if (isPlaying && index != -1) {
			        Intent intent = new Intent(this, Podcast16569_Episode.class);
			        
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					intent.putExtra("TRACK_INDEX", index);
			        
			        Podcast16569_PlaylistManager.setCurrentPlaylist(playlist); 
			        
			        this.startActivity(intent);
	            } else {
	                Toast.makeText(Podcast16569.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            }
	        } else {
                Toast.makeText(Podcast16569.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        }
        }
        	
            handled = true;
        	
        	break;
        default:
        	break;
        }
        
        // Items not handled here go to the shared action-bar handler, then to the superclass.
        if (!handled) {
        	handled = ActionBarHelper.handleCommonItem(this, item);
        }
            
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause() {
    	ActivityLifecycleHelper.onPause(this);
    	
        super.onPause();

        // Saved on every pause, so the list and player state survive a later stop or kill.
        saveListPosition();

    	retainingInstance = false;
    }
    
    @Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five sections (title always shown, then artist, album, year, stream info,
		// description) is shown with its heading and divider only when its text is non-empty, and
		// hidden with them otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
	            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (textView != null) {
	            	// An empty title shows a placeholder text instead of a blank line.
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            	textView.setText(trackInfoTitle);
	            	} else {
	            		textView.setText(getString(R.string.track_has_no_title));
	            	}
	            }
	
	            View view = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (view != null) {
	            		view.setVisibility(View.VISIBLE);
	            	}

            		if (line != null) {
	            		line.setVisibility(View.VISIBLE);
            		}
	            	
	            	if (textView != null) {
	            		textView.setText(trackInfoArtist);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view != null) {
	            		view.setVisibility(View.GONE);
	            	}
	            		
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
	            	
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	            
	            view = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (view != null) {
	            		view.setVisibility(View.VISIBLE);
	            	}

            		if (line != null) {
	            		line.setVisibility(View.VISIBLE);
            		}
	            	
	            	if (textView != null) {
	            		textView.setText(trackInfoAlbum);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view != null) {
	            		view.setVisibility(View.GONE);
	            	}
	            		
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
	            	
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	            
	            view = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (view != null) {
	            		view.setVisibility(View.VISIBLE);
	            	}

            		if (line != null) {
	            		line.setVisibility(View.VISIBLE);
            		}
	            	
	            	if (textView != null) {
	            		textView.setText(trackInfoYear);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view != null) {
	            		view.setVisibility(View.GONE);
	            	}
	            		
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
	            	
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }

	            view = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (view != null) {
	            		view.setVisibility(View.VISIBLE);
	            	}

            		if (line != null) {
	            		line.setVisibility(View.VISIBLE);
            		}
		
	            	if (textView != null) {
		            	textView.setText(trackInfoShoutcast);
		            	textView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view != null) {
	            		view.setVisibility(View.GONE);
	            	}
	            		
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
	            	
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	
	            view = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (view != null) {
	            		view.setVisibility(View.VISIBLE);
	            	}

            		if (line != null) {
	            		line.setVisibility(View.VISIBLE);
            		}

	            	if (textView != null) {
		            	textView.setText(trackInfoDescription);
		            	textView.setVisibility(View.VISIBLE);

		                // Scrolls the description after layout, since a scroll before the view is
		                // measured would have no effect.
		                ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                if (scroller != null) {
		                	// scroll once the scroller has been laid out
		           			scroller.post(new ScrollToBottomRunnable(this, scroller));
		                }
	            	}
	            } else {
	            	if (view != null) {
	            		view.setVisibility(View.GONE);
	            	}
	            		
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
	            	
	            	if (textView != null) {
		            	textView.setVisibility(View.GONE);
	            	}
	            }
	        }
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the data load for the pending item. Live streams go to a remote task unless
			// the uri matches the last bad value; other items go to an asset task or a local file
			// task. The result arrives through the callback and showTrackInfo.
			AudioItem item = pendingItem;
			if (item != null) {
	            if (item.getTrackType().isLiveStream()) {
	            	if (!isNewBadHtml(item.getUri())) {
	            		// Shows the dialog with no stream data and makes no network request.
	            		showTrackInfo(item, StreamMetadata.empty());
	            	} else {
		            	pendingItem = item;
		    			// get the data
		    			RemoteInfoCallback loader = new RemoteInfoCallback(this, item);
		        	
		    			// The task is kept in currentLoadTask so onDestroy can cancel it.
		    			RemoteInfoTask remoteTask = new RemoteInfoTask(loader);

		    			currentLoadTask = remoteTask;
		    			remoteTask.execute(item.getUri());
	            	}
	            } else {
	            	pendingItem = item;
	            	
	    			// get the data
	    			LocalInfoCallback callback = new LocalInfoCallback(this, item);
	    			
	    			// Assets are opened by name inside the playlist's audio folder when one is
	    			// set; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while
	    			// an empty folder opens "a.mp3".
	    			if (item.isAsset()) {
	        			AssetTrackTask task = new AssetTrackTask(callback);
	        			
	        			currentLoadTask = task;
	        			try {
		        			String assetName;
		        			
		        			String fromUri = item.getUri();
		        			String audioFolder = playlist.getAudioFolder();
		        			if (audioFolder != null && !"".equals(audioFolder)) {
		        				assetName = audioFolder + "/" + fromUri;
		        			} else {
		        				assetName = fromUri;
		        			}
	        				
	        				task.execute(getAssets().openFd(assetName));
	        			} catch (IOException e) {
	        				e.printStackTrace();

	                    	// On an open failure the loading state is cleared and the error is
	                    	// reported through the handler, as a successful load would be.
	                    	currentLoadTask = null;
	                        pendingItem = null;
	            			if (handler != null) {
	            				handler.post(new TrackInfoErrorRunnable(this, item));
	            			}
	        			}
	        		} else {
		    			LocalFileTask task = new LocalFileTask(callback);

		    			currentLoadTask = task;
		    			task.execute(item.getUri());
	        		}
	            }
			} else {
    			// Without a pending item a runnable reports that there is no track.
    			if (handler != null) {
    				handler.post(new NoTrackRunnable(this));
    			}
	        }
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// goto current track only when it's available as a valid item
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        // Visible only when the service plays a playlist from this source and it has a current
        // index, the same test the menu action applies.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
	            boolean isPlaying = playlist.isSameSource(audioService.getPlaylist());
	            int index = playlist.getCurrentIndex();
	
	            boolean enabled = isPlaying && index != -1;

	            gotoCurrentItem.setVisible(enabled);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
            
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // After a restart, an expandable playlist is refreshed according to the manager's saved
        // status: EXPANDED re-expands and SAVED reloads with a 24-hour maximum age.
        if (playlistExpandable) {
        	ActivityLifecycleHelper.onRestart();
        	
            PlaylistStatus status = Podcast16569_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    	// Stored only; onResume applies it to the list.
    	listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Restore the list view position
        if (listState != null) {
            // Cleared after use so a later resume without a new saved state keeps the current
            // scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

    	ActivityLifecycleHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change.
    	retainingInstance = true;
    	
    	return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the list view position
        listState = getListView().onSaveInstanceState();
        // Every value here is read back in onCreate or onRestoreInstanceState under the same key.
        outState.putParcelable("listState", listState);

    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the dialog shows, and saved only
    	// then.
    	if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
    }

    /**
     * Called when you are visible to the user.  You will next receive
     * either {@link #onResume} or {@link #onStop}, depending on
     * what the user does.
     *
     * <p>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</p>
     *
     * @see #onRestart
     * @see #onResume
     * @see #onStop
     */
    @Override
    protected void onStart() {
        // Each start refreshes the theme and play mode, binds the playback and cache services
        // unless already bound or binding, and registers the receivers that are not yet
        // registered.
        super.onStart();
        
        ActivityLifecycleHelper.onStart(this);
        
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        
        this.playbackType = PodcastPreferences.getPlayMode(this);
        
        startAudioService();

        if (!audioCacheBound && !audioCacheBinding) {
        	audioCacheBinding = true;
            // The cache service is bound with a START action intent and auto-create, so binding
            // also creates it.
            Intent serviceIntent = new Intent("com.example.devman.app.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(serviceIntent, audioCacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.example.devman.app.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.LOADED");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.example.devman.app.AudioCache.broadcast.ERROR");
	        // Each filter adds the default category next to its actions.
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	        	registerReceiver(audioCacheReceiver, cacheFilter);
	        }
        }
        
        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.example.devman.app.broadcast.STATE_CHANGED");
	        filter.addAction("com.example.devman.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.example.devman.app.broadcast.POSITION_CHANGED");
	        filter.addAction("com.example.devman.app.broadcast.TRACK_CHANGED");
	        filter.addAction("com.example.devman.app.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }

        if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("com.example.devman.app.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.example.devman.app.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
        }
        
        if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.example.devman.app.Podcast16569.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, playlistFilter);
	        }
        }
    }
    
    /**
     * serviceBinding is set before bindService, so a second call made before the connection
     * arrives does not bind twice.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
        	this.serviceBinding = true;
            Intent i = new Intent("com.example.devman.app.audio.action.START", null, Podcast16569.this, AudioService.class);
            // The same player type is passed here as in the play intents this activity sends.
            i.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Called when you are no longer visible to the user.  You will next
     * receive either {@link #onRestart}, {@link #onDestroy}, or nothing,
     * depending on later user activity.
     *
     * <p>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</p>
     *
     * @see #onRestart
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onDestroy
     */
    @Override
    protected void onStop() {
        // Undoes onStart: saves the playlist unless the manager is saving or expanding, cancels
        // the metadata task, unbinds both services and unregisters all four receivers.
        super.onStop();
        
        // save the playlist unless the manager is still working on it
        if (this.playlistExpandable && !Podcast16569_PlaylistManager.isSavingOrExpanding(this)) {
        	// Skipping the save while the manager works stops this write from racing with its own
        	// save or expansion.
        	savePlaylist();
        }
        
        if (metadataTask != null) {
        	metadataTask.cancel(true);
        	metadataTask = null;
        }
        
        if (serviceBound) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        
        // The adapter drops its cache store before the cache service is unbound, so rows drawn
        // afterwards do not call into an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
        	adapter.setCacheStore(null);
        }
        
        if (this.audioCacheBound) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
        	unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Views are dropped, so broadcasts arriving later look them up again or skip them.
        titleView = null;
        seekBar = null;
        
        // Hides any spinner and clears the pending request, so a new start shows it only if
        // expansion is running again.
        hideRefreshProgress();
        
        ActivityLifecycleHelper.onStop(this);
    }
    
    /**
     * True only when the service's playlist has the same source as this one, whatever track the
     * service is on.
     */
    final boolean isPlayingPlaylist() {
    	return this.audioService != null && this.playlist != null 
    		&& this.playlist.isSameSource(this.audioService.getPlaylist());
    }
    
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				// Hard coded default
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	private Intent buildShareIntent() {
		Intent intent = null;
		
        String text = "";
        // While the service is active, the text is listening_to with its now-playing name, unless
        // that name is empty or the no_track text, followed by the current uri. Otherwise the
        // playlist's current item is formatted. Example: name "N" and uri "u" give the
        // listening_to text for "N", a space, then "u".
        if (this.audioService != null && this.audioService.isActive()) {
        	String name = this.audioService.getNowPlayingText();
        	if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
            	text += getString(R.string.listening_to, name);
        	}
        	
        	AudioItem item = this.audioService.getCurrentItem();
        	if (item != null) {
        		if (text.length() > 0) {
        			text += " ";
        		}
        		text += item.getUri();
        	}
        } else {
        	if (playlist != null && playlist.getCurrentIndex() != -1) {
        		text = formatTrackTitle(playlist.getCurrentItem());
        	}
        }
        
        // Falls back to listening_to with the app name, so the shared text is never empty.
        if (text.length() == 0) {
        	text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        return intent;
	}
	
	/**
	 * Without the menu item the request is kept in progressPending; onCreateOptionsMenu shows the
	 * spinner and the flag is cleared.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears the pending flag even without a menu item, so a later menu creation does not show a
	 * stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	// Asks the playlist manager to load the saved playlist if it is not older than maxAge
    private void loadPlaylist(long maxAge) {
        // The manager rejects a saved file older than maxAge milliseconds and then broadcasts
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent serviceIntent = new Intent("com.example.devman.app.Podcast16569.PlaylistManager.action.LOAD", null, this, Podcast16569_PlaylistManager.class);
        serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILENAME", "Podcast16569_playlist.json");
        serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
	}
    
	// Generates a playlist asynchronously
	final void expandPlaylist() {
        // The new playlist is handed to the manager through its static current playlist before the
        // intent starts it; the intent names the resource arrays for files, titles, descriptions
        // and types, and asks for a save after expanding. The result comes back as a
        // PLAYLIST_EXPANDED broadcast.
        Intent serviceIntent = new Intent("com.example.devman.app.Podcast16569.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast16569_PlaylistManager.class);
        
        Playlist newPlaylist = new PlaylistBuilder(this)
		.setPath("Podcast16569/podcast_playlist_541226_408968_16569")
		.setTrigger(PlaylistTrigger.MANUAL)
		.setShuffleMode(getShuffleMode())
		.setRepeatMode(RepeatMode.OFF)
        .setActivityClassName("com.welreren.devman.app.Podcast16569_Episode")
		.build();
        
        if (newPlaylist != null) {
        	Podcast16569_PlaylistManager.setCurrentPlaylist(newPlaylist);
        	
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16569_track_files);
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16569_track_titles);
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16569_track_descriptions);
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16569_track_types);
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILENAME", "Podcast16569_playlist.json");
			serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	        startService(serviceIntent);
	
	        showRefreshProgress();
        } else {
            // When the builder returns null, the list is redrawn with the existing playlist and no
            // spinner starts.
            Toast.makeText(Podcast16569.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            
            updateListAdapter(getListView());
        }
	}

	// Saves the playlist asynchronously
    final void savePlaylist() {
        // The manager saves whatever is its current playlist, so this activity's playlist is set
        // there before the intent starts it.
        Intent serviceIntent = new Intent("com.example.devman.app.Podcast16569.PlaylistManager.action.SAVE", null, this, Podcast16569_PlaylistManager.class);
        serviceIntent.putExtra("com.example.devman.app.PlaylistManager.extra.FILENAME", "Podcast16569_playlist.json");

    	Podcast16569_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(serviceIntent);
    }

	// saves the activity UI state
	private void saveListPosition() {
        // Records the first visible row and its top offset in pixels; the top is 0 when the list
        // has no children. Example: row 7 scrolled 12 pixels up saves listIndex 7 and listTop -12.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	
        	if (editor != null) {
	        	// save the position
	        	editor.putInt("listIndex", index);
	        	editor.putInt("listTop", top);
	        	
	        	if (playlist != null) {
		        	// save the current player state
			        editor.putString("playerState", playlist.getPlaybackState().name());
			        // The play state name and current index are saved with the position, so the
			        // three stay consistent with one another.
			        editor.putInt("currentTrack", playlist.getCurrentIndex());
	        	}

	            editor.commit();
        	}
        }
	}
    
    /**
     * Sets the pending item before showDialog, since onPrepareDialog reads it to start the load;
     * an invalid index does nothing.
     */
    private void showInfo(int index) {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(index);
            
            if (playlistItem != null) {
                pendingItem = playlistItem;
                showDialog(Podcast16569.DIALOG_GETTING_TRACK_INFO);
            }
        }
	}
    
	/**
	 * Gives the display name for the three RingtoneManager types and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
    	String ringtoneTypeLabel;
    	switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
        	ringtoneTypeLabel = getString(R.string.ringtone);
        	
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	ringtoneTypeLabel = getString(R.string.notification_sound);
        	
        	break;
        case RingtoneManager.TYPE_ALARM:
        	ringtoneTypeLabel = getString(R.string.alarm_sound);
        	
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
	
    	return ringtoneTypeLabel;
	}
}
