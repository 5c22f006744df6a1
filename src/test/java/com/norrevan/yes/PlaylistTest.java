/*
 * Tests the playlist manager service, the audio service's playlist loading and the audio screen's
 * playlist handling, all under Robolectric. Each case starts manager or audio service intents
 * through run or after, which clear the shared log, let host run and return the broadcasts
 * received by then. The receiver from listen writes each broadcast into that log as its action
 * suffix plus any status, and keeps the intent in last for extra checks. The current playlist is a
 * static slot on the manager, so tests set it before a SAVE or EXPAND and clear it before a LOAD
 * to see what the load puts there.
 */
package com.norrevan.yes;

import static com.norrevan.yes.Playlist.AdvanceReason.MANUAL;
import static com.norrevan.yes.Playlist.AdvanceReason.TRACK_ENDED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The playlist manager's jobs, the screen's playlist path and list, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistTest {
    /**
     * Action prefix of the manager; each broadcast action is this plus "broadcast." plus a name.
     */
    private static final String M = "com.norrevan.yes.Audio398967.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends.
     */
    private static final String X = "com.norrevan.yes.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age of a loaded playlist and as the timestamp
     * offset.
     */
    private static final long DAY = 86400000L;
    /**
     * Track files, titles, descriptions and types, in the order that expand pairs with its extra
     * names and that array(i) indexes.
     */
    private static final int[] ARRAYS = {R.array.Audio398967_track_files, R.array.Audio398967_track_titles,
            R.array.Audio398967_track_descriptions, R.array.Audio398967_track_types};
    private AppHost host;
    private final List<String> log = new ArrayList<>();
    /**
     * Intent of the latest broadcast, read for its extras after a LOAD.
     */
    private Intent last;

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts a test can expect; any other action is not logged.
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(M + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Adding 10 skips "broadcast.", so a PLAYLIST_NOT_LOADED broadcast with status
                // STALE is logged as "PLAYLIST_NOT_LOADED STALE".
                log.add(intent.getAction().substring(M.length() + 10) + (status == null ? "" : " " + status));
                last = intent;
            }
        }, filter);
    }

    private List<String> after(Runnable action) {
        // Clearing first makes the returned list hold only what this action produced.
        log.clear();
        action.run();
        // The log is read after host.run, so the list holds every broadcast delivered by that
        // point.
        host.run();
        return log;
    }

    private List<String> run(Intent intent) {
        return after(() -> host.app.startService(intent));
    }

    private Intent manager(String action, String fileName) {
        return new Intent(M + "action." + action, null, host.app, Audio398967_PlaylistManager.class)
                .putExtra(X + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        Intent intent = manager("EXPAND", fileName).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Pairs each name with ARRAYS[i], giving FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID
        // and TRACK_TYPES_RES_ID.
        for (int i = 0; i < 4; i++) {
            intent.putExtra(X + "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")[i] + "_RES_ID", ARRAYS[i]);
        }
        return intent;
    }

    private String[] array(int i) {
        return host.app.getResources().getStringArray(ARRAYS[i]);
    }

    /** A PLAY intent for track 1 of playlist id, which the audio service gets through load first. */
    private Intent play(String id, Intent load) {
        // FLAG_IMMUTABLE is needed because the pending intent is handed to the audio service
        // unchanged; track index 1 is what the later index checks expect.
        return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE));
    }

    private Playlist sample() {
        // Four tracks from the resource arrays, which the stepping test relies on when it expects
        // indices 0 to 3.
        return new Playlist.PlaylistBuilder("id-1", "Songs").addTracks(array(0), array(1), array(2), array(3)).build();
    }

    private static void set(Playlist p) {
        Audio398967_PlaylistManager.setCurrentPlaylist(p);
    }

    private static Playlist current() {
        return Audio398967_PlaylistManager.getCurrentPlaylist();
    }

    private File file(String name) {
        return host.app.getFileStreamPath(name);
    }

    /**
     * Rewrites only the saved timestamp to now plus offset, so staleness is tested without
     * waiting.
     */
    private void stamp(long offset) throws Exception {
        Path path = file("p.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path)));
        Files.write(path, json.put("timestamp", System.currentTimeMillis() + offset).toString().getBytes());
    }

    @Test
    public void loadGivesAFreshPlaylistToTheServiceElseSaysWhy() throws Exception {
        set(sample());
        // Saves the sample so the load below has a file, then clears the slot so a loaded playlist
        // is a new object.
        run(manager("SAVE", "p.json"));
        set(null);
        Intent load = manager("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", DAY);
        // the audio service loads the playlist of a track it is told to play
        assertEquals(asList("PLAYLIST_LOADED"), run(play("id-1", load)));
        // The loaded broadcast names both the file and the playlist id.
        assertEquals("p.json id-1", last.getStringExtra(X + "FILENAME") + " " + last.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio398967_PlaylistManager.loadStatus(host.app));
        assertEquals(sample().items, current().items);
        // The audio service plays the very object the manager set as current.
        assertSame(current(), host.service(AudioService.class).getPlaylist());

        // Two days old with a one-day limit is stale; the next stamp, a day ahead, is expected to
        // be stale too.
        stamp(-2 * DAY);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        stamp(DAY);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        // Text that is not JSON yields ERROR_LOADING, while a missing file yields NOT_FOUND.
        Files.write(file("p.json").toPath(), "no playlist".getBytes());
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager("LOAD", "none.json")));
        // An empty file name fails with an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), run(manager("LOAD", "")));
    }

    @Test
    public void expandRebuildsFromTheTrackArraysAndSaves() {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder("id-2", "Mine");
        // Source, fallback, category and options are set so the expansion can be shown to carry
        // them over.
        base.source = Playlist.PlaylistSource.MANUAL;
        base.fallback = "fb";
        base.category = "cat";
        base.options = "opt";
        set(base.build());
        // SAVE_AFTER_EXPANDING makes the expansion broadcast be followed by a save broadcast.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(play("id-2", expand("e.json"))));
        Playlist p = current();
        assertSame(p, host.service(AudioService.class).getPlaylist()); // the expanded one is played
        // The index comes from the PLAY intent, given after the expansion.
        assertEquals(1, p.getCurrentIndex());
        assertEquals("id-2 Mine MANUAL fb cat opt", String.join(" ", p.id, p.name, "" + p.source, p.fallback, p.category, p.options));
        assertEquals(array(0).length, p.getCount());
        for (int i = 0; i < p.getCount(); i++) {
            // Each track is rebuilt from row i of the four arrays, type written through its string
            // form.
            AudioItem item = p.getItem(i);
            assertEquals(String.join("|", array(0)[i], array(1)[i], array(2)[i], array(3)[i]),
                    String.join("|", item.uri, item.title, item.description, "" + item.type));
        }
        assertTrue(file("e.json").exists());

        set(null);
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand("e.json")));
    }

    @Test
    public void saveWritesWhatLoadGivesBack() {
        Playlist p = sample();
        p.folder = "music";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling before the save lets the comparison check that order, not only items,
        // survives.
        p.shuffle();
        p.setCurrentIndex(2);
        AudioItem item = p.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        set(p);
        assertEquals(asList("PLAYLIST_SAVED"), run(manager("SAVE", "s.json")));
        set(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(manager("LOAD", "s.json")));
        Playlist q = current();
        // Index 2 is compared as a literal because the loaded playlist must restore the index set
        // before saving.
        assertEquals(asList(p.name, p.id, p.title, p.folder, p.shuffleMode, p.repeatMode, p.order, 2, p.items),
                asList(q.name, q.id, q.title, q.folder, q.shuffleMode, q.repeatMode, q.order, q.getCurrentIndex(), q.items));

        // An empty file name and a missing current playlist both give ERROR_SAVING.
        assertEquals(asList("ERROR ERROR_SAVING"), run(manager("SAVE", "")));
        set(null);
        assertEquals(asList("ERROR ERROR_SAVING"), run(manager("SAVE", "s.json")));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        set(sample());
        // The service is built directly so that all three commands are queued before any of them
        // runs.
        Audio398967_PlaylistManager m = Robolectric.buildService(Audio398967_PlaylistManager.class).create().get();
        m.onStartCommand(manager("LOAD", "c.json"), 0, 1);
        m.onStartCommand(expand("c.json"), 0, 2);
        // CANCEL arrives third yet stops the load and the expansion queued before it.
        m.onStartCommand(manager("CANCEL", null), 0, 3);
        // The manager's own looper is idled by reflection to run the queued work.
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        host.run();
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), log);
    }

    @Test
    public void screenExpandsSavesListsRefreshesAndReloads() {
        ActivityController<Audio398967> screen = Robolectric.buildActivity(Audio398967.class);
        File file = file("Audio398967_playlist.json");
        // At first start no saved file exists, so the screen expands the playlist from its arrays
        // and saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), after(screen::setup));
        assertTrue(file.exists());

        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded until the expansion finishes, and
        // collapses once the next run delivers the broadcasts.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), after(() -> { }));
        assertFalse(refresh.isActionViewExpanded());

        // Deleting the file shows that stopping the screen writes it again.
        file.delete();
        assertEquals(asList("PLAYLIST_SAVED"), after(screen::stop));
        assertTrue(file.exists());
        // With the file present, a restart loads it and saves again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), after(screen::restart));
        after(screen::stop);
        // Preference file name is M without its final dot; a status of EXPANDED makes the next
        // restart expand instead of load.
        host.app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), after(screen::restart));
    }

    @Test
    public void playlistStepsByRepeatAndShuffleMode() {
        Playlist p = sample();
        // Index 4 is past the four tracks and -1 is never valid or current.
        assertFalse(p.getItem(4) != null || p.isValidIndex(-1) || p.isCurrentIndex(-1));
        assertTrue(p.next(MANUAL) && p.isCurrentIndex(0));
        p.setCurrentIndex(3);
        assertSame(p.getItem(3), p.getCurrentItem());
        // With repeat OFF, next from the last track returns false and leaves the index at 3.
        assertFalse(p.next(MANUAL) || !p.isCurrentIndex(3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes 3 to 0 and previous goes 0 to 3.
        assertTrue(p.next(MANUAL) && p.isCurrentIndex(0) && p.previous() && p.isCurrentIndex(3));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track ends; a manual next still moves and wraps from 3 to
        // 0.
        assertTrue(p.next(TRACK_ENDED) && p.isCurrentIndex(3) && p.next(MANUAL) && p.isCurrentIndex(0));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffle();
        // The shuffled order is a permutation of the four indices.
        assertEquals(asList(0, 1, 2, 3), p.order.stream().sorted().collect(Collectors.toList()));
        p.setCurrentIndex(p.order.get(0));
        for (int k = 1; k < 4; k++) {
            // Next follows the shuffled order, not the track order, and stops after its last
            // entry.
            assertTrue(p.next(MANUAL) && p.isCurrentIndex(p.order.get(k)));
        }
        assertFalse(p.next(MANUAL));

        // Sameness needs only equal id and name; tracks are not compared, and null is never the
        // same.
        assertTrue(p.isSameAs(new Playlist.PlaylistBuilder("id-1", "Songs").build()));
        assertFalse(p.isSameAs(new Playlist.PlaylistBuilder("id-1", "Other").build()) || p.isSameAs(null)
                || p.isSameAs(new Playlist.PlaylistBuilder("id-9", "Songs").build()));
    }

    @Test
    public void audioItemMatchesOneTrackWrittenTwoWaysAndParcels() {
        AudioItem a = sample().getItem(3), b = sample().getItem(0);
        a.uri = " file:///sdcard/My%20Song.mp3";
        b.uri = "/sdcard/my song.mp3";
        // Leading space, file scheme, percent escape and letter case differ, yet both name one
        // track.
        assertTrue(AudioItem.isSameTrack(a, b));
        assertFalse(AudioItem.isSameTrack(a, sample().getItem(1)) || AudioItem.isSameTrack(a, null));
        // Normalizing drops the space, scheme and escape but keeps the case.
        assertEquals("/sdcard/My Song.mp3", AudioItem.normalizeUri(a.uri));

        a.album = "Album";
        a.artist = "Artist";
        a.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(a, 0);
        parcel.setDataPosition(0);
        // A written and read-back item equals the original, album, artist and year included.
        assertEquals(a, parcel.readParcelable(AudioItem.class.getClassLoader()));
    }

    @Test
    public void listShowsTracksPlaysATapAndOffersActionsOnALongPress() {
        // Every media source reports 1000 ms of duration with no preparation delay, so playback
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio398967 screen = Robolectric.buildActivity(Audio398967.class).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // One row per track title, all laid out at once.
        assertEquals(array(1).length, list.getChildCount());
        list.getChildAt(1).performClick();
        host.run();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(array(1)[i] + "|" + array(2)[i], ((TextView) row.findViewById(R.id.playlist_item_title)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.playlist_item_description)).getText());
            // The playing marker shows on the tapped row only.
            assertEquals(i == 1, row.findViewById(R.id.playlist_item_marker).getVisibility() == View.VISIBLE);
        }
        assertEquals(array(0)[1], host.service(AudioService.class).getCurrentItem().uri);

        list.getChildAt(2).performLongClick();
        // groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share; item ids: the row
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each entry's item id is the long-pressed row, 2.
            assertEquals(2, ((MenuItem) menu.getItem(i)).getItemId());
            groups.add(((MenuItem) menu.getItem(i)).getGroupId());
        }
        assertTrue(groups.containsAll(asList(6, 1, 2, 3, 4)));
    }
}
