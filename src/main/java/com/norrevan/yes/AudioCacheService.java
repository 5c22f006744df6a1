/*
 * Runs an Android service that keeps the cache map of downloaded audio for one current cache file
 * and hands the actual work to other services: FileDownloader downloads, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads into a cache
 * file that is not current. Requests come in as binder calls or as actions in onStartCommand.
 * Results come back as local broadcasts that four inner receivers, registered in onCreate, turn
 * into map updates and outgoing broadcasts. Besides the current map (cacheMap for currentFile), a
 * static registry keeps maps by cache file name and is readable through getMap. Each started
 * download holds the service in the foreground with a progress notification until the receivers
 * have counted it back off. When the count reaches zero, the map is saved if lastChangeTime is
 * newer than lastSaveTime.
 */
package com.norrevan.yes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.norrevan.yes.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Set in onCreate. Every outgoing broadcast and all four receivers go through this in-process
     * manager, so none of these broadcasts leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is cacheMap; empty until switchTo sets it. Download intents
     * carry it so the receivers can tell whether a result still belongs to the current map.
     */
    String currentFile = "";
    /**
     * lastChangeTime is stamped by each status change and each completed load. savingTime is the
     * start of the running save and becomes lastSaveTime when that save reports SAVED; hasChanges
     * compares the two.
     */
    private long lastSaveTime, lastChangeTime, savingTime;
    /**
     * loadingFile and savingFile hold the file a loader or saver is busy with, or empty when idle,
     * so duplicate requests are dropped and result broadcasts for other files are ignored.
     * pendingLoad names a file to load once the running save ends.
     */
    private String loadingFile, savingFile, pendingLoad = "";
    /**
     * Extra listener that statusListener forwards each change to after broadcasting it; null means
     * none.
     */
    private StatusListener listener;
    /**
     * URIs handed to FileDownloader that have not yet finished, been cancelled or failed. Created
     * lazily by addPending and set back to null when the last one is removed, so isPending treats
     * null and empty alike.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. The receivers floor it at zero,
     * and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Registry of maps keyed by cache file name, shared by every instance of this class and safe
     * for concurrent access as a ConcurrentHashMap. It is created on the first register call, so
     * getMap returns null before that.
     */
    private static Map<String, AudioCacheMap> instances;
    /**
     * Created once by getNotificationBuilder and reused, so each download and progress update
     * edits the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * formatted message. switchTo and the loader receiver attach it to each map that becomes
     * current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String fullPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, fullPath);
            } else {
                broadcastFailed(fileName, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Starting map before any file is switched to. onCreate gives it statusListener, and switchTo
     * replaces it with the map for a named file.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stamps lastChangeTime so that hasChanges turns true. Then it sends a STATUS_CHANGE broadcast
     * with the key and the state's enum name, and finally forwards the change to listener if one
     * is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItemState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.norrevan.yes.extra.STATUS", newStatus.name());
            broadcastIntent.putExtra("com.norrevan.yes.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Adds or replaces the map under a cache file name, or removes the entry when map is null. A
     * null or empty name is ignored, so the registry never holds an empty key.
     */
    public static void register(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (instances == null) {
                instances = new ConcurrentHashMap<>();
            }
            if (instances != null) {
                if (map != null) {
                    instances.put(cacheFilename, map);
                } else {
                    instances.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the file name in the
     * service's private preferences, and gives false when it was never set. cacheFilename must not
     * be null, since length() is called on it directly.
     */
    static boolean isNotFound(Context context, String cacheFilename) {
        if (cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        return false;
    }

    /**
     * Saves the current map under currentFile only when hasChanges is true. It runs when the last
     * active download is released and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Starts an AudioCacheSaver run for one file. The map is registered under the name before the
     * saver starts, and only the name travels in the intent. A request for the file already being
     * saved is dropped. savingTime is taken here, so a change made while the save runs is newer
     * than the lastSaveTime set on SAVED and still counts.
     */
    private void saveCache(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0 && map != null && !cacheFilename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            register(cacheFilename, map);
            intent.putExtra("com.norrevan.yes.extra.FILENAME", cacheFilename);
            savingFile = cacheFilename;
            savingTime = System.currentTimeMillis();
            // On API 26 and later, a service started this way must call startForeground shortly
            // after it starts, which is up to AudioCacheSaver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any register call, or when nothing is
     * registered under the name. switchTo treats null as a sign to start a load from storage.
     */
    public static AudioCacheMap getMap(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && instances != null) {
            return instances.get(cacheFilename);
        }
        return null;
    }

    /**
     * Sets the flag that isNotFound reads. apply writes to disk in the background but updates the
     * in-memory preferences at once, so an immediate isNotFound already sees true.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanges() {
        // Both times start at zero, so nothing counts as changed until a status change or a load
        // sets lastChangeTime. A finished save sets lastSaveTime to the time it started, which
        // makes this false until the next change (a change made while it ran stays counted).
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the shared builder on first use on the "audio_cache" channel, which onCreate creates
     * on API 26 and later. Later callers change only the text and progress, so the title, icon and
     * ongoing flag stay fixed. setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics mean a URI added twice, once by startDownload and again by the DOWNLOADING
     * broadcast, is still stored once.
     */
    private void addPending(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, for failures not tied to one key: a
     * failed load or save, or a download error that came without text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current map under whatever name is given. onStartCommand uses it for SAVE_CACHE.
     */
    final void saveFile(String cacheFilename) {
        saveCache(cacheFilename, cacheMap);
    }

    /**
     * This method and the setters and getters below delegate to the current map. They do nothing,
     * or return an empty default, once onDestroy has set cacheMap to null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    /**
     * DOWNLOADED broadcast that pairs the requested URI with the local file it was stored in. It
     * is sent for downloads into the current map and for ones recorded through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String requestedUri, String cachedFilePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FROM_URI", requestedUri);
        broadcastIntent.putExtra("com.norrevan.yes.extra.TO_PATH", cachedFilePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes newFile the current cache file. With no registered map, a fresh empty map is
     * registered and a load is started, and the loaded data arrives later through the loader
     * receiver. With a registered map, this service's listeners are attached, and when merge is
     * true the previous map's entries are merged in before it becomes current. Example:
     * switchTo("b", false) with nothing under "b" shows an empty map; the later LOADED broadcast
     * for "b" calls switchTo("b", true), which then finds the map registered under "b".
     */
    final void switchTo(String newFile, boolean merge) {
        AudioCacheMap existingMap = getMap(newFile);
        if (existingMap == null) {
            // The fresh map gets deleteListener through its constructor and statusListener right
            // after, so both are set before the load is started.
            cacheMap = new AudioCacheMap(this.deleteListener);
            cacheMap.statusListener = this.statusListener;
            register(newFile, cacheMap);
            loadFile(newFile);
        } else {
            existingMap.deleteListener = this.deleteListener;
            existingMap.statusListener = this.statusListener;
            // Merging is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (merge && cacheMap != null && existingMap != cacheMap) {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }
        // currentFile changes only after the map is in place, so a download started from now on
        // carries the new name.
        currentFile = newFile;
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists (reported as
     * ALREADY_IN_CACHE and marked READY), or when a new download was handed to FileDownloader.
     * Returns false for a null or empty URI, for a missing map, or when NetworkChecker.isOnline()
     * is false. force skips the cache check, so an existing entry is downloaded again to a newly
     * generated path.
     */
    public final boolean startDownload(String sourceUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns true at once, before the null and empty checks, and starts nothing
        // new.
        if (isPending(sourceUri)) return true;
        if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
            // A cached entry whose file has disappeared falls through and is downloaded again.
            if (!force && cacheMap.isCached(sourceUri)) {
                final String destFilePath = cacheMap.getFilePath(sourceUri);
                final File destFile = new File(destFilePath);
                if (destFile.exists()) {
                    cacheMap.setState(sourceUri, CacheItemState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norrevan.yes.extra.FROM_URI", sourceUri);
                    broadcastIntent.putExtra("com.norrevan.yes.extra.TO_PATH", destFilePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Offline requests return false without touching the map's state.
            if (NetworkChecker.isOnline()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download that is started counts one active download (a cached file or no
                // network starts none, so no receiver would take it back off). The receivers take
                // it back off and leave the foreground state only when the count reaches zero.
                activeDownloads += 1;
                // Every download calls startForeground with the same notification id, so repeated
                // calls update one notification rather than adding more.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(sourceUri, CacheItemState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // A new path is generated and stored in the map before the intent is built, so the
                // TO_PATH sent is the path just recorded.
                String cachedFilePath = cacheMap.generatePath(sourceUri);
                cacheMap.setPath(sourceUri, cachedFilePath);
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.norrevan.yes.extra.FROM_URI", sourceUri);
                downloadIntent.putExtra("com.norrevan.yes.extra.TO_PATH", cacheMap.getFilePath(sourceUri));
                downloadIntent.putExtra("com.norrevan.yes.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.norrevan.yes.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download and comes back in each
                // FileDownloader broadcast. FileDownloaderReceiver compares it with currentFile to
                // tell whether the download still belongs to the current map after a switch.
                downloadIntent.putExtra("com.norrevan.yes.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.norrevan.yes.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always false here, even when force is true; force only decides
                // whether the cache check above is skipped.
                downloadIntent.putExtra("com.norrevan.yes.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.norrevan.yes.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);
                // Recording the URI as pending makes a repeat request return early at the top of
                // this method.
                addPending(sourceUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading; loadingFile is
     * reset by AudioCacheLoaderReceiver. Starting the file named by pendingLoad clears
     * pendingLoad, so the saver receiver does not start it a second time.
     */
    final void loadFile(String newFile) {
        if (newFile != null && newFile.length() > 0 && !newFile.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.norrevan.yes.extra.FILENAME", newFile);
            loadingFile = newFile;
            startService(intent);
            if (newFile.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * DELETED broadcast, sent both by the map's delete listener and by deleteCachedFile once
     * FileDeleteTask succeeds.
     */
    final void broadcastDeleted(String requestedUri, String cachedFilePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FROM_URI", requestedUri);
        broadcastIntent.putExtra("com.norrevan.yes.extra.TO_PATH", cachedFilePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * ERROR broadcast with a message and the key it concerns, unlike broadcastError, which sends
     * neither.
     */
    final void broadcastFailed(String key, String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.ERROR_MESSAGE", errorMsg);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False when nothing is pending, because pendingDownloads is null then, and false for a null
     * path.
     */
    final boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Plain download request: no forced download, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String sourceUri) {
        return startDownload(sourceUri, false, false, null);
    }

    /**
     * Needs NetworkChecker.isOnline() to be true. Returns true whenever the key is cached, even if
     * no file was on disk or the delete is still running; its outcome arrives later as DELETED or
     * ERROR. A file that is already gone is just marked not downloaded and READY, with no
     * broadcast. Returns false for a null or empty key, when offline, or when the key is not
     * cached.
     */
    public final boolean deleteCachedFile(String key) {
        boolean handled = false;
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isOnline()) {
            if (cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The result listener runs after FileDeleteTask finishes. It reads
                        // cacheMap at that moment, so it updates whichever map is current then.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setState(key, CacheItemState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFailed(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItemState.READY);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /** The path of a cache file name inside the cache map's directory. */
    public final String getCacheFilePath(String fileName) {
        // AudioCacheMap.directory is set in onCreate, so the result depends on the service having
        // been created.
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Gives an empty string, not null, once the map is gone.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * LOADED broadcast, sent both after a plain load of the current file and after a
     * merge-and-delete load.
     */
    final void broadcastLoaded(String newFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FILENAME", newFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both load and save cancellations, so listeners get only the file name, not which
     * operation stopped.
     */
    final void broadcastCancelled(String newFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norrevan.yes.extra.FILENAME", newFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind returns a new ServiceBinder given this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the shared state the rest depends on: the broadcast manager, NetworkChecker's
     * context, the cache directory, the notification channel on API 26 and later, and the four
     * receivers. Each receiver is registered only if its field is null, and registering the saver
     * and loader receivers resets savingFile and loadingFile to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        File cacheDir = getExternalFilesDir("audio_cache");
        // Uses the app's external files directory, or a private app directory when
        // getExternalFilesDir returns null. The field is static, so every map shares this one
        // directory.
        AudioCacheMap.directory = (cacheDir != null ? cacheDir : getDir("audio_cache", MODE_PRIVATE)).getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW with lights, vibration and the badge disabled keeps download
            // notifications quiet, and VISIBILITY_SECRET hides them on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY map is replaced with a fresh one before statusListener is
        // attached, so the listener is never set on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.deleteListener);
        }
        cacheMap.statusListener = this.statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norrevan.yes.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norrevan.yes.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norrevan.yes.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norrevan.yes.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norrevan.yes.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norrevan.yes.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norrevan.yes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norrevan.yes.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norrevan.yes.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norrevan.yes.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norrevan.yes.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, then starts a save if anything changed, then detaches the
     * listeners from the map, which may stay in the static registry, so it no longer calls into
     * this service. Because the saver receiver is already unregistered, the result of this last
     * save is not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // cacheMap and currentFile are still set at this point; the map is dropped only
        // afterwards.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Nothing from the cache is released on low memory; only the base behaviour runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; the intent and its action must be non-null, since both are
     * used directly. START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.norrevan.yes.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.norrevan.yes.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME and currentFile "a" saves the current map as
            // "a". If currentFile is empty too, saveCache gets a null or empty name and does
            // nothing.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFilename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasChanges is true; without it the
            // map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.norrevan.yes.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveFile(cacheFilename);
            }
        } else if (action.equals("com.norrevan.yes.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFilename = currentFile;
            }
            // Example: LOAD_CACHE with no FILENAME and currentFile "a" reloads "a"; an empty name
            // on both sides makes loadFile do nothing.
            loadFile(cacheFilename);
        } else if (action.equals("com.norrevan.yes.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.norrevan.yes.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.norrevan.yes.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norrevan.yes.extra.AUTOPLAY", false);
            // A missing AUTOPLAY_INTENT gives null, and startDownload then leaves that extra off
            // the download intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT");
            startDownload(key, force, autoplay, autoplayIntent);
        } else if (action.equals("com.norrevan.yes.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
            // The result of deleteCachedFile is dropped, so outcomes reach listeners only through
            // the DELETED and ERROR broadcasts.
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. Each outcome for a key that is still pending removes it from
     * pendingDownloads and releases one active download. On SAVED a DOWNLOADED broadcast goes out
     * whether or not the key was pending, and the autoplay intent fires if one is flagged.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrevan.yes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norrevan.yes.extra.KEY");
                if (key != null && key.length() > 0) {
                    String destFilePath = intent.getStringExtra("com.norrevan.yes.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.norrevan.yes.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped without error, and the
                                // DOWNLOADED broadcast still follows.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    boolean isActiveDownload = isPending(key);
                    if (isActiveDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, destFilePath);
                        // Example: with two downloads active and this one finishing, the count
                        // goes from 2 to 1 and the service stays in the foreground. The next
                        // release takes it to 0, saves if changed and removes the notification.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, destFilePath);
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norrevan.yes.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isActiveDownload = isPending(key);
                    if (isActiveDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norrevan.yes.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isActiveDownload = isPending(key);
                    if (isActiveDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the current map when their AUDIO_CACHE_FILENAME equals
     * currentFile or the URI is already in the map; otherwise the map is left alone. Each
     * finished, cancelled or failed download counted as active releases one unit of
     * activeDownloads. A finished download named for another cache file is also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such broadcasts apply only to URIs already in
            // the map.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.norrevan.yes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        final String destFilePath = intent.getStringExtra("com.norrevan.yes.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItemState.DOWNLOADING);
                        // Recording the URI as pending makes later DOWNLOADED, CANCELLED or ERROR
                        // broadcasts for it count as active.
                        addPending(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.norrevan.yes.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.norrevan.yes.extra.TO_PATH", destFilePath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.norrevan.yes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String destFilePath = intent.getStringExtra("com.norrevan.yes.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.norrevan.yes.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URI is removed below. A download for the current
                        // file counts as active even if it was never pending.
                        boolean isActiveDownload = isCurrentFile || isPending(uri);
                        // The URI leaves pendingDownloads whether or not it counted as active.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, destFilePath);
                        if (isActiveDownload) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the broadcast names another cache file, even if the branch
                    // above already applied the download to the current map. AudioCacheUpdater is
                    // started to record it under that file, and its SAVED, CANCELLED or ERROR
                    // broadcasts go to AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.norrevan.yes.extra.TO_PATH");
                        // the download belongs to another cache file: let the updater record it there
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent i = new Intent("com.norrevan.yes.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the broadcast's extras are copied first, so the three
                                // explicit puts below override copied values with the same keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.norrevan.yes.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            i.putExtra("com.norrevan.yes.extra.KEY", uri);
                            i.putExtra("com.norrevan.yes.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.norrevan.yes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        long bytesRead = intent.getLongExtra("com.norrevan.yes.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.norrevan.yes.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.norrevan.yes.extra.TO_PATH");
                        // Example: TO_PATH "dir/a.mp3" shows "a.mp3". A path with only backslashes
                        // is split at the last backslash, and a path with neither separator is
                        // shown whole.
                        String notificationContentText = "";
                        if (filePath != null) {
                            notificationContentText = filePath;
                            int slashIndex = filePath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filePath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                notificationContentText = filePath.substring(slashIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationContentText)
                                .setProgress((int)totalBytes, (int)bytesRead, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.norrevan.yes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        // The state becomes CANCELLED for any matching URI, but only an active
                        // download is released from the count.
                        cacheMap.setState(uri, CacheItemState.CANCELLED);
                        boolean isActiveDownload = isCurrentFile || isPending(uri);
                        if (isActiveDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.norrevan.yes.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.norrevan.yes.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        // A message, if present, goes out in an ERROR broadcast without a FILE
                        // extra; otherwise broadcastError sends one with an empty FILE.
                        cacheMap.setState(uri, CacheItemState.ERROR);
                        String errorMsg = intent.getStringExtra("com.norrevan.yes.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.norrevan.yes.extra.ERROR_MESSAGE", errorMsg);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isActiveDownload = isCurrentFile || isPending(uri);
                        if (isActiveDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, a loaded file other than the current one is
     * folded into the current cache. The current map's entries go into the loaded map, which
     * becomes current under currentFile; the source file is then deleted and flagged not found,
     * and its registry entry removed. Without that flag, a LOADED result counts only when it is
     * for currentFile, and switchTo installs it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrevan.yes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFile = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                if (newFile != null && newFile.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.yes.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (newFile != null && newFile.length() > 0 && !newFile.equals(currentFile)) {
                            AudioCacheMap newCacheMap = getMap(newFile);
                            if (newCacheMap != null) {
                                if (newCacheMap != null) {
                                    newCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                    newCacheMap.statusListener = AudioCacheService.this.statusListener;
                                    // Example: current file "a" with map A and loaded file "old"
                                    // with map B. B receives A's entries, B is registered as "a"
                                    // and becomes current, and "old" is deleted from storage and
                                    // removed from instances.
                                    if (newCacheMap != cacheMap && cacheMap != null) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCacheMap;
                                    AudioCacheService.register(currentFile, cacheMap);
                                }
                                // The source file is looked up by name in the app's private files
                                // directory through getFileStreamPath.
                                File destFile = getFileStreamPath(newFile);
                                final String destFilePath = destFile.getAbsolutePath();
                                if (destFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // not interested in the result
                                        }
                                    });
                                    task.execute(destFilePath);
                                }
                                // The flag is set even when no file existed, so isNotFound reports
                                // true for newFile from now on.
                                markNotFound(AudioCacheService.this, newFile);
                                if (newFile != null && newFile.length() > 0 && instances != null) {
                                    instances.remove(newFile);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merge changed the current map, so lastChangeTime moves forward
                            // and the next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(newFile);
                        }
                    } else {
                        // A LOADED result for a file that is no longer current is ignored, and
                        // loadingFile is left as it is.
                        if (newFile.equals(currentFile)) {
                            switchTo(newFile, true);
                            if (newFile.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(newFile);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newFile = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                // Only the load in progress is reported; a cancellation for any other file is
                // ignored.
                if (newFile != null && newFile.equals(loadingFile)) {
                    broadcastCancelled(newFile);
                    loadingFile = "";
                }
            } else if ("com.norrevan.yes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String newFile = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.yes.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only flagged so that isNotFound
                // is true for it, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, newFile);
                } else {
                    if (newFile != null && newFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newFile = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.yes.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && newFile != null && newFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile, so results for another or an already finished save are
     * ignored. Each outcome frees savingFile for the next saveCache and starts any pendingLoad,
     * but only SAVED moves lastSaveTime, to the time the save began.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrevan.yes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    // Example: a save starts at t=100, a status change comes at t=150 and SAVED
                    // arrives at t=200. lastSaveTime becomes 100, and lastChangeTime 150 is still
                    // newer, so hasChanges stays true.
                    lastSaveTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norrevan.yes.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norrevan.yes.extra.FILENAME", cacheFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // loadFile clears pendingLoad itself when it starts that file. The
                        // assignment after it also covers a pendingLoad that loadFile skipped
                        // because the file was already loading.
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastCancelled(cacheFilename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.norrevan.yes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.norrevan.yes.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
