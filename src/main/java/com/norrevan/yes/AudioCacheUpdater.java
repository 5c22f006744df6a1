package com.norrevan.yes;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. Action SET_DOWNLOADED with
 * extras AUDIO_CACHE_FILENAME, KEY and PATH marks KEY as downloaded at PATH in that file's map (the
 * registered one, else the one on disk, else a new one) and saves it; broadcasts SAVED, CANCELLED or
 * ERROR with all the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.norrevan.yes.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.norrevan.yes.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.norrevan.yes.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norrevan.yes.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setPath(key, intent.getStringExtra("com.norrevan.yes.extra.PATH"));
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                map.save(this, name);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }
}
