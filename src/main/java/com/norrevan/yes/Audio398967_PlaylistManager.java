package com.norrevan.yes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts. The most recent status is kept in shared preferences.
 */
public class Audio398967_PlaylistManager extends IntentService {
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Name of the shared preferences holding the manager status.
     */
    private static final String PREFS_NAME = "com.norrevan.yes.Audio398967.PlaylistManager";
    /**
     * Local broadcast manager used for all result broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Action to load a playlist from a file.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.norrevan.yes.Audio398967.PlaylistManager.action.LOAD";
    /**
     * Action to expand the current playlist with tracks taken from string array resources.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.norrevan.yes.Audio398967.PlaylistManager.action.EXPAND";
    /**
     * Action to save the current playlist to a file.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.norrevan.yes.Audio398967.PlaylistManager.action.SAVE";
    /**
     * Action to interrupt any playlist operation in progress.
     */
    private static final String ACTION_CANCEL = "com.norrevan.yes.Audio398967.PlaylistManager.action.CANCEL";
    /**
     * Extra holding the name of a status value.
     */
    private static final String EXTRA_PLAYLIST_STATUS = "com.norrevan.yes.PlaylistManager.extra.STATUS";
    /**
     * Extra holding the file name of a playlist.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.norrevan.yes.PlaylistManager.extra.FILENAME";
    /**
     * Extra holding the id of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.norrevan.yes.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra holding the longest acceptable age of a loaded playlist, in milliseconds.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.norrevan.yes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra holding the resource id of the string array of track files.
     */
    private static final String EXTRA_PLAYLIST_FILES_RESID = "com.norrevan.yes.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra holding the resource id of the string array of track titles.
     */
    private static final String EXTRA_PLAYLIST_TITLES_RESID = "com.norrevan.yes.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra holding the resource id of the string array of track descriptions.
     */
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESID = "com.norrevan.yes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra holding the resource id of the string array of track types.
     */
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RESID = "com.norrevan.yes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra holding a boolean that is true if the playlist should be saved after expanding it.
     */
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.norrevan.yes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared preferences key of the most recent status of the playlist manager.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * Most recent status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancellation has been requested.
     */
    private volatile boolean cancelRequested;

    /**
     * Store used for the current load or save.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Builder used for the current expansion.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio398967_PlaylistManager() {
        super("Audio398967_PlaylistManager");
    }

    /**
     * Creates an intent for this service to perform action ACTION_LOAD_PLAYLIST with the given file name.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio398967_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        // Zero means no age limit in loadPlaylist, so a playlist started this way is accepted
        // however old it is. Without this extra the worker falls back to one day.
        serviceIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Load a playlist
     *
     * @param fileName           save name of playlist (no directory)
     * @param maxAgeMilliseconds maximum acceptable age of playlist in milliseconds (unlimited if not positive)
     * @return a playlist with that name whose save date is no more in the past than maxAgeMilliseconds.
     * Return value will be null if loading failed or was cancelled, or the file was saved in the future
     * or too long ago.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist rval = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled()) {
                    // A playlist whose save failed is not used.
                    if (!(playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED)) {
                        // Example: now = 100,000,000 and timestamp = 20,000,000 give age
                        // 80,000,000 ms, within the one-day default of 86,400,000.
                        long age = now - playlistStore.timestamp;
                        // Zero or a negative maximum accepts any age. Otherwise age must be
                        // between 0 and the maximum, so a file whose timestamp lies after now
                        // (negative age) counts as stale.
                        if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                            rval = new Playlist(playlistStore, this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(rval);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rval;
    }

    /**
     * Reads the playlist manager status from the shared preferences.
     *
     * @return UNKNOWN if no status is stored, else the stored status.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            String saved = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a name of
            // PlaylistStatus.
            rval = PlaylistStatus.valueOf(saved);
        }
        return rval;
    }

    public static String getActionPrefix() {
        return "com.norrevan.yes.Audio398967.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param playlistSave   playlist to save
     * @param fileNameToSave filename to save the playlist with.
     */
    private void savePlaylist(Playlist playlistSave, String fileNameToSave) {
        DataOutputStream dataOutput;
        if (playlistSave != null && fileNameToSave != null && !"".equals(fileNameToSave)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlistSave);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;
                dataOutput = null;
                try {
                    dataOutput = new DataOutputStream(new BufferedOutputStream
                            (this.openFileOutput(fileNameToSave, MODE_PRIVATE)));
                    playlistStore.write(dataOutput);
                    // SAVED is set only after write returns without an exception.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.SAVED;
                } catch (IOException e) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                    // Rethrown so that the outer handler skips the SAVED broadcast and falls
                    // through to the error status below.
                    throw e;
                } finally {
                    // The stream is flushed and closed even after a write error or a failed
                    // flush; an IOException from flush or close then replaces the original one
                    // and is caught by the outer handler.
                    if (dataOutput != null) {
                        try {
                            dataOutput.flush();
                        } finally {
                            dataOutput.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, fileNameToSave);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here is the only way to skip the ERROR_SAVING status and error
                // broadcast after it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Missing playlist or file name, or writing failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameToSave, null);
    }

    /**
     * Method to set playlist status
     *
     * @param status just-past status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored as well as kept in the field so that the static isExpanding and
        // similar checks can read it from any context without a service instance.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so the stored status has been updated by the time a
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * @param fileName               if non-null, attached as an extra.
     * @param playlistId if non-null, attached as an extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status field holds the most recent value set by setStatus, so listeners learn why
        // the operation failed.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist or null,
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Interrupts a load or expansion still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so that a file already being written is not cut
        // short by cancellation here; a cancel intent still marks the store directly in
        // onStartCommand.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING ||
                    playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING)) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.BUILDING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent may be null; if not, its action selects loading, expanding or saving
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                String fileName;
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                playlist = null;

                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as cancelled, not as not loaded.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason the load produced nothing, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before listeners hear of the
                            // load, so a receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand;
                String currentPlaylistId;
                // The expansion starts from whatever playlist was last set, whether by a load, an
                // earlier expansion or setCurrentPlaylist.
                playlistToExpand = getCurrentPlaylist(); // returns static
                if (playlistToExpand != null) {
                    currentPlaylistId = playlistToExpand.id;

                    // A missing extra gives resource id 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
                    String newFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null file name passes this test, yet savePlaylist rejects null and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(newFileName) &&
                            intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    Resources resources;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Reported once: the checks below would report it again as ERROR_EXPANDING.
                        return;
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder
                                    (playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The new builder carries over the source, fallback, category and
                                // options of the playlist being expanded, so only the tracks
                                // change.
                                playlistExpander.source
                                        = playlistToExpand.source;
                                playlistExpander.fallback = playlistToExpand.fallback;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.options = playlistToExpand.options;
                                playlistExpanded = playlistExpander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // Checked before the null result, since a cancelled build should be reported
                    // as cancelled, not as an expansion error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlistExpanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);

                        if (playlistExpanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before any save, so a later save intent writes the expanded tracks.
                            setCurrentPlaylist(playlistExpanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            // The save runs on the same worker thread, after the EXPANDED status
                            // and broadcast, and sets its own status.
                            savePlaylist(playlistExpanded, newFileName);
                        }
                    }

                } else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set at once so that isSavingOrExpanding reports true while the save
                // waits here; savePlaylist sets it again only when its arguments are usable.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread while onHandleIntent may still be busy on
                // the worker thread, so cancellation is signalled through these volatile fields
                // instead of waiting in the intent queue behind the running job.
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a store or builder
                // that is still loading or building.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it also reaches onHandleIntent once earlier
        // intents are done; there it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
