package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every save outcome (saved, cancelled or error) frees savingFile and then starts any pending
 * load. This way a failed save never leaves a file switch stuck.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver 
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
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          // loadCache itself clears pendingFile only when it actually starts a load. The reset
          // below also covers the case where it returned early.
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
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          this.service.loadCache(this.service.pendingFile);
          this.service.pendingFile = "";
        }
      }
    }
  }

  public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
}
