package com.norrevan.yes;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of a cache file (extra FILENAME) to the app-private file of that name and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.norrevan.yes.extra.FILENAME";
    private static final String BROADCAST = "com.norrevan.yes.AudioCacheSaver.broadcast.";

    /** Set when the service is destroyed; work still to be committed is then dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once: this shows a
     * plain notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_cache_updating))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    /** Sends a local broadcast of action that carries the extras of the given intent. */
    static void broadcast(Context context, String action, Intent extras) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(name);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, name);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, BROADCAST + result, intent);
    }
}
