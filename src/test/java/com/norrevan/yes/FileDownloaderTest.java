package com.norrevan.yes;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Starts FileDownloader with intents against a server on 127.0.0.1 and reads its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes every extra key and B every broadcast action; actions() cuts B off, so B +
     * "DOWNLOADED" reads as "DOWNLOADED".
     */
    private static final String X = "com.norrevan.yes.extra.", B = "com.norrevan.yes.FileDownloader.broadcast.";
    /**
     * 3 << 20 = 3,145,728 bytes. The array is static, but setUp refills it from the same seed each
     * time, so every test compares against identical content.
     */
    private static final byte[] BODY = new byte[3 << 20];
    /**
     * 64 << 20 = 67,108,864 bytes are announced for /slow, far more than goes out before the
     * cancel, so sent < SLOW shows the transfer ended early.
     */
    private static final int SLOW = 64 << 20;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every broadcast the receiver got, in the order received; some tests clear it between cases.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * requested opens once /slow has flushed its first 1 MiB; release lets that handler go on
     * writing, and is opened by the cancel test or by tearDown.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private final AtomicLong sent = new AtomicLong();
    /**
     * Counted before any routing, so a value of 0 proves the downloader never connected.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AppHost host;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Seed 5 gives the same bytes on every run, and they are written before the server starts,
        // so no request can see a half-filled array.
        new Random(5).nextBytes(BODY);
        // Port 0 lets the system pick a free port; base is then built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Exceptions from serve, such as a write failing after the client hangs up on /slow,
            // are dropped, and close always ends the exchange.
            try {
                serve(ex);
            } catch (Exception ignored) {
            } finally {
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Every category of an intent must be in the filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) {
            filter.addAction(B + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        release.countDown();
        // stop(0) does not wait for open exchanges, which is why release is opened first.
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws Exception {
        requests.incrementAndGet();
        accept = ex.getRequestHeaders().getFirst("Accept");
        String path = ex.getRequestURI().getPath();
        OutputStream out = ex.getResponseBody();
        // Any path ending in .mp3 returns the whole body, with its exact length sent as the
        // content length.
        if (path.endsWith(".mp3")) {
            ex.sendResponseHeaders(200, BODY.length);
            out.write(BODY);
        } else if (path.equals("/page")) {
            // An HTML content type, which the error test lists as unacceptable.
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 6);
            out.write("<html>".getBytes());
        } else if (path.equals("/short")) {
            // Promises 1000 bytes but writes only 10 before the exchange is closed, so the client
            // sees a truncated body.
            ex.sendResponseHeaders(200, 1000);
            out.write(BODY, 0, 10);
        } else if (path.equals("/slow")) {
            ex.sendResponseHeaders(200, SLOW);
            byte[] piece = new byte[1 << 16];
            // SLOW / 65,536 = 1024 pieces; at i == 16, 16 × 64 KiB = 1 MiB has been written.
            for (int i = 0; i < SLOW / piece.length; i++) {
                if (i == 16) { // 1 MiB sent: wait for the test's cancel
                    // Flushing pushes that 1 MiB out, so the downloader is already reading when
                    // the test is told to go on.
                    out.flush();
                    requested.countDown();
                    release.await(10, SECONDS);
                }
                out.write(piece);
                // Counted only after a write succeeds, so once the client closes the connection,
                // sent stays short of SLOW.
                sent.addAndGet(piece.length);
            }
        } else {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
        }
    }

    private Intent intent(String uri, String to) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    /**
     * Joins the short names with spaces, for example "DOWNLOADING PROGRESS PROGRESS DOWNLOADED".
     */
    private String actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            names.add(intent.getAction().substring(B.length()));
        }
        return String.join(" ", names);
    }

    @Test
    public void downloadsToAFileWithProgressAndTheIntentsExtras() throws Exception {
        File target = new File(tmp.getRoot(), "a.bin");
        // The "test" extra is arbitrary; every broadcast has to carry it, which shows the start
        // intent's extras are copied into them.
        run(intent(base + "/tracks/song.mp3", target.getPath()).putExtra("test", 5));
        // With 3,145,728 bytes the chunk is max(157,286, 2,097,152) = 2 MiB, so one PROGRESS comes
        // after passing 2 MiB and one at the end.
        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED", actions());
        for (Intent intent : got) {
            assertEquals(5, intent.getIntExtra("test", 0));
        }
        assertEquals(target.getPath(), got.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(target.getPath(), got.get(3).getStringExtra(X + "TO_PATH"));
        long first = got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0);
        assertTrue(first + "", first >= 2 << 20 && first < BODY.length); // chunk: max(5% of total, 2 MiB)
        // The last progress equals both the total and the body length.
        assertEquals(BODY.length, got.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, got.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameFromTheUrl() throws Exception {
        // The target is a folder here, so the file is named after the URL's last path segment, and
        // the final broadcast reports that full path.
        run(intent(base + "/tracks/song.mp3", tmp.getRoot().getPath()));
        File file = new File(tmp.getRoot(), "song.mp3");
        assertEquals(file.getPath(), got.get(got.size() - 1).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void existingTargetWithoutOverwriteIsDownloadedWithoutARequest() throws Exception {
        File target = tmp.newFile("old.mp3");
        Files.write(target.toPath(), "old".getBytes());
        // An existing target with OVERWRITE false counts as done: only DOWNLOADED is sent, no
        // request is made and the 3-byte "old" content stays.
        run(intent(base + "/tracks/song.mp3", target.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals("DOWNLOADED", actions());
        assertEquals(0, requests.get());
        assertEquals(3, target.length());
    }

    @Test
    public void refusedTypeErrorStatusBrokenTransferOrRefusedConnectionGiveErrorAndNoFile() throws Exception {
        int closed;
        // Binds a free loopback port and closes it at once, leaving a port where nothing listens,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The four cases are an unacceptable type, a 404 status, a body shorter than announced and
        // a refused connection.
        for (String uri : new String[]{base + "/page", base + "/missing", base + "/short",
                "http://127.0.0.1:" + closed + "/a.mp3"}) {
            // Cleared for each URI so that got.get(1) is this case's ERROR.
            got.clear();
            run(intent(uri, new File(tmp.getRoot(), "t.mp3").getPath()).putStringArrayListExtra(
                    X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
            assertEquals(uri, "DOWNLOADING ERROR", actions());
            assertFalse(uri, got.get(1).getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            // No partial file may be left in the folder after any of the failures.
            assertEquals(uri, 0, tmp.getRoot().list().length);
        }
    }

    @Test
    public void missingSourceOrTargetIsAnError() {
        // A null source and a null target each fail before any DOWNLOADING, with the
        // invalid-parameters message, and without a request.
        run(intent(null, tmp.getRoot().getPath()));
        run(intent(base + "/tracks/song.mp3", null));
        assertEquals("ERROR ERROR", actions());
        for (Intent intent : got) {
            assertEquals(host.app.getString(R.string.error_invalid_parameters), intent.getStringExtra(X + "ERROR_MESSAGE"));
        }
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsTheRunningTransferOnceAndTheQueueGoesOn() throws Exception {
        // As Android runs it: the downloads on the worker thread, the cancels through onStartCommand
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // The service is driven directly, with start ids 1 to 4, instead of through startService.
        File target = new File(tmp.getRoot(), "slow.mp3"), next = new File(tmp.getRoot(), "next.mp3");
        service.onStartCommand(intent(base + "/slow", target.getPath()).putExtra(X + "TIMESTAMP", 200L), 0, 1);
        // Waits until 1 MiB has been sent, so the transfer is under way when the next commands
        // arrive.
        assertTrue(requested.await(10, SECONDS));
        service.onStartCommand(intent(base + "/tracks/song.mp3", next.getPath()), 0, 2); // queued behind it
        Intent cancel = new Intent("com.norrevan.yes.FileDownloader.action.CANCEL");
        // This cancel names the running URI but carries timestamp 100, lower than the download's
        // 200.
        service.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow").putExtra(X + "TIMESTAMP", 100L), 0, 3); // older: ignored
        // Idling the main looper delivers pending broadcasts; seeing only DOWNLOADING shows the
        // older cancel did nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADING", actions());
        service.onStartCommand(cancel, 0, 4); // no extras: whatever runs
        // The cancel must not stop the service, because the queued download still has to run.
        assertFalse(shadowOf(service).isStoppedBySelf());
        release.countDown();
        // After release reopens the server, idling the service's own looper, read by reflection,
        // lets it finish the cancelled transfer and then run the queued song.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        service.onDestroy();
        // onDestroy and a last main-looper idle deliver any broadcasts still pending before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel ends the transfer once, and the queued download then runs in full.
        assertEquals("DOWNLOADING CANCELLED DOWNLOADING PROGRESS PROGRESS DOWNLOADED", actions());
        assertEquals(base + "/slow", got.get(1).getStringExtra(X + "FROM_URI"));
        assertTrue(sent.get() < SLOW);
        // The partly written file of the cancelled download is gone.
        assertFalse(target.exists());
        assertArrayEquals(BODY, Files.readAllBytes(next.toPath()));
    }

    @Test
    public void acceptHeaderIsSent() {
        // The ACCEPT_HEADER extra must reach the server as the request's Accept header.
        run(intent(base + "/tracks/song.mp3", tmp.getRoot().getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*"));
        assertEquals("audio/*", accept);
    }
}
