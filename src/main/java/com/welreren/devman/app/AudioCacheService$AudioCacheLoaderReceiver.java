package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. A reply counts only if its filename equals loadingFile, so
 * replies for anything other than the load in flight change nothing.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver 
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
        // The loaded map replaces the service's cache outright. It gets its own listener below,
        // because the one set in onCreate was on the old map.
        this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.example.devman.app.extra.AUDIO_CACHE"));
        if (filename.equals(this.service.pendingFile))
          this.service.pendingFile = "";
        this.service.cache.setListener(new LoaderCacheListener(this));
        this.service.broadcastLoaded(filename);
        // The flags are cleared only after the new cache is installed and announced.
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
      String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
      if ((filename != null) && (filename.equals(this.service.loadingFile)))
      {
        this.service.broadcastError();
        this.service.loading = false;
        this.service.loadingFile = "";
      }
    }
  }

  public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
}
