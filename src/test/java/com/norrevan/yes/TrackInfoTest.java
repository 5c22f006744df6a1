/*
 * Tests the track info flow: choosing the context menu entry for a playlist row shows a progress
 * dialog, and the dialog that follows shows the track's title, embedded or server-reported song,
 * and description. setUp starts a local HTTP server whose /7.html page plays the stream's status
 * server, and saves a four-track playlist before the activity is built. ask opens the dialog for a
 * row, and info runs the host and returns the resulting AlertDialog. ManagedDialogs routes
 * showDialog and removeDialog to Activity's own code, so dialogs are prepared, removed and
 * restored as on a device.
 */
package com.norrevan.yes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens the track info dialog from a row's context menu, for asset, file and stream tracks of a
 * saved playlist; the stream's server status page is served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected status text for the served line "12,1,30,100,10,128,…": current 12, status 1 shown
     * as Online, peak 30, max 100, unique 10, bitrate 128.
     */
    private static final String FIGURES = "Online\nListeners: 12 (10 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps";
    /**
     * Counts /7.html hits; the stream test expects one per request, and the recreation test
     * expects a restored dialog to make none.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A zero count lets await return at once; the cancellation test swaps in a count of one to
     * hold the reply. It is volatile because the server thread reads it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private AppHost host;
    private ActivityController<Audio398967> controller;
    private File file;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which is read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                // Even after the ten-second timeout the handler still answers.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The song title holds a comma, yet the assertions expect it whole after the playlist
            // title and without the trailing newline.
            byte[] body = "<html><body>12,1,30,100,10,128,Artist - Song, Live\n</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Asset descriptors become keys like "asset@<offset>", so a test can register metadata
        // under the offset that openFd reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
        // This path is both the track's location and the key that the file test registers metadata
        // under.
        file = new File(host.app.getFilesDir(), "song.mp3");
        // The arrays run in parallel by row: location, title, description, type. Rows 0 to 3 are
        // the ones ask selects. The stream's description is "Talk" followed by 60 "\nmore" lines,
        // long enough for the recreation test to scroll.
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[]{"morning_tone.wav", file.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "missing.wav"},
                new String[]{"Morning", "Song", "Radio", "Gone"},
                new String[]{"Rising", "Kept", "Talk" + new String(new char[60]).replace("\0", "\nmore"), "None"},
                new String[]{"AUDIO", "AUDIO", "LIVE_STREAM", "AUDIO"}).build();
        // The playlist is saved before the activity is built so that setup finds it.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio398967_playlist.json", 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        controller = Robolectric.buildActivity(Audio398967.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Chooses "track info" in the context menu of the row; returns the dialog shown at once.
     */
    private Dialog ask(int row) {
        // The item id is the row index; the dialog shown at once is the progress dialog.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so assertEquals("", …) checks that it is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private Dialog info() {
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * Android's own managed dialogs, for every test (robolectric.properties): ShadowActivity keeps its own, which skip onPrepareDialog for
     * a dialog shown again, leave a removed dialog showing and are not saved with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The Direct reflector calls Activity's real method, skipping ShadowActivity's own
            // dialog handling.
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    @Test
    public void assetTrackShowsItsEmbeddedTitleWhenItHasOne() throws Exception {
        Dialog progress = ask(0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog dialog = info();
        // The info dialog replaces the progress dialog instead of stacking on it.
        assertFalse(progress.isShowing());
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("Rising", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The key uses the real start offset, matching the transform set in setUp.
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd("morning_tone.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + descriptor.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        }
        ask(0);
        // With embedded metadata the title is the playlist title, a blank line, then the embedded
        // title.
        assertEquals("Morning\n\nSunrise", text(info(), R.id.title_text));
    }

    @Test
    public void fileTrackShowsItsEmbeddedTitle() {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        assertTrue(ask(1) instanceof ProgressDialog);
        Dialog dialog = info();
        assertEquals("Song\n\nTune", text(dialog, R.id.title_text));
        assertEquals("Kept", text(dialog, R.id.description_text));
    }

    @Test
    public void streamShowsTheServerFiguresEachTimeItIsAsked() {
        // Each pass fetches again, so the counter reads 1 and then 2.
        for (int i = 1; i <= 2; i++) {
            assertTrue(ask(2) instanceof ProgressDialog);
            Dialog dialog = info();
            assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
            assertEquals(FIGURES, text(dialog, R.id.shoutcast_text));
            assertEquals(i, requests.get());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void streamWhoseServerIsDownShowsOffline() {
        // With no server the status figures all become zero: "Offline\nListeners: 0 (0
        // unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: 0 kbps", and the title has no
        // song part.
        server.stop(0);
        ask(2);
        Dialog dialog = info();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(FIGURES.replace("Online", "Offline").replaceAll("\\d+", "0"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedIsToldInAToast() {
        // missing.wav is not among the assets, so a toast names it and no info dialog follows the
        // progress dialog.
        Dialog progress = ask(3);
        host.run();
        assertEquals(controller.get().getString(R.string.track_file_does_not_exist, "missing.wav"), ShadowToast.getTextOfLatestToast());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Holds the server's reply so that the task is still waiting when it is cancelled.
        release = new CountDownLatch(1);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The background step runs on a real thread, so the HTTP call truly blocks while the main
        // looper handles the cancel.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Dialog progress = ask(2);
        LoadTask<?> task = controller.get().trackInfoTask;
        progress.cancel();
        // Runs the cancel callbacks on the main thread before the reply is released.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        worker.shutdown();
        // The background work has to finish before host.run, or a late result could still slip
        // through unchecked.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        host.run();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No info dialog was shown after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRecreation() {
        ask(2);
        Dialog dialog = info();
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 40);
        // The activity is destroyed and rebuilt; its managed dialog is restored from saved state.
        controller.recreate();
        Dialog restored = info();
        assertNotSame(dialog, restored);
        assertEquals("Radio\n\nArtist - Song, Live", text(restored, R.id.title_text));
        assertEquals(FIGURES, text(restored, R.id.shoutcast_text));
        assertTrue(text(restored, R.id.description_text).startsWith("Talk\nmore"));
        assertEquals(40, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
        // The restored dialog reuses the saved figures instead of asking the server again.
        assertEquals(1, requests.get());
    }
}
