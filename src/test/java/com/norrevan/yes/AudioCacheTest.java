/*
 * Each test builds an AppHost standing in for the system and points playlist item 2 at a local
 * HTTP server. It drives the cache through the screen's context menu or through intents to
 * AudioCacheService, and calls host.run to deliver the services started meanwhile. A local
 * receiver keeps every cache and downloader broadcast in sent and snapshots the download
 * notification at each progress broadcast. Assertions then check cache state, files, broadcasts,
 * notifications and saved cache files.
 */
package com.norrevan.yes;

import static com.norrevan.yes.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, driven from the screen's context menu and the cache service's intents, with the
 * remote track served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the cache broadcasts' actions and of the extras' keys.
     */
    private static final String B = "com.norrevan.yes.AudioCache.broadcast.", X = "com.norrevan.yes.extra.";
    private final byte[] body = "RIFF-remote-track".getBytes();
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Released once the server has sent the first bytes of a response, showing a download is under
     * way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * With a count of 0 the server never waits; a test that sets it to 1 holds the response after
     * its first four bytes until it counts down.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio398967> screen;
    /**
     * The download notification as it stood at the latest progress broadcast, since it is removed
     * once the download ends.
     */
    private Notification progress;
    private String uri;

    @Before
    public void setUp() throws IOException {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "instances", null); // maps of earlier tests
        // Port 0 lets the system pick a free port, read back below for the track's uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/remote_track.wav", this::serve);
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/remote_track.wav";
        // Built before the receiver is registered, because AppHost clears the broadcast manager
        // instance and would drop a receiver registered earlier.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.norrevan.yes.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"DOWNLOADED", "SAVED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "LOADED"}) {
            filter.addAction(B + action);
        }
        filter.addAction("com.norrevan.yes.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) { // after the cache service's receiver
                    progress = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, 4);
            out.flush();
            requested.countDown();
            // Waits at most five seconds, so a gate that is never released cannot stall the server
            // thread for good.
            gate.await(5, TimeUnit.SECONDS);
            out.write(body, 4, body.length - 4);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the screen; its remote track is then served by this test's server. */
    private void launch() {
        // setup takes the activity through create, start and resume; the run then lets it bind the
        // services and deliver anything they started.
        screen = Robolectric.buildActivity(Audio398967.class).setup();
        host.run();
        // Set after launch, once the manager's playlist exists; choose long-presses list child 2,
        // this item's row.
        Audio398967_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;
    }

    /** Long-presses the remote track's row and picks the entry titled title from its context menu. */
    private void choose(int title) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Under Robolectric the context menu appears as an AlertDialog, whose list is searched for
        // the entry by its text.
        assertTrue(list.getChildAt(2).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.get().getString(title))) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no menu entry " + screen.get().getString(title));
    }

    private Intent last(String action) {
        // Walks all of sent so the latest match wins; null when the action never came.
        Intent found = null;
        for (Intent intent : sent) {
            found = intent.getAction().equals(action) ? intent : found;
        }
        return found;
    }

    private void download() {
        choose(R.string.audio_context_menu_download);
        // The choice only queues the track; the download itself runs in host.run.
        assertEquals(QUEUED, cache.getItem(uri).state);
        host.run();
    }

    @Test
    public void downloadFromTheMenuCachesTheTrackAndSavesTheCache() throws IOException {
        launch();
        download();
        String path = cache.getFilePath(uri);
        // The file lands in the cache's directory and holds exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(AudioCacheMap.directory), new File(path).getParentFile());
        assertTrue(cache.isCached(uri));
        assertEquals(DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, last(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(uri, last(B + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The last progress notification reported the whole body, as progress and as maximum,
        // before the notification was removed.
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Finishing a download also saves the cache to the app's cache file, which a fresh load
        // reads back.
        assertEquals("audio_cache.dat", last(B + "SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
    }

    @Test
    public void downloadThenPlayStartsTheTrackFromTheCache() {
        // Every media source reports a 1000 ms duration and prepares without delay, so the player
        // can start the cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch();
        choose(R.string.audio_context_menu_download_and_play);
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isCached(uri));
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        // Played from the cached file rather than streamed.
        assertFalse(player.isStreaming());
        screen.stop().restart(); // on its next connect the screen marks the entry
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLAYING, cache.getItem(uri).state);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        launch();
        // Holds the server after four bytes so the cancel arrives mid-download.
        gate = new CountDownLatch(1);
        choose(R.string.audio_context_menu_download);
        // Android hands the download to the downloader, and the cancel to it while it works
        FileDownloader downloader = host.service(FileDownloader.class);
        // Delivered by hand so the download is under way on the worker thread while the test goes
        // on to cancel it.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Proves the request reached the server before the cancel is chosen.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        choose(R.string.audio_context_menu_cancel_download);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Lets the server finish the body; idling the worker below then waits for the cancelled
        // download to end.
        gate.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy(); // its queue is done
        host.run();
        assertEquals(uri, last("com.norrevan.yes.FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        launch();
        download();
        String path = cache.getFilePath(uri);
        choose(R.string.audio_context_menu_delete_download);
        host.run();
        assertFalse(new File(path).exists());
        assertEquals(path, last(B + "DELETED").getStringExtra(X + "TO_PATH"));
        assertEquals(uri, last(B + "DELETED").getStringExtra(X + "FROM_URI"));
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(READY, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void downloadOfACachedTrackOrOfflineFetchesNothing() {
        launch();
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the queue request is refused and leaves no entry, no started
        // service and no notification.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(uri));
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        shadowOf(network).setActiveNetworkInfo(online);

        download();
        // A second request for a cached track is accepted but starts no service; host.run then
        // brings the ALREADY_IN_CACHE broadcast.
        assertTrue(cache.queueDownload(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertEquals(cache.getFilePath(uri), last(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, cache.getItem(uri).state);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    private Intent action(String name) {
        // An explicit intent to the cache service with one of its action names.
        return new Intent("com.norrevan.yes.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private void start(Intent intent) {
        // Robolectric only records the start; host.run delivers it.
        host.app.startService(intent);
        host.run();
    }

    private int saves() {
        int count = 0;
        for (Intent intent : sent) {
            count += intent.getAction().equals(B + "SAVED") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void serviceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        launch();
        start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        String path = cache.getFilePath(uri);
        assertTrue(cache.isCached(uri) && new File(path).exists());
        // A made-up progress value, so the round trip through copy.dat can be checked for it.
        cache.setProgress(uri, 1234);
        start(action("SAVE_CACHE").putExtra(X + "FILENAME", "copy.dat"));
        assertEquals("copy.dat", last(B + "SAVED").getStringExtra(X + "FILENAME"));
        start(action("LOAD_CACHE").putExtra(X + "FILENAME", "copy.dat"));
        AudioCacheMap copy = AudioCacheService.getMap("copy.dat");
        CacheItem item = cache.getItem(uri);
        // Loading builds a new map with its own items, whose fields match the originals.
        assertNotSame(item, copy.getItem(uri));
        assertEquals(path, copy.getFilePath(uri));
        // Joined into one string so a mismatch shows cached flag, state and progress together.
        assertEquals(item.cached + " " + item.state + " " + item.progress,
                copy.isCached(uri) + " " + copy.getState(uri) + " " + copy.getItem(uri).progress);

        int saves = saves();
        start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // The count stays put: this conditional save finds no change to write.
        assertEquals(saves, saves());
        Thread.sleep(2); // changes are told from saves by the millisecond
        start(action("DELETE").putExtra(X + "FROM_URI", uri));
        assertFalse(new File(path).exists());
        start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // The deletion counts as a change, so this save happens.
        assertEquals(saves + 1, saves());
        assertFalse(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(uri));
        // a change made after the saver wrote the file, before its reply, is saved by the next save
        cache.onStartCommand(action("SAVE_CACHE"), 0, 0);
        // The saver is built and run by hand, so its reply to the cache service waits on the main
        // looper while the test makes a change.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        cache.setStatus(uri, ERROR);
        // Delivers the saver's reply after the change was made.
        shadowOf(Looper.getMainLooper()).idle();
        start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // Three saves since the count: the one after the deletion, the saver's, and this one,
        // which still sees the ERROR change as unsaved.
        assertEquals(saves + 3, saves());
        assertEquals(ERROR, AudioCacheMap.load(host.app, "audio_cache.dat").getState(uri));

        // Cleared so the ERROR found below can only come from loading the missing file.
        sent.clear();
        start(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing.dat"));
        assertNotNull(last(B + "ERROR"));
    }

    @Test
    public void connectMergesTheScreenCacheFileIntoTheAppCacheFile() throws IOException {
        String key = "http://127.0.0.1/old.wav";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(key, "old.wav");
        old.setDownloaded(key, true);
        // Written before launch as the screen's own cache file, holding one downloaded entry.
        old.save(host.app, "Audio398967_cache.dat");
        launch();
        // On connect the screen's file is loaded and its entries merged into the app cache; the
        // file is then deleted and marked not found.
        assertEquals("Audio398967_cache.dat", last(B + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached(key));
        assertEquals("old.wav", cache.getItem(key).fileName);
        assertFalse(host.app.getFileStreamPath("Audio398967_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio398967_cache.dat"));
        assertNull(AudioCacheService.getMap("Audio398967_cache.dat"));
        // The merge counts as a change, so the conditional save writes the old entry into the app
        // cache file.
        start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(key));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws IOException {
        launch();
        choose(R.string.audio_context_menu_download);
        // Switched after the download is queued and before host.run runs it.
        cache.switchTo("other.dat", false); // another cache file becomes current while the track downloads
        host.run();
        // The finished download is still written to the file it was queued for, while the now
        // current map has no entry for it.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(DOWNLOADED, saved.getState(uri));
        assertEquals(saved.getFilePath(uri), last(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void syncOnConnectFollowsTheFilesAndThePlayer() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        download();
        // The cached file vanishes behind the cache's back, so the sync must drop the entry.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        String chime = Audio398967_PlaylistManager.getCurrentPlaylist().getItem(1).uri;
        // A file placed in the cache directory by hand for the chime track, recorded without any
        // download.
        File file = new File(AudioCacheMap.directory, "chime.wav");
        assertTrue(file.createNewFile());
        cache.cacheMap.setPath(chime, file.getPath());
        cache.setStatus(chime, DOWNLOADED);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // With its file gone the track is played as a stream.
        list.getChildAt(2).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isStreaming());
        boolean[] redrawn = {false};
        // Registered once playback has started, so it watches only the redraws that follow.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() { // once the states are synced
                redrawn[0] |= cache.getItem(uri).state == STREAMING;
            }
        });
        screen.stop().restart(); // the user comes back to the screen: it binds the cache service again
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isCached(uri));
        // The sync follows the files and the player: the deleted download is uncached and marked
        // STREAMING, and the placed chime file is cached.
        assertEquals(STREAMING, cache.getItem(uri).state);
        assertTrue(cache.isCached(chime));
        assertTrue(redrawn[0]);
    }
}
