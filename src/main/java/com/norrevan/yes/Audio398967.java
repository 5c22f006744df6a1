/*
 * Plays a list of audio tracks on one activity screen. It shows the tracks in a RecyclerView with
 * play, pause, previous, next, seek, shuffle and repeat controls, and each track has context
 * actions for playback, cache downloads, setting it as a system sound, sharing and viewing its
 * details. The playlist is built in onCreate from four resource arrays, or comes from
 * Audio398967_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * local broadcasts. onStart binds the playback and cache services and registers three receivers,
 * and onStop saves, unbinds and unregisters, so most handlers first test audioService and
 * audioCacheService for null. Commands reach AudioService as startService intents, its state
 * returns as broadcasts that AudioServiceReceiver applies to the controls, and shuffle and repeat
 * modes are kept in a named preferences file and copied onto both the activity's and the service's
 * playlist.
 */
package com.norrevan.yes;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons wired in onCreate. It is also the
 * PlaylistAdapter's row click listener and context menu creator, so row taps arrive in
 * onPlaylistItemClick and long presses in populateContextMenu. onContextItemSelected then decodes
 * the entry the user picked.
 */
public class Audio398967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAction,
     * which onActivityResult matches on. It is kept apart from the codes 1 to 3 that
     * requestRingtoneAction passes to requestPermissions, because those answers come back through
     * onRequestPermissionsResult instead.
     */
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track info
     * dialog, the refresh action state and the title text survive recreation. The string values
     * only need to be unique within the bundle.
     */
    private static final String LAST_TRACK_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Name given to each playlist this screen builds: the resource-array playlist in onCreate and
     * the seed playlist in expandPlaylist.
     */
    private static final String PLAYLIST_CLASS = "Audio398967/playlist_847407_631726_398967";

    private static boolean restoreEnabled = true;

    /**
     * getEventName lower-cases this category to build its event name.
     */
    private static final String EVENTS_CATEGORY = "Audio";

    /**
     * -1 means no accent color has been chosen yet. onCreate fills it from AccentColors, and both
     * share actions use its name as fallback text when no track text is available.
     */
    int accentColor = -1;

    /**
     * The system-sound request waiting on a permission step. The type is a context menu group 1, 2
     * or 3, the item is a playlist index, and both are -1 when nothing is pending. Every dialog
     * answer, activity result and permission result either acts on them or resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tints for the controls. applyColors recomputes both from the toolbar theme or a swatch
     * color, and the mode indicators use activeColor for an enabled mode and inactiveColor
     * otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected and onStop.
     * playTrack binds again only while it is false.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate the context menu entries and their handlers. While all of them are true,
     * every entry is offered except the ringtone entry on a device without a phone radio.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the paused-time blink: the blinker runnable shows the label when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the thread that built the activity.
     * showTrackInfo and the asset error path use it to run dialog and toast work there.
     */
    private final Handler mainHandler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the view, and onSaveInstanceState stores them so a recreated activity can show the
     * same dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up. It is saved in
     * the bundle, and a non-null restored value makes onCreate treat the track info as being
     * restored.
     */
    AudioItem pendingTrackItem;
    LoadTask trackInfoTask;
    /**
     * isNewTrackHtml compares a stream uri against this value. It is saved and restored with the
     * instance state.
     */
    volatile String lastTrackHtml;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh entry.
     * refreshInProgress remembers a spinner request made before the menu existed, so
     * onCreateOptionsMenu can show the spinner once the entry is available.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. refreshList
     * and onServiceConnected consume it, whichever first finds both a playlist and a service, and
     * reset it so it is used at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set to the cache service when it connects and back to null when it disconnects.
     */
    private AudioCache cacheSession;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when Playlist.isExpandable reports that the manager service builds the playlist. In
     * that case onCreate loads the JSON file, onRestart reloads or re-expands it and onStop saves
     * it, rather than building from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Refresh entry of the options menu. It is null before the menu is created or after the entry
     * was removed. The progress spinner is shown by expanding this entry's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shared by all instances of the screen; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts playback of the given index. The activity playlist's current index moves first, the
     * item is looked up through the adapter's playlist, and a play intent carrying TRACK_INDEX
     * goes to the service. Nothing plays when the adapter, its playlist, the item or the service
     * is missing, and recyclerView must already exist.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // Until refreshList has created the adapter there is no item here, so a tap or an autoplay
        // request that arrives that early does nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // A fresh user choice clears the service's retry count and turns off auto resume
                // before the play intent is sent.
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norrevan.yes.extra.TRACK_INDEX", track);
                startService(intent);
                // Dropping the cached title view makes the next updatePlayerControls find it again
                // and take the title from the service's now-playing text, because that method
                // replaces the title whenever titleView is null.
                titleView = null;
                // If the connection was lost, bind again and let onServiceConnected refresh the
                // controls; when still bound they are refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses,
     * then the uri if the item is remote. Example: title "Song", album "Live", year "1999" and no
     * artist give "Song (Live, 1999)"; with only an artist "Bob" the result is "Song (Bob)".
     * Without a title the uri stands alone, and the text is always wrapped in the listening_to
     * string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The album leads when it is present and the other fields follow after commas.
                // Without an album, the artist leads and the year follows. The year stands alone
                // only when it is the only field.
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemText += artist;
                            if (hasYear) {
                                itemText += ", " + year;
                            }
                        } else if (hasYear) {
                            itemText += year;
                        }
                    }
                    itemText += ")";
                }
                // A remote item's uri follows after a space, so the shared text also says where
                // the track can be found.
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
                trackText = itemText;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of setting a track as a system sound: it records the request, then makes sure
     * the storage write permission is held before calling setTrackAs. Context menu groups 1, 2 and
     * 3 map to setTrackAs types 1, 2 and 4. The group also serves as the permission request code,
     * so onRequestPermissionsResult repeats the same mapping once the user answers.
     */
    private void requestRingtoneAction(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog shows it first. OK
            // requests the permission, while Cancel, any other button and dismissal reset the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads the field rather than the parameter because
                                // it runs later. The field holds the type recorded above until the
                                // dialog is answered or a newer request replaces it.
                                ActivityCompat.requestPermissions(Audio398967.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already held, the action runs at once and the pending values are
            // reset, since no callback will follow.
            switch (type) {
                case 1:
                    setTrackAs(index, 1);
                    break;
                case 2:
                    setTrackAs(index, 2);
                    break;
                case 3:
                    setTrackAs(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the JSON playlist file, passing the largest age in
     * milliseconds it may accept. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.norrevan.yes.Audio398967.PlaylistManager.action.LOAD", null, this, Audio398967_PlaylistManager.class);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.FILENAME", "Audio398967_playlist.json");
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The loader callbacks call this with the fetched metadata, or with null when the load was
     * canceled. It first clears the task and the pending item, so the progress dialog's cancel
     * listener finds nothing to cancel and onSaveInstanceState stores no pending load. The dialog
     * switch itself is posted to mainHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than only dismissed, so a later
                    // showDialog(3) creates it again and onPrepareDialog starts a fresh load.
                    Audio398967.this.removeDialog(3);
                    String newline, metadataText;
                    // TrackInfo.empty() is compared by reference and treated like null: only the
                    // item title and description are shown.
                    if ((trackInfo != null) && trackInfo != TrackInfo.empty()) {
                        newline = System.getProperty("line.separator");
                        // The stream's own title, when present, follows the item title after a
                        // blank line. The status, the listener counts, the peak, the maximum and
                        // the bitrate each take their own line in the metadata section.
                        trackInfoTitle = (trackInfo.getTitle().length() > 0 ? item.title + newline + newline + trackInfo.getTitle() : item.title);
                        metadataText = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadataText += newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        metadataText += newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        metadataText += newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        metadataText += newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections,
                    // and the scroll offset starts again at 0 for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps whatever drawable is already set.
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be separate objects. It then updates the indicator, stores the mode name under
     * PLAYLIST_MODE, and shows the message when one is given; the menu callers pass null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // When shuffling, the service playlist takes a copy of the activity's new order so the
        // list and the player follow one sequence. This happens only if the sizes agree or the
        // service list is empty. Example: a 10-entry order is copied onto a service list of 10
        // items, but against a service list of 8 items the service shuffles on its own.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copyOrder = false;
                if (playlist != null) {
                    if ((playlist != null) && (playlist.order != null)) {
                        if ((p.items == null) || (p.items.size() == 0) || (playlist.order.size() == p.items.size())) {
                            p.order = new ArrayList<>(playlist.order);
                            copyOrder = true;
                        }
                    }
                }
                if (!copyOrder) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // getShuffleMode and onPrepareOptionsMenu read this stored name back, so the
                // chosen mode outlives the screen.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable tinted with inactiveColor. ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS to the plain one, and both end tinted
     * with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primaryColor);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through setRepeatMode and to the activity's playlist
     * field. It then updates the indicator, stores the name under REPEAT_MODE, and shows the
     * message when one is given; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener, which tells them apart by
     * its which argument. The cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The argument is true when the service is playing. Even then, the pause button replaces the
     * play button only when the service plays this activity's playlist. Example: a Preparing
     * broadcast passes true and shows pause, while a Paused or Stopped broadcast passes false and
     * shows play.
     */
    private void updatePlayPauseButtons(boolean showPlay) {
        boolean shouldPause = (showPlay && isPlayingCurrentPlaylist());

        // Both buttons are looked up on first use and cached in fields; onCreate may already have
        // filled them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached file counts as present only when the cache service is connected, the name is
     * non-empty and a file exists at the path the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True when a non-null uri differs from lastTrackHtml. While lastTrackHtml is null every
     * non-null uri counts as new, and a null uri never does. onPrepareDialog fetches stream
     * metadata only for a new uri.
     */
    private boolean isNewTrackHtml(String text) {
        if (text == null) {
            return false;
        }
        return !text.equals(lastTrackHtml);
    }

    /**
     * First step when the app may not change system settings. OK opens the system's write-settings
     * screen for this package, and the answer comes back through onActivityResult, which continues
     * with requestRingtoneAction using the pending values. Cancel and dismissal reset them.
     */
    private void requestWriteSettingsAction(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norrevan.yes"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Replaces the service playlist, keeping its current track and player state where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a service and a new playlist exist. When the service holds
        // no playlist, the new one is installed directly, with no index or state transfer.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                Playlist current = playlist;
                // same turns false when the activity's previous playlist differs from the
                // service's one both by identity and in any listed field, or when there was no
                // previous playlist.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.status, current.status)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.order, current.order)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the service held a different list than the activity did, the new list
                // replaces it only if isSameAs says it is the same playlist. Otherwise the method
                // returns early and the service keeps its playlist.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the track being played.
                    // Otherwise the track is searched for in the new list, first by equals and
                    // then by a case-insensitive uri match. Example: the service plays a track at
                    // index 3 that the new list holds at index 5, so the index becomes 5; a track
                    // absent from the new list leaves -1, and no index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, whether or not its index
                // was remapped.
                newPlaylist.playerState = audioService.getState();
            }
            // Installing the list also clears the service's retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Derives activeColor from the given color, or from the toolbar theme's text color when the
     * color is -1, and derives inactiveColor from the toolbar theme. Without a toolbar theme,
     * activeColor keeps its previous value and inactiveColor equals it. Play, pause, previous,
     * next and the title and time labels take the active tint. Both mode indicators start with the
     * inactive tint until updateShuffleIndicator and updateRepeatIndicator set their real state.
     */
    private void applyColors(int color) {
        int mainColor = color;
        if (mainColor == -1) {
            int toolbarId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarId));
                activeColor = mainColor;
            }
        } else {
            activeColor = mainColor;
        }
        inactiveColor = activeColor;
        int toolbarId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarId), activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a track as a ringtone (1), notification sound (2) or alarm sound (4).
     * It checks in order that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for a ringtone, that the device has a
     * phone radio; each failure shows a long toast. The item, the playlist folder and the type
     * then go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int asType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(asType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(asType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones are refused when isCellularPhone is false, while notification and
                // alarm sounds are still allowed.
                if (!isCellularPhone() && (asType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norrevan.yes.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.norrevan.yes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.norrevan.yes.SetRingtoneService.RINGTONE_TYPE", asType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is found on first use and cached. onStop does not clear this field or
     * currentTimeView, unlike titleView and seekBar.
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String duration) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    /**
     * Example: EVENTS_CATEGORY "Audio" gives "audio_event".
     */
    private String getEventName() {
        return EVENTS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Maps a setTrackAs type to the name shown in its error toasts. Every caller in this class
     * passes 1, 2 or 4, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because the later comparisons with the
     * no_track string and the saved state read the field, not the view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards. Before the intent is sent, the manager's current playlist is replaced by an
     * empty one carrying this screen's name, source, modes and id. The spinner starts here and
     * stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrevan.yes.Audio398967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio398967_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_CLASS;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio398967_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio398967_track_files);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio398967_track_titles);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio398967_track_descriptions);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio398967_track_types);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.FILENAME", "Audio398967_playlist.json");
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then scrolls to the position stored by savePlaybackState. It also consumes a
     * pending autoplay request, playing it only when the service is stopped or is paused on
     * another playlist, so playback in progress is not interrupted. The request is cleared either
     * way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean shouldPlay = false;
            // Example: with autoPlayTrack 2 while the service plays another list, neither
            // isStopped nor isPaused holds, so nothing plays and autoPlayTrack still returns to
            // -1.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = isPlayingCurrentPlaylist();
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentPlaylist = isPlayingCurrentPlaylist();
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity file returned by getPreferences.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.norrevan.yes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name decides the mode, with OFF when nothing is stored. The playlist and service
     * fallbacks apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position, the player state and the current index in the per-activity
     * preferences, where refreshList reads listIndex back. Nothing is written when the layout
     * manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and position 0 is stored
            // instead.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service reference exists and its playlist is this activity's playlist by
     * isSameAs. The controls, the receivers and the context menu use it to ignore playback of
     * other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From API 23 the app needs the user's consent to change system settings. Earlier releases
     * have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device without a
     * cellular radio, makes this false, which hides and refuses the ringtone option.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu entry exists, the spinner shows at once; otherwise refreshInProgress makes
     * onCreateOptionsMenu show it later. The flag is also saved in the bundle, so a recreated
     * activity brings the spinner back.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Returns the seek bar and the current time label to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner and clears the deferred flag, so onCreateOptionsMenu will not show the
     * spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, labels, title and buttons in line with the service. When the service
     * plays this activity's playlist, the bar is enabled and shows position and duration;
     * otherwise everything returns to the empty state with the no_track title. Callers include
     * onStart, the service connection, the playlist receiver and the Playing broadcast.
     */
    private void updatePlayerControls() {
        // The bar is looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingService = (audioService != null) && isPlayingCurrentPlaylist();
            if (playingService) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is stored,
                    // or the text is still no_track, so an error message or a newer now-playing
                    // text is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackText = audioService.getNowPlayingText();
                        setTrackTitle(trackText);
                    }
                    String curPos;
                    int pos = audioService.getPosition();
                    // -1 from the service means there is no position, which is shown as 0 and
                    // "0:00"; any other position is formatted by TimeFormatter.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curPos = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        curPos = "0:00";
                    }
                    setCurrentTime(curPos);
                    String duration = "0:00";
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        duration = TimeFormatter.format(pos);
                    }
                    setTotalTime(duration);
                    boolean isPlaying = audioService.isPlaying();
                    // While playing, progressUpdater starts a one-second refresh loop that
                    // reschedules itself.
                    if (isPlaying) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek, and only when the service plays this playlist;
                // the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String curPos = TimeFormatter.format(progress);
                            setCurrentTime(curPos);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Without playback of this list the controls are reset and the list is redrawn so
                // no row keeps a playing state. recyclerView must exist here.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist before SAVE is sent,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norrevan.yes.Audio398967.PlaylistManager.action.SAVE", null, this, Audio398967_PlaylistManager.class);
        intent.putExtra("com.norrevan.yes.PlaylistManager.extra.FILENAME", "Audio398967_playlist.json");
        Audio398967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connect, the service reference is taken from the binder, the controls are refreshed, and
     * a paused track of this playlist starts the blink. The playlists are then reconciled: an
     * empty service receives this one, and a service holding the same playlist shares its instance
     * with the activity and the adapter, so both work on one object. A different playlist in the
     * service is left alone. Last, any pending autoplay request is played.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.getCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(p);
                    if (samePlaylist) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Unlike refreshList, autoplay here does not check whether the service is stopped
                // or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file, entries from this
     * screen's own cache file are merged into it, and a CacheSyncTask is started to reconcile item
     * states with the files on storage.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    // When another file is current, its map is first registered under its name and
                    // saved before the switch, so those entries are kept. With no current file the
                    // switch passes true, otherwise false.
                    if (!cacheFile.equals(audioCacheService.currentFile)) {
                        if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0)) {
                            audioCacheService.switchTo(cacheFile, true);
                        } else {
                            AudioCacheService.register(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.switchTo(cacheFile, false);
                        }
                    }
                } else {
                    audioCacheService.switchTo(cacheFile, false);
                }
            }
            // AudioCacheLoader does the merge and deletes the named file afterwards. The merge is
            // skipped when the service has marked the file as not found or is already using it.
            String mergeFile = "Audio398967_cache.dat";
            if (mergeFile.length() > 0) {
                if (!AudioCacheService.isNotFound(audioCacheService, mergeFile)) {
                    if (!mergeFile.equals(audioCacheService.currentFile)) {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.norrevan.yes.extra.FILENAME", mergeFile);
                        intent.putExtra("com.norrevan.yes.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            // A new sync task starts on every connect, and onStop cancels the one running.
            cacheSession = audioCacheService;
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio398967.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        // Each run alternates the label between visible and invisible. While no label view is
        // cached nothing changes and the phase stays as it was.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The running flag prevents a second post while the blinker is already scheduled; the first
     * toggle comes one interval later.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.intervalMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Nothing is stopped until the time label has been found. The label is left visible, so a stop
     * during the hidden phase does not leave it blank.
     */
    private void stopProgressBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.handler.removeCallbacks(progressBlinker.runnable);
            progressBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and label to the service position and, while the service is playing,
     * posts itself again one second later through the seek bar. The loop ends when the service
     * stops playing, the bar is gone or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String curPos = TimeFormatter.format(pos);
                    setCurrentTime(curPos);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    int updateTime = 1000;
                    seekBar.postDelayed(progressUpdater, updateTime);
                }
            }
        }
    };

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id for the action and its
     * item id for the track index, which onContextItemSelected decodes; nothing is added when the
     * index is invalid. Group 6 is track info, and groups 1 to 4 are ringtone, notification sound,
     * alarm sound and share, each behind its show flag.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            int trackInfoGroup = 6;
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(trackInfoGroup, index, 0, R.string.audio_context_menu_track_info);
                // 14/15 play, 16 pause, 17 stop, 18 rewind: pause, stop and rewind only for the
                // row that the service is playing.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
                    menu.add(audioService.isPlaying() ? 16 : 15, index, 0, audioService.isPlaying()
                            ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                // 11 download then play, 12 download, 13 cancel download, 19 delete download, as
                // the track's cache state allows.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    // A cached file takes precedence over a queued or running download. The state
                    // is read only while the cache service is connected.
                    CacheItem.CacheItemState state = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : null;
                    if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            boolean canRing = showRingtoneOption && isCellularPhone();
            if (canRing) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio398967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. If the permission is now granted and both
     * pending values are set, the flow continues to the storage permission step; a refusal resets
     * them. The superclass still sees every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                        requestRingtoneAction(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts at its
     * current index, or 0 without a playlist. Previous and next go to the service when it plays
     * this list; otherwise they only move the activity's own current index and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF; for example, ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.norrevan.yes.extra.TRACK_INDEX", index);
                intent.putExtra("com.norrevan.yes.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a context menu choice: the group id picks the action and the item id is the track
     * index, while an item id of -1 goes to the superclass. Most branches return true whether or
     * not they acted, so the choice is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // System sounds pass through up to two permission steps. Without write-settings
            // access, requestWriteSettingsAction asks first and onActivityResult continues; with
            // it, requestRingtoneAction checks the storage permission and calls setTrackAs.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(1, index);
                    } else {
                        requestWriteSettingsAction(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(2, index);
                    } else {
                        requestWriteSettingsAction(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(3, index);
                    } else {
                        requestWriteSettingsAction(3, index);
                    }
                    return true;
                }
                break;
            // Shares the selected track's text through ACTION_SEND; with no playlist or no item
            // only a toast appears.
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackText = buildNowPlayingText(track);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the item is stored in pendingTrackItem and the progress dialog (id 3) is
            // shown, so onPrepareDialog can start the matching loader.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                boolean shouldUpdate = false;
                Intent intent = null;
                switch (group) {
                    // Download only: the track is queued through the bound cache service, or
                    // through a DOWNLOAD intent with AUTOPLAY false when that service is not
                    // connected. Items that are not cacheable, or are live streams, are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if ((track != null) && (track.isCacheable() && !track.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(track.uri);
                                } else {
                                    intent = new Intent("com.norrevan.yes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norrevan.yes.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.norrevan.yes.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    // A cancel goes to FileDownloader only while the download is queued or
                    // running. It carries the uri, the current time and the cache file name.
                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String uri = track.uri;
                                if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                                    CacheItem.CacheItemState state = audioCacheService.cacheMap.getState(uri);
                                    if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
                                        Intent cancelIntent = new Intent("com.norrevan.yes.FileDownloader.action.CANCEL",
                                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.norrevan.yes.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.norrevan.yes.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.norrevan.yes.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                        audioCacheService.startService(cancelIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        return true;
                    // Download and play: the download gets a pending intent that plays this index
                    // in AudioService with the playlist id, the manager action prefix and the
                    // title, and that intent carries a second pending intent that loads the
                    // playlist file. Each pending intent gets its own request code from
                    // IdGenerator, because PendingIntent.getService returns an existing pending
                    // intent for an intent differing only in extras when the request code matches.
                    case 11:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if ((track != null) && (track.isCacheable() && !track.type.isLiveStream())) {
                                int requestId = IdGenerator.nextId();
                                String title = track.title;
                                Intent autoPlayIntent = new Intent("com.norrevan.yes.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.norrevan.yes.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.norrevan.yes.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.norrevan.yes.extra.PLAYLIST_ID", playlist.id);
                                }
                                String prefix = Audio398967_PlaylistManager.getActionPrefix();
                                autoPlayIntent.putExtra("com.norrevan.yes.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if ((title != null) && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.norrevan.yes.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio398967_PlaylistManager.createLoadIntent(this, "Audio398967_playlist.json");
                                int loadRequestId = IdGenerator.nextId();
                                int flags = 0;
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestId, loadIntent, flags);
                                autoPlayIntent.putExtra("com.norrevan.yes.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, flags);
                                if (autoPlayPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        intent = new Intent("com.norrevan.yes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.norrevan.yes.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.norrevan.yes.extra.AUTOPLAY", true);
                                        intent.putExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    // break reaches the shared ending after the inner switch,
                                    // which returns true.
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Delete download, either through the bound cache service or with a DELETE
                    // intent when that service is not connected.
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(track.uri);
                                } else {
                                    intent = new Intent("com.norrevan.yes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norrevan.yes.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    // Groups 14 and 15 both start the row's track through playTrack.
                    case 14:
                    case 15:
                        playTrack(index);
                        break;
                    // Pause here, and stop in group 17, act only when the row is the service's
                    // current track in this playlist.
                    case 16:
                        if (audioService != null) {
                            boolean isPlaylist = false;
                            if (playlist != null) {
                                isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            }
                            if (isPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    case 17:
                        if (audioService != null) {
                            boolean isPlaylist = false;
                            if (playlist != null) {
                                isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            }
                            if (isPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    // Rewind seeks to 0 when the row is the track playing. In both cases the cache
                    // service's stored progress for the track is reset to 0 and the list redrawn,
                    // but only while the cache service is connected, apart from the seek.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.getUri(index),
                                            0);
                                }
                                shouldUpdate = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.getUri(index),
                                            0);
                                    shouldUpdate = true;
                                }
                            }
                            if (shouldUpdate) {
                                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                                if (rvAdapter != null) {
                                    rvAdapter.notifyDataSetChanged();
                                }
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores the dialog and refresh state from the bundle,
     * and reads an autoplay request. It then obtains the playlist: through the manager service
     * when the playlist is expandable and the manager is idle, from the resource arrays when it is
     * not expandable, and from the manager's later broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio398967_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used here and in later methods without a null check, so the layout must
        // contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AccentColors.get(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the dialog was showing or a load was pending, which
        // changes the max age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastTrackHtml = savedInstanceState.getString(LAST_TRACK_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The first-track autoplay flag starts cleared on every creation.
        autoPlayPending = false;
        // While the manager is loading or expanding, no new request is made, and the playlist
        // arrives through PlaylistManagerReceiver.
        boolean loadingOrExpanding = Audio398967_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of one day. While the track info dialog is showing or being restored,
                // the load passes a max age of 0 instead.
                long maxAgeMillis = ((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_CLASS;
                builder.state = Playlist.PlaylistBuilder.BuilderState.LOADING;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Audio398967_track_files);
                String[] titles = res.getStringArray(R.array.Audio398967_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio398967_track_descriptions);
                String[] typeNames = res.getStringArray(R.array.Audio398967_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.LOADING;
                fill:
                {
                    // The four arrays must be non-null and of one length; otherwise items stay
                    // null, yet the playlist is still marked loaded. Example: 3 files, 3 titles
                    // and 3 descriptions with 2 type names produce no items. Each type name must
                    // be an AudioItemType constant, or valueOf throws.
                    if ((fileNames != null) && (titles != null) && (descriptions != null) && (typeNames != null) &&
                            (fileNames.length == titles.length) && (fileNames.length == descriptions.length) &&
                            (fileNames.length == typeNames.length)) {
                        builder.items = new ArrayList<>(fileNames.length);
                        for (int i = 0, n = fileNames.length; i < n; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break fill;
                            }
                            String fileName = fileNames[i];
                            AudioItem.AudioItemType itemType = AudioItem.AudioItemType.valueOf(typeNames[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = fileName;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = itemType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.LOADED;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences, not from the arrays.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed now; after recreation they keep
            // the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner now.
            if (Audio398967_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors start from the toolbar theme, and onToolbarSwatchReady can apply a swatch later.
        applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the progress dialog shown while
     * metadata loads. showDialog creates each one once through this method and calls
     * onPrepareDialog on every show; removeDialog discards the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                Dialog dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so a recreated
                                // activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Canceling the progress dialog stops the running loader and removes the
                        // dialog; when no task is running only the usual dismissal takes place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action stays on the toolbar with its icon when showShareAction is set and is
     * removed otherwise. The refresh entry is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The pending track info load is canceled and the references are dropped; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the scroll state and rebuilds the playlist. The repeat entries
     * need a playlist and otherwise fall through to the superclass, and stop sends the stop
     * intent. The shuffle entries apply their mode but report false, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text when the service has a track, then the
            // current playlist item, and falls back to the accent color name. A remote item's uri
            // is appended after a space.
            case R.id.share:
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += currentTrack.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    trackText = buildNowPlayingText(currentTrack);
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AccentColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Each optional section (artist, album, year, stream metadata, description) shows its
            // heading, separator and text together when its value is non-empty and hides all three
            // otherwise. The title falls back to track_has_no_title.
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View sep = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);

                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted runnable, after the dialog
                            // has laid out the text, and only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata load for pendingTrackItem, and each loader reports through a
            // LoadListener to showTrackInfo, with null on cancel. A live stream is fetched only
            // when isNewTrackHtml reports a new uri, and otherwise empty info is shown at once.
            // Assets are opened from the app's assets, and other items are read by
            // FileMetadataTask from their uri.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            LoadListener listener = new LoadListener() {
                                @Override
                                public final void onLoadComplete(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public final void onLoadCanceled() {
                                    showTrackInfo(item, null);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        LoadListener loadListener = new LoadListener() {
                            @Override
                            public final void onLoadComplete(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onLoadCanceled() {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(loadListener);
                            trackInfoTask = assetMetadataTask;
                            try {
                                // Asset names are prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // A missing asset clears the load, then, on the main handler,
                                // removes the progress dialog and toasts the reason: no filename,
                                // a live stream, or a missing file named by its uri.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String message = "";
                                            if (item == null) {
                                                message = getString(R.string.track_cannot_be_played);
                                            } else {
                                                if ((item.uri == null) || (item.uri.length() == 0)) {
                                                    message = getString(R.string.track_has_no_filename);
                                                } else {
                                                    if (item.type.isLiveStream()) {
                                                        message = getString(R.string.stream_is_not_playable);
                                                    } else {
                                                        message = getString(R.string.track_file_does_not_exist, item.uri);
                                                    }
                                                }
                                            }
                                            Toast.makeText(Audio398967.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(loadListener);
                            trackInfoTask = fileMetadataTask;
                            String uri = item.uri;
                            fileMetadataTask.execute(new String[]{uri});
                        }
                    }
                } else {
                    // With no pending item, as after a restore that saved none, only the
                    // no_info_for_track toast appears.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Audio398967.this, R.string.no_info_for_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: a stored SHUFFLE checks
     * shuffle_mode_on, and a stored repeat of OFF checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups recorded by requestRingtoneAction and map
     * to setTrackAs types 1, 2 and 4; a denied or empty result does nothing. The pending values
     * are reset for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. An EXPANDED status re-runs the
        // expansion. A SAVED status reloads the file with the one-day max age.
        if (playlistExpandable) {
            // Ads are refreshed as well. Statuses other than EXPANDED and SAVED change nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio398967_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A pending load item is written only when there is one, and the scroll offset only while the
     * dialog is showing; for a missing offset onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_TRACK_HTML, lastTrackHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still in flight. It is cleared in
        // onStop, which unbinds.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and a PLAYER_TYPE extra of 0.
                Intent intent = new Intent("com.norrevan.yes.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.norrevan.yes.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not yet bound, and cacheServiceConnection
        // finishes its setup.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // resets the field, so registrations stay paired. These are local broadcasts, delivered
        // only inside the app's own process.
        if (audioServiceReceiver == null) {
            IntentFilter filterAudioService = new IntentFilter("com.norrevan.yes.broadcast.STATE_CHANGED");
            filterAudioService.addAction("com.norrevan.yes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudioService.addAction("com.norrevan.yes.broadcast.POSITION_CHANGED");
            filterAudioService.addAction("com.norrevan.yes.broadcast.TRACK_CHANGED");
            filterAudioService.addAction("com.norrevan.yes.broadcast.ERROR");
            filterAudioService.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterAudioService);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrevan.yes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This runs before the bind completes, and onServiceConnected refreshes the controls again
        // once the service is available.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio398967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The running cache sync is canceled, and its onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service has disconnected, is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound only after a completed connection has set the flag.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later updates look them up again, and the spinner is
        // collapsed.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch color, and then only the colors are recomputed. The accent goes to
     * applyColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result broadcasts; it is registered in onStart and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both broadcasts are accepted without further handling.
            if (!"com.norrevan.yes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norrevan.yes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager service's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
     * activity playlist with the manager's current one, reapply the stored modes, sync the service
     * and redraw. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED is registered but leads to no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service used the old playlist, or had none, is worked out before the
                // field is replaced, because afterwards the comparison would be against the new
                // list.
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        serviceUsesPlaylist = audioPlaylist.isSameAs(playlist);
                    } else {
                        serviceUsesPlaylist = true;
                    }
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio398967_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes override those in the loaded file, so the screen keeps the
                    // user's choice.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist, with the modes applied, is saved back to the file.
                    savePlaylist();
                    // A service that used the old list, or had none, receives the new one here.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving, since the expansion request already
                // asked the manager to save afterwards; the spinner stops at the end.
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        serviceUsesPlaylist = audioPlaylist.isSameAs(playlist);
                    } else {
                        serviceUsesPlaylist = true;
                    }
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio398967_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.norrevan.yes.Audio398967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.norrevan.yes.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * activity's playlist, so playback started from another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.norrevan.yes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norrevan.yes.extra.STATE");
                intent.getIntExtra("com.norrevan.yes.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the new title and the pause button and resets the position.
                // Stopped resets the position, shows play and blanks the title unless it is
                // no_track. Playing runs a full updatePlayerControls, which restarts the progress
                // loop, and Paused shows play and starts the blink. The list is redrawn for every
                // state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norrevan.yes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPos = intent.getIntExtra("com.norrevan.yes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.norrevan.yes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norrevan.yes.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.norrevan.yes.broadcast.ERROR".equals(action)) {
                // The error message replaces the title until the next title update.
                String err = intent.getStringExtra("com.norrevan.yes.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * cacheServiceConnection sets this before execute, and the task reads the activity's
         * playlist and both services through it.
         */
        Audio398967 activity;

        /**
         * Runs on a background thread. For each playlist item with a cache entry, it makes the
         * cached flag agree with the file: a cached item whose file or storage is gone is marked
         * not downloaded, and an entry in the DOWNLOADED state is marked cached if its file exists
         * or reset to NONE if not. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Read-only storage counts as available, since reading a cached file is enough.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageAvailable = true;
                } else {
                    storageAvailable = false;
                }
                boolean canDownload = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlaylistPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    changed = false;
                    for (int i = 0, n = activity.playlist.getCount(); (i < n) && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackName = trackItem.uri;
                            boolean isCurrentItem;
                            // Tracks match by normalized uri, ignoring case; a null uri on either
                            // side is no match.
                            if ((currentTrack != null) && (trackItem.uri != null) && (currentTrack.uri != null)) {
                                isCurrentItem = AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.hasItem(trackName)) {
                                CacheItem item = activity.audioCacheService.getItem(trackName);
                                if (item.cached) {
                                    // Example: an item flagged as cached while storage is
                                    // unmounted is marked not downloaded.
                                    if (!(storageAvailable && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackName, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState itemState = item.state;
                                // With a network connection, entries still QUEUED are queued again
                                // if the track is cacheable and not a live stream. This does not
                                // count as a change.
                                if (canDownload && (itemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheItemState.PLAYING) ||
                                        (itemState == CacheItem.CacheItemState.STREAMING))
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // An entry left PLAYING or STREAMING for a track that is not
                                    // the one playing in this playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's entry takes its live state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This step
                            // does not depend on hasItem.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file reconciliation runs.
                    changed = false;
                    for (int i = 0, n = activity.playlist.getCount(); (i < n) && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackName = trackItem.uri;
                            if (activity.audioCacheService.hasItem(trackName)) {
                                CacheItem item = activity.audioCacheService.getItem(trackName);
                                if (item.cached) {
                                    if (storageAvailable && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(trackName, false);
                                } else {
                                    if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackName, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list when something changed and the task was not
         * canceled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
