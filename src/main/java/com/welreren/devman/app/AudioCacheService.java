/*
 * Keeps an in-memory audio cache map, answers every CacheStore query or update by forwarding it to
 * that map, and turns start commands into work for three helper services: AudioCacheSaver,
 * AudioCacheLoader and FileDownloader. Three nested receivers registered in onCreate pick up those
 * helpers' result broadcasts, update the map and the service's tracking fields, and re-broadcast
 * the outcome under this service's own actions. The loadingFile, savingFile and pendingFile fields
 * are shared with the receivers. They drop repeated requests, ignore results for other files, and
 * chain a save of the current file before a load of the next one. onDestroy unregisters the
 * receivers, starts a final save of the loaded file and then drops the map.
 */
package com.welreren.devman.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to the cache field. Once onDestroy has set that field to null,
 * queries return a neutral value (false, NONE, -1, an empty string or CacheItem.empty()) and
 * setters do nothing.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * onStartCommand dispatches by comparing the intent action with equals against these
     * constants, so callers must send these exact strings.
     */
    protected static final String CACHE_STORE_ACTION = "com.example.devman.app.AudioCache.action";
    public static final String ACTION_START = CACHE_STORE_ACTION+".START";
    public static final String ACTION_SAVE_CACHE = CACHE_STORE_ACTION+".SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = CACHE_STORE_ACTION+".LOAD_CACHE";
    public static final String ACTION_SET_ITEM = CACHE_STORE_ACTION+".SET_ITEM";
    public static final String ACTION_DELETE = CACHE_STORE_ACTION+".DELETE";
    public static final String ACTION_DOWNLOAD = CACHE_STORE_ACTION+".DOWNLOAD";
    /**
     * The nested receivers read extras through literal strings that spell out the same values as
     * these constants (EXTRA plus the suffix), so renaming a key here also means changing those
     * literals.
     */
    protected static final String EXTRA = "com.example.devman.app.extra.";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_FILE = EXTRA + "FILE";
    public static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    public static final String EXTRA_AUDIO_CACHE = EXTRA + "AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    /**
     * These are the actions of the broadcasts this service sends. They are separate from the
     * helper services' broadcast actions that the receivers listen for.
     */
    protected static final String CACHE_BROADCAST_ACTION = "com.example.devman.app.AudioCache.broadcast";
    public static final String BROADCAST_LOADED = CACHE_BROADCAST_ACTION+".LOADED";
    public static final String BROADCAST_SAVED = CACHE_BROADCAST_ACTION+".SAVED";
    public static final String BROADCAST_STATUS_CHANGE = CACHE_BROADCAST_ACTION+".STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = CACHE_BROADCAST_ACTION+".DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = CACHE_BROADCAST_ACTION+".DOWNLOADED";
    public static final String BROADCAST_CANCELLED = CACHE_BROADCAST_ACTION+".CANCELLED";
    public static final String BROADCAST_DELETED = CACHE_BROADCAST_ACTION+".DELETED";
    public static final String BROADCAST_ERROR = CACHE_BROADCAST_ACTION+".ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = CACHE_BROADCAST_ACTION+".ALREADY_IN_CACHE";
    /**
     * onStartCommand uses this as the file name when a save or load command has no file name or an
     * empty one.
     */
    protected static final String SERVICE_FILE = "com.example.devman.app_cache.dat";

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    CacheListener listener;
    /**
     * Starts as a fresh map. A successful load replaces it with the map delivered by the loader,
     * and onDestroy sets it to null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Holds the name of the file whose contents are in cache. It stays empty until the first load
     * completes, and while it is empty selectAudio loads directly instead of saving first.
     */
    String loadedFile = "";
    /**
     * Names the file of the load in progress. It is null until onCreate sets it to "", which is
     * harmless because equals(null) returns false. It is cleared when the loader reports any
     * outcome.
     */
    String loadingFile;
    /**
     * Names the file of the save in progress. saveCache ignores a second request for the same
     * name, and the saver receiver ignores results for other names.
     */
    String savingFile;
    /**
     * Names the file to load once the current save reports back. An empty value means no switch is
     * waiting.
     */
    String pendingFile = "";
    boolean loading;
    boolean saving;
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind returns a new ServiceBinder that wraps this service.
    	return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // The cache is compared by identity with the shared AudioCacheMap.EMPTY instance. That
        // instance is replaced rather than given a listener.
        if (cache == null || AudioCacheMap.EMPTY==cache)
        	cache = new AudioCacheMap();
        	
       	// Changes in the map are reported back through a ServiceCacheListener bound to this
       	// service.
       	cache.setListener(new ServiceCacheListener(this));
        
        // Each receiver is registered only while its field is null. onDestroy sets the fields back
        // to null after unregistering, so a later onCreate registers them again.
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.devman.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.devman.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.devman.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.devman.app.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed in the
            // filter, so adding CATEGORY_DEFAULT also lets through broadcasts that carry that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            // Register broadcast receiver
            if (downloaderReceiver != null)
            	registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.devman.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.devman.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.devman.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            // Register broadcast receiver
            if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, filter);
            	// Save tracking starts empty, so the first saveCache call is not taken as a repeat
            	// of an earlier request.
            	saving = false;
            	savingFile = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.devman.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.devman.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.devman.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            // Register broadcast receiver
            if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, filter);
            	// Load tracking is reset in the same way. loadingFile changes from null to ""
            	// here.
            	loading = false;
            	loadingFile = "";
            }
        }
        
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU), registering for non-system broadcasts needs an export flag.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Unregister broadcast receiver
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver != null) {
            // Unregister broadcast receiver
            unregisterReceiver(saverReceiver);
            saverReceiver=null;
        	saving = false;
        	savingFile = "";
        }
        if (loaderReceiver != null) {
            // Unregister broadcast receiver
            unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
        	loading = false;
        	loadingFile = "";
        }
        // savingFile was cleared just above, so the duplicate check in saveCache cannot suppress
        // this final save. It is skipped only when loadedFile is empty or cache is already null.
        // No receiver is registered any more, so this instance never sees the SAVED result.
        saveCache(loadedFile);
        // The listener is detached before the map is dropped so the map does not call back into a
        // service being destroyed.
        if (cache!=null)
        	cache.setListener(null);
        cache=null;    
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true asks the system to call onRebind, rather than onBind, when clients bind
    	// again later.
    	return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
    	// Every command returns START_NOT_STICKY, so a killed service is not restarted just to
    	// resume work.
    	int result = Service.START_NOT_STICKY;
        final String action = intent.getAction();
        // ACTION_START has no body. Starting the service is enough to run onCreate and register
        // the receivers.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing or empty file name falls back to SERVICE_FILE, so "" and absent extras
        	// behave the same.
        	if (filename == null || filename.length() == 0)
        		filename = SERVICE_FILE;
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if (filename == null || filename.length() == 0)
        		filename = SERVICE_FILE;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        	
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            downloadAudio(uri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteAudio(uri);
        }
    	return result;
    }

    /**
     * Returns without work for an empty name, after onDestroy, or when a save to the same file is
     * already in progress. The cache is cast to AudioCacheMap and sent to the saver as a
     * Parcelable extra.
     */
    void saveCache(String filename) {
    	if (filename==null || filename.length()==0 || cache == null)
    		return;
        if (filename.equals(savingFile)) {
        	return;
        }
        Intent saverIntent = new Intent(this,AudioCacheSaver.class);
    	saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        // Tracking is set before startService, so a repeat call for this file is ignored until a
        // saver broadcast clears savingFile.
        saving = true;
        savingFile = filename;
        startService(saverIntent);
    }
    /**
     * Mirrors saveCache but sends only the file name. The loader returns the map itself in its
     * LOADED broadcast, and the loader receiver installs that map.
     */
    void loadCache(String filename) {
    	if (filename==null || filename.length()==0 || cache == null)
    		return;
        if (filename.equals(loadingFile)) {
        	return;
        }
        Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFile = filename;
        startService(loaderIntent);
    	// Clearing pendingFile here keeps the saver receiver from starting the same load a second
    	// time.
    	if (filename.equals(pendingFile))
    		pendingFile = "";
    }
    
    /**
     * Switches the active cache file, for example from loadedFile "a.dat" to "b.dat". pendingFile
     * becomes "b.dat" and "a.dat" is saved. When the saver reports SAVED, CANCELLED or ERROR for
     * "a.dat", the saver receiver calls loadCache("b.dat"). If a save of "a.dat" is already
     * running, saveCache returns early, but that save's outcome still starts the pending load.
     */
    public void selectAudio(String filename) {
    	if (filename == null || filename.length()==0)
    		return;
    	// With no file loaded yet, there is nothing to save before loading.
    	if (loadedFile == null || loadedFile.length()==0) {
    		loadCache(filename);
    	} else {
    		if (!filename.equals(loadedFile)) {
    			pendingFile = filename;
    			saveCache(loadedFile);
    		} else {
    			// Selecting the file that is already loaded cancels any switch still waiting.
    			pendingFile = "";
    		}
    	}
    }
    /**
     * Returns true when the audio is already on disk, after broadcasting ALREADY_IN_CACHE, or when
     * a download has been handed to FileDownloader. Returns false when the cache is null, the uri
     * is empty, or storage is unavailable.
     */
    public boolean downloadAudio(String uri, boolean overwrite, boolean autoplay) {
        if (cache!=null && uri!=null && uri.length()>0) {
        	// With overwrite set, the cache check is skipped and a new download always starts.
        	if (!overwrite) {
	        	if (cache.hasCachedFile(uri)) {
	        		String file = cache.getFilePath(uri);
	            	File mFile = new File( file );    		
	            	// If the cache has an entry but the file is gone from disk, the method falls
	            	// through and downloads again.
	            	if (mFile.exists()) {
	                	//The audio is already in the download cache
	            		cache.setStatus(uri, CacheState.READY);
	                    Intent completeIntent = new Intent();
	                    completeIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
	                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    completeIntent.putExtra(EXTRA_FROM_URI, uri);
	                    completeIntent.putExtra(EXTRA_TO_PATH, file);
	                    completeIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
	                    sendBroadcast(completeIntent);
	                    return true;
	            	}
	        	}
        	}
        	if (StorageCheck.isAvailable()) {
            	// The status is QUEUED before the downloader starts. FileDownloaderReceiver later
            	// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            	cache.setStatus(uri, CacheState.QUEUED);
                File rootPath = new File(cache.getCacheDirectory());
                // Creates the cache directory and any missing parents before the downloader writes
                // into it. An existing directory is left as it is.
                rootPath.mkdirs();
                String file = cache.getDownloadPath(uri);
                // The path from getDownloadPath is stored first, and the TO_PATH extra below reads
                // it back with getFilePath. The downloader therefore writes wherever getFilePath
                // reports after setPath.
                cache.setPath(uri, file);
                Intent downloaderIntent = new Intent(this,FileDownloader.class);
                // Pass in intent extras
                downloaderIntent.putExtra(EXTRA_FROM_URI, uri);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                downloaderIntent.putExtra("com.example.devman.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader always receives OVERWRITE as false here. The caller's overwrite
                // flag only decides whether the cache check above is skipped.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.devman.app.extra.UNACCEPTABLE_MIME_TYPES",list);
                startService(downloaderIntent); 
                return true;
        	}
        }
        return false;
    }
	/**
	 * Only a DOWNLOADING entry causes a cancel request. QUEUED and every other status return
	 * without action. The status changes later, when FileDownloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	public void cancelDownload(String filename) {
        if (cache!=null && filename!=null && filename.length()>0) {
        	CacheState status = cache.getStatus(filename);
        	if (status == CacheState.QUEUED) {
        		// Queued downloads are left untouched
        	} else if (status==CacheState.DOWNLOADING) {
        		// Builds an explicit intent that carries both a cancel action and the
        		// FileDownloader component, with no data uri.
        		Intent downloaderIntent = new Intent("com.example.devman.app.FileDownloader.action.CANCEL"
        				,null
        				,getApplicationContext()
        				,FileDownloader.class);
        		downloaderIntent.putExtra(EXTRA_FROM_URI, filename);
        		// Cancel the download through the FileDownloader service
        		startService(downloaderIntent);
        	}
        }
    }
    /**
     * Returns true whenever storage is available and the cache holds a file for the uri, including
     * when its stored path is empty. Returns false otherwise. An existing file is removed
     * asynchronously by DeleteTask, and DeleteCallback receives the service, the uri and the path.
     */
    public boolean deleteAudio(String filename) {
        if (cache!=null && filename!=null && filename.length()>0) {
        	if (StorageCheck.isAvailable() && cache.hasCachedFile(filename)) {
            	String mFilename = cache.getFilePath(filename);
            	if (mFilename != null && mFilename.length() > 0) {
                	File mFile = new File( mFilename );    		
                	if (mFile.exists()) {
                    	DeleteTask task = new DeleteTask(new DeleteCallback(this,filename,mFilename));
                		task.execute(mFilename);
                    	return true;
                	} else {
                		// If the file is already missing, the entry is marked incomplete and READY
                		// at once, with no task started.
                		cache.setCompleted(filename,false);
                		cache.setStatus(filename,CacheState.READY);
                	}
            	}
            	return true;
        	}
        }
        return false;
    }
	
    @Override
    public void setListener(CacheListener listener) {
    	// Stores the external listener only. The map's own listener stays the ServiceCacheListener
    	// set in onCreate or after a load.
    	this.listener = listener;
    }
    /**
     * Every outgoing broadcast is an implicit intent carrying CATEGORY_DEFAULT, sent with
     * sendBroadcast.
     */
    void broadcastLoaded(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(broadcast);
    }
    void broadcastSaved(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(broadcast);
    }
    void broadcastStatusChange(String filename, CacheState status) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum name, so a receiver can rebuild it with
        // CacheState.valueOf. The file goes under EXTRA_FILE, not EXTRA_FILENAME.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, filename);
    	sendBroadcast(broadcast);
    }
    void broadcastDownloading(String uri, String filePath) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_DOWNLOADING);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_FROM_URI, uri);
        completeIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(completeIntent);
    }
    void broadcastDownloaded(String uri, String filePath, boolean autoplay) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_DOWNLOADED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_FROM_URI, uri);
        completeIntent.putExtra(EXTRA_TO_PATH, filePath);
        completeIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(completeIntent);
    }
    void broadcastDeleted(String uri, String filePath) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_DELETED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_FROM_URI, uri);
        completeIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(completeIntent);
    }
    
    /**
     * Used for both loader and saver cancellations. The file name alone does not say which
     * operation was cancelled.
     */
    void broadcastCancelled(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(broadcast);
    }
    
    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell which file failed.
     */
    void broadcastError() {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
    	sendBroadcast(broadcast);
    }

    /**
     * All three error broadcasts share BROADCAST_ERROR and differ only in their extras. Listeners
     * must therefore accept a missing EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String filename,String str) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_ERROR_MESSAGE, str);
        completeIntent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(completeIntent);
    }
    void broadcastFileError(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, filename);
    	sendBroadcast(broadcast);
    }

    @Override
    public boolean hasCachedFile(String filename) {
        return cache!=null?cache.hasCachedFile(filename):false;
    }

    @Override
    public boolean hasItem(String filename) {
        return cache!=null?cache.hasItem(filename):false;
    }

    @Override
    public CacheState getStatus(String filename) {
        return cache!=null?cache.getStatus(filename):CacheState.NONE;
    }

    @Override
    public int getPosition(String filename) {
        // -1 stands for no position when there is no cache.
        return cache!=null?cache.getPosition(filename):-1;
    }

    @Override
    public String getFilePath(String file) {
        return cache!=null?cache.getFilePath(file):"";
    }

    @Override
    public String getPartialPath(String file) {
        return cache!=null?cache.getPartialPath(file):"";
    }

    @Override
    public String getDownloadPath(String file) {
        return cache!=null?cache.getDownloadPath(file):"";
    }

    @Override
    public CacheItem getItem(String filename) {
        return cache!=null?cache.getItem(filename):CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cache!=null?cache.getCacheDirectory():"";
    }

    @Override
    public void setStatus(String filename, CacheState status) {
        // Like the other setters, this does nothing once onDestroy has set cache to null.
        if (cache!=null)
        	cache.setStatus(filename, status);
    }

    @Override
    public void setPositionStatus(String filename, int position, CacheState status) {
        if (cache!=null)
        	cache.setPositionStatus(filename, position, status);
    }

    @Override
    public void setPosition(String filename, int position) {
        if (cache!=null)
        	cache.setPosition(filename, position);
    }

    @Override
    public void setPath(String filename, String path) {
        if (cache!=null)
        	cache.setPath(filename, path);
    }

    @Override
    public void setCompleted(String filename, boolean completed) {
        if (cache!=null)
        	cache.setCompleted(filename, completed);
    }

    /**
     * A static nested class that holds the service explicitly. It acts only on broadcasts whose
     * file name equals loadingFile, so results for other or outdated loads are ignored.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.devman.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.loadingFile)))
                {
                    this.service.loadedFile = filename;
                    // Replaces the whole map with the one the loader sends back. The next line
                    // gives it a ServiceCacheListener so its changes report back to the service,
                    // like the map created in onCreate.
                    this.service.cache = intent.getParcelableExtra("com.example.devman.app.extra.AUDIO_CACHE");
                    // Clears a switch waiting for this same file.
                    if (filename.equals(this.service.pendingFile))
                        this.service.pendingFile = "";
                    this.service.cache.setListener(new ServiceCacheListener(this.service));
                    this.service.broadcastLoaded(filename);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
            else if ("com.example.devman.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.loadingFile)))
                {
                    this.service.broadcastCancelled(filename);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
            else if ("com.example.devman.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // A failed load leaves loadedFile and the current map unchanged. broadcastError
                // sends an empty file name.
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.loadingFile)))
                {
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
        }

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }
    }

    /**
     * For the file in savingFile, each outcome (SAVED, CANCELLED or ERROR) clears save tracking
     * and then starts any pending load. This is the second half of the save-then-load switch begun
     * by selectAudio.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.devman.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.savingFile)))
                {
                    this.service.broadcastSaved(filename);
                    this.service.saving = false;
                    this.service.savingFile = "";
                    // Example: with savingFile "a.dat" and pendingFile "b.dat", SAVED for "a.dat"
                    // broadcasts SAVED and then calls loadCache("b.dat"). loadCache already
                    // empties pendingFile, and the next line empties it again.
                    if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                    {
                        this.service.loadCache(this.service.pendingFile);
                        this.service.pendingFile = "";
                    }
                }
            }
            else if ("com.example.devman.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.savingFile)))
                {
                    this.service.broadcastCancelled(filename);
                    this.service.saving = false;
                    this.service.savingFile = "";
                    // A cancelled save still goes on to the pending load, so the switch finishes
                    // without the earlier file being written.
                    if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                    {
                        this.service.loadCache(this.service.pendingFile);
                        this.service.pendingFile = "";
                    }
                }
            }
            else if ("com.example.devman.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.savingFile)))
                {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFile = "";
                    // The same applies after a save error: the pending file is loaded regardless.
                    if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                    {
                        this.service.loadCache(this.service.pendingFile);
                        this.service.pendingFile = "";
                    }
                }
            }
        }

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }
    }

    /**
     * Events are acted on only for a non-empty uri that the cache has an entry for. Downloads
     * started elsewhere or already removed are ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.devman.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
                {
                    String filePath = intent.getStringExtra("com.example.devman.app.extra.TO_PATH");
                    this.service.cache.setStatus(from, CacheState.DOWNLOADING);
                    this.service.broadcastDownloading(from, filePath);
                }
            }
            if ("com.example.devman.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
                {
                    String filePath = intent.getStringExtra("com.example.devman.app.extra.TO_PATH");
                    // The completed flag is set before the status becomes DOWNLOADED, so it is
                    // already in place when the status change is applied.
                    this.service.cache.setCompleted(from, true);
                    this.service.cache.setStatus(from, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.devman.app.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(from, filePath, autoplay);
                }
            }
            else if ("com.example.devman.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
                // A cancellation only updates the status. This receiver sends no broadcast of its
                // own for it.
                if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
                    this.service.cache.setStatus(from, CacheState.CANCELLED);
            }
            else if ("com.example.devman.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
                {
                    this.service.cache.setStatus(from, CacheState.ERROR);
                    String error = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
                    // When a message is present it is passed to broadcastFileError and arrives
                    // under EXTRA_FILE. Without one, broadcastError sends an empty file name.
                    if ((error != null) && (error.length() > 0))
                        this.service.broadcastFileError(error);
                    else
                        this.service.broadcastError();
                }
            }
        }

        public FileDownloaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }
    }
}
