/*
 * Exercises playback through the Audio398967 screen and AudioService under Robolectric's
 * ShadowMediaPlayer, as a user would. A media info provider records each data source the player is
 * given and gives it a 3000 ms duration, and it schedules an error for the one held in broken. A
 * local receiver turns each service broadcast into "ACTION value" strings, one per extra except
 * the player type, so tests compare plain event lists. Helpers launch the screen and fetch the
 * service, tap or long-press rows, click buttons and menu items, and move the main looper's clock
 * forward; most of them call host.run() after acting. Expected tracks are DataSources built the
 * same way the player receives them.
 */
package com.norrevan.yes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the screen's playlist through AudioService as a user would: taps rows, presses the
 * controls, reads the views and the service's local broadcasts. Every track lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp") // all four rows on screen
public class PlaybackTest {
    /**
     * Prefix of the service's broadcast actions, cut off when events are recorded.
     */
    private static final String B = "com.norrevan.yes.broadcast.";
    /**
     * Each data source the shadow player was asked to prepare, in order; its size counts prepares,
     * retries included.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * The source that is made to fail; while it is null, no source equals it.
     */
    private DataSource broken;
    private AppHost host;
    private Audio398967 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // an asset is told apart by its offset inside the resource APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Called once for each data source that is prepared: 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (ds.equals(broken)) {
                // The error fires 1 ms into playback, so advance(100) is enough to reach it.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One entry per extra, so a broadcast with two extras adds two events; the player
                // type is left out so each list only holds values.
                for (String key : intent.getExtras().keySet()) {
                    if (!key.endsWith("PLAYER_TYPE")) {
                        events.add(intent.getAction().substring(B.length()) + " " + intent.getExtras().get(key));
                    }
                }
            }
        }, filter);
    }

    private void launch(Intent intent) {
        screen = Robolectric.buildActivity(Audio398967.class, intent).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Long-clicks the row, finds the dialog item whose text equals the given string, clicks it and
     * idles the main looper; the title has to be one of the items.
     */
    private void contextMenu(int row, int title) {
        rows().getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        int i = 0;
        while (!items.getItem(i).toString().equals(screen.getString(title))) {
            i++;
        }
        shadowOf(dialog).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int row) {
        rows().getChildAt(row).performClick();
        host.run();
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * Moves the main looper's clock ahead by ms, which runs what was scheduled within that span,
     * such as position updates and track ends.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String uri(int index) {
        // The track_files entry for a row, the same string the player gets for streamed rows.
        return screen.getResources().getStringArray(R.array.Audio398967_track_files)[index];
    }

    private DataSource asset(String name) throws Exception {
        // Built like the player's own source for an asset: the APK descriptor with its offset and
        // length, which setUp's transform turns into "asset@offset".
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheScreenFollows() throws Exception {
        launch(new Intent());
        tap(0);
        assertEquals(Arrays.asList(asset("morning_tone.wav")), sources);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Morning Tone",
                "STATE_CHANGED Playing"), events);
        assertEquals("Morning Tone", text(R.id.track_title));
        // 3000 ms is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(1000);
        // Seekbar progress is in milliseconds: 1000 / 1000 = 1.
        assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(2);
        // Row 2 is a URI, so it is compared to a source built from the context and the parsed URI,
        // and it is played as a stream.
        assertEquals(DataSource.toDataSource(host.app, Uri.parse(uri(2))), sources.get(1));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Remote Track", text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() throws Exception {
        launch(new Intent());
        tap(0);
        events.clear();
        press(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.play);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);
        // Pause and resume reuse the prepared player, so there is still only one source.
        assertEquals(1, sources.size());
        Bundle drag = new Bundle();
        drag.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 2000);
        // Sets the seekbar to 2000 through the accessibility action, as a drag to that point
        // would.
        screen.findViewById(R.id.seekbar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, drag);
        host.run();
        assertEquals("POSITION_CHANGED 2000", last());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, service.getPosition() / 1000);
        press(R.id.next);
        assertEquals(asset("evening_chime.wav"), sources.get(1));
        assertEquals("Evening Chime", text(R.id.track_title));
        press(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals("STATE_CHANGED Stopped", last());
        assertTrue(service.isStopped() && shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.play);
        // The sources so far are Morning (tap), Evening (next), Morning (prev); play after stop
        // prepares Morning again at index 3.
        assertEquals(asset("morning_tone.wav"), sources.get(3));
        assertTrue(service.isPlaying());

        // with another playlist in the service, next only moves this list's cursor
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // No fourth prepare happens (size stays 4), and only the screen's marker moves to row 1.
        press(R.id.next);
        assertEquals(4, sources.size());
        assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.playlist_item_marker).getVisibility());
    }

    @Test
    public void atATracksEndTheServiceFollowsTheModesSetOnTheScreen() throws Exception {
        launch(new Intent());
        press(R.id.indicator_repeat); // one track
        tap(1);
        advance(3000);
        // In repeat-one mode the track ends after 3000 ms and the same asset is prepared a second
        // time.
        assertEquals(Arrays.asList(asset("evening_chime.wav"), asset("evening_chime.wav")), sources);
        assertTrue(service.isPlaying());
        press(R.id.indicator_repeat); // all tracks
        // In repeat-all mode row 3, the last track, wraps around to row 0.
        tap(3);
        advance(3000);
        assertEquals("Morning Tone", text(R.id.track_title));
        press(R.id.indicator_repeat); // off
        // With repeat off, the end of the last row stops the service.
        tap(3);
        advance(3000);
        assertTrue(service.isStopped());

        press(R.id.indicator_shuffle);
        // each refresh builds the playlist again with a renewed random order; the list order
        // comes once in 24, so up to 30 refreshes are allowed to see another one
        List<Integer> order = Arrays.asList(0, 1, 2, 3);
        // The chance that all 30 refreshes keep list order is (1/24)^30.
        for (int i = 0; i < 30 && order.equals(Arrays.asList(0, 1, 2, 3)); i++) {
            menu(R.id.refresh);
            order = service.getPlaylist().order;
        }
        assertNotEquals(Arrays.asList(0, 1, 2, 3), order);
        // Once sorted, the order must be exactly 0 to 3, a permutation with no gaps or repeats.
        assertEquals(Arrays.asList(0, 1, 2, 3), order.stream().sorted().collect(Collectors.toList()));
        String[] titles = screen.getResources().getStringArray(R.array.Audio398967_track_titles);
        // Starting from the first shuffled track, each 3000 ms step must move to the next one in
        // shuffle order, and the end of the fourth stops playback, since repeat is off.
        tap(order.get(0));
        for (int i = 1; i < 4; i++) {
            advance(3000);
            assertEquals(titles[order.get(i)], service.getNowPlayingText());
        }
        advance(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsTheServiceAndShowsWhy() throws Exception {
        launch(new Intent());
        // Set before the tap, because the provider only checks broken when the source is prepared.
        broken = asset("morning_tone.wav");
        tap(0);
        advance(100);
        // A single source: a local asset is not retried.
        assertEquals(1, sources.size());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + screen.getString(R.string.track_cannot_be_played)),
                events.subList(events.size() - 2, events.size()));
        assertEquals(screen.getString(R.string.track_cannot_be_played), text(R.id.track_title));
        // The failed track is dropped as well, and the service stops itself.
        assertTrue(service.isStopped() && !service.hasTrack() && shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // a stream is tried twice more first
        broken = DataSource.toDataSource(host.app, Uri.parse(uri(3)));
        tap(3);
        advance(100);
        // 1 earlier source plus the first try and two retries for the stream gives 4.
        assertEquals(4, sources.size());
        assertEquals(screen.getString(R.string.stream_is_not_playable), text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        launch(new Intent());
        tap(0);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Morning Tone"), send.getStringExtra(Intent.EXTRA_TEXT));
        tap(2);
        menu(R.id.share);
        // For a streamed track, the share text also carries its URI.
        assertEquals(screen.getString(R.string.listening_to, "Remote Track") + " " + uri(2),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundAndTheContextMenuDrivesThePlayingRow() throws Exception {
        // The AutoPlayTrack extra plays row 1 once the screen is bound to the service, without any
        // tap.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(Arrays.asList(asset("evening_chime.wav")), sources);
        assertTrue(service.isPlaying());
        assertEquals("Evening Chime", text(R.id.track_title));
        advance(2000);
        contextMenu(1, R.string.audio_context_menu_rewind);
        host.run();
        // Rewind after 2000 ms sets the position back to 0.
        assertEquals("POSITION_CHANGED 0", last());
        contextMenu(1, R.string.audio_context_menu_pause);
        host.run();
        assertTrue(service.isPaused());
        contextMenu(1, R.string.audio_context_menu_play);
        host.run();
        assertTrue(service.isPlaying());
        contextMenu(1, R.string.audio_context_menu_stop);
        host.run();
        assertTrue(service.isStopped());
        // Play from another row's menu switches the service to that track.
        contextMenu(0, R.string.audio_context_menu_play);
        host.run();
        assertEquals("Morning Tone", service.getNowPlayingText());
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistTheServiceLacksAndPlaysTheFile() throws Exception {
        launch(new Intent());
        // The service holds another playlist, so the autoplay below also has to load this screen's
        // list.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        contextMenu(2, R.string.audio_context_menu_download_and_play);
        // Download-and-play starts FileDownloader instead of playing at once.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // what the cache does once the download is done
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // Creates an empty file at the cache path for the track and marks it downloaded, so the
        // autoplay intent finds a local copy.
        File file = new File(cache.getFilePath(uri(2)));
        assertTrue(file.createNewFile());
        cache.setDownloaded(uri(2), true);
        ((PendingIntent) download.getParcelableExtra("com.norrevan.yes.extra.AUTOPLAY_INTENT")).send();
        host.run();
        // The track is played from the local file path, not streamed, and keeps the title of its
        // row.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Remote Track", text(R.id.track_title));
    }
}
