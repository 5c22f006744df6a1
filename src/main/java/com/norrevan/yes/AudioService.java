package com.norrevan.yes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets inside the playlist folder, files and
 * remote uris (a remote track held by the audio cache plays from its file). Driven by start
 * intents and by the bound screen; reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.norrevan.yes.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.norrevan.yes.audio.action.PAUSE";
    static final String ACTION_STOP = "com.norrevan.yes.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.norrevan.yes.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.norrevan.yes.audio.action.NEXT";
    static final String EXTRA = "com.norrevan.yes.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String BROADCAST = "com.norrevan.yes.broadcast.";

    /**
     * A stream that fails is prepared again this many times before playback stops with an error.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running instance, for the playlist manager's static calls from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Streaming retries made since a client last reset it.
     */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;
    /**
     * Id of the playlist whose loading a PLAY intent started, and the track to play from it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by the playlist manager once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist p) {
        playPending(p);
    }

    /**
     * Called by the playlist manager once it has expanded a playlist (p as it was before).
     */
    public static void onPlaylistExpanded(Playlist p) {
        playPending(p);
    }

    /**
     * Plays the pending track when p is the playlist a PLAY intent waits for.
     */
    private static void playPending(final Playlist p) {
        final AudioService service = instance;
        if ((service != null) && (p != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((p.id != null) && p.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(p);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (intent.getAction()) {
            case ACTION_PLAY:
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if ((id == null) || ((playlist != null) && id.equals(playlist.id))) {
                    play(index);
                } else if (loadIntent != null) {
                    // Another playlist: it is loaded first and handed back through onPlaylistLoaded.
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                if ((playlist != null) && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
                break;
            default:
                // START only brings the service up.
                break;
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /**
     * @param resume true lets playback paused by a passing loss of audio focus resume when focus
     *               returns; clients turn it off when the user takes over
     */
    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true while a remote track plays from the network (not from the audio cache)
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return the position in ms, -1 when no track is prepared
     */
    public int getPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, -1 when no track is prepared
     */
    public int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    /**
     * @return the current track's title (its uri when untitled), or the no-track text
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the list's current one (else the first in order) for an invalid
     * index. The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        if (!isStopped() && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (isPaused()) {
                startPlayer();
            }
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        prepare();
    }

    /**
     * Opens the current track in a new player and prepares it; onPrepared starts it.
     */
    private void prepare() {
        releasePlayer();
        String uri = currentItem.uri;
        String cachedPath = currentItem.isRemote() ? currentItem.getCachedPath() : null;
        streaming = currentItem.isRemote() && (cachedPath == null);
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (streaming) {
                player.setDataSource(this, Uri.parse(uri));
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource((cachedPath != null) ? cachedPath : AudioItem.normalizeUri(uri));
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void startPlayer() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * A failing stream is prepared again while retries are left; otherwise playback stops and the
     * error is reported.
     */
    private void fail() {
        if (streaming && (retryCount < MAX_RETRIES)) {
            retryCount++;
            prepare();
            return;
        }
        boolean live = currentItem.type.isLiveStream();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(live ? R.string.stream_is_not_playable : R.string.track_cannot_be_played)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlayer();
    }

    /**
     * Advances by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * A loss of audio focus pauses; after a passing loss playback resumes when focus returns.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                startPlayer();
            }
            autoResume = false;
        } else if (isPlaying()) {
            pause();
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
