package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache statuses. URIs without a cache item are ignored, so
 * downloads for items no longer in the cache change nothing.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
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
        // Completion is recorded before the status moves to DOWNLOADED. By the time the status
        // reads DOWNLOADED, the item is already marked completed.
        this.service.cache.setCompleted(from, true);
        this.service.cache.setStatus(from, CacheState.DOWNLOADED);
        boolean autoplay = intent.getBooleanExtra("com.example.devman.app.extra.AUTOPLAY", false);
        this.service.broadcastDownloaded(from, filePath, autoplay);
      }
    }
    else if ("com.example.devman.app.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      // A cancelled download only changes the status here; no broadcast is sent from this branch.
      String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
      if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
        this.service.cache.setStatus(from, CacheState.CANCELLED);
    }
    else if ("com.example.devman.app.FileDownloader.broadcast.ERROR".equals(action))
    {
      String from = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
      if ((from != null) && (from.length() > 0) && (this.service.cache.hasItem(from)))
      {
        // The status is set to ERROR before either error broadcast goes out. A non-empty message
        // selects broadcastFileError; otherwise the generic broadcast is sent.
        this.service.cache.setStatus(from, CacheState.ERROR);
        String error = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
        if ((error != null) && (error.length() > 0))
          this.service.broadcastFileError(error);
        else
          this.service.broadcastError();
      }
    }
  }

  public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
  {
    super();
    this.service = service;
  }
}
