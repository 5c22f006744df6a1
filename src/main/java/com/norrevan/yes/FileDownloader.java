package com.norrevan.yes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Local broadcast sent when the download has completed.
     * Carries the extras of the original intent plus:
     * <ul>
     * <li> <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code> -
     * source URI of the download.
     * <li> <code><font color="green">"com.norrevan.yes.extra.TO_PATH"</font></code> -
     * absolute path of the downloaded file.
     * </ul>
     */
    private static final String BROADCAST_DOWNLOADED =
            "com.norrevan.yes.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Local broadcast sent when the download has been cancelled.
     * Carries the extras of the triggering intent plus:
     * <ul>
     * <li> <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code> -
     * source URI of the download.
     * </ul>
     */
    private static final String BROADCAST_CANCELLED =
            "com.norrevan.yes.FileDownloader.broadcast.CANCELLED";

    /**
     * Local broadcast sent when the download starts.
     * Carries the extras of the original intent plus:
     * <ul>
     * <li> <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code> -
     * source URI of the download.
     * <li> <code><font color="green">"com.norrevan.yes.extra.TO_PATH"</font></code> -
     * absolute path of the target file.
     * </ul>
     */
    private static final String BROADCAST_DOWNLOADING =
            "com.norrevan.yes.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Local broadcast sent while downloading.
     * Carries the extras of the original intent plus:
     * <ul>
     * <li> <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code> -
     * source URI of the download.
     * <li><code><font color="green">"com.norrevan.yes.extra.PROGRESS_BYTES"</font></code> -
     * number of bytes so far downloaded.
     * <li><code><font color="green">"com.norrevan.yes.extra.TOTAL_BYTES"</font></code> -
     * total number of bytes to download.
     * </ul>
     */
    private static final String BROADCAST_PROGRESS =
            "com.norrevan.yes.FileDownloader.broadcast.PROGRESS";

    /**
     * Local broadcast sent when the download failed.
     * Carries the extras of the original intent plus:
     * <ul>
     * <li> <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code> -
     * source URI of the download.
     * <li><code><font color="green">"com.norrevan.yes.extra.ERROR_MESSAGE"</font></code> -
     * error message.
     * </ul>
     */
    private static final String BROADCAST_ERROR =
            "com.norrevan.yes.FileDownloader.broadcast.ERROR";

    /**
     * Cancels the running download if no
     * <code><font color="green">"com.norrevan.yes.extra.FROM_URI"</font></code>
     * is given, or if it matches the running download and the
     * timestamp is not older than the one of the running download.
     */
    private static final String ACTION_CANCEL =
            "com.norrevan.yes.FileDownloader.action.CANCEL";

    /**
     * Optional timestamp of a request. A cancel request carrying
     * an older timestamp than the running download is ignored.
     */
    private static final String TIMESTAMP_EXTRA =
            "com.norrevan.yes.extra.TIMESTAMP";

    private static final String EXTRA_FROM_URI =
            "com.norrevan.yes.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.norrevan.yes.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.norrevan.yes.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TO_PATH =
            "com.norrevan.yes.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE =
            "com.norrevan.yes.extra.OVERWRITE";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.norrevan.yes.extra.ERROR_MESSAGE";

    private static final String EXTRA_PROGRESS_BYTES =
            "com.norrevan.yes.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.norrevan.yes.extra.TOTAL_BYTES";

    private volatile boolean stopped;
    private volatile String sourceUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcaster;
    ProgressReporter progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null on missing arguments or an IOException; when overwrite is
     * false and the target already exists, that file is returned without any network access.
     */
    private File downloadFile(final String fromUri, final String toFile,
            final String acceptHeader, final Collection<String> unacceptableMimeTypes,
            boolean overwrite, final Intent originalIntent) {
        if (null == fromUri || null == toFile) {
            return null;
        }

        File target = new File(toFile);

        // A directory target gets a file name guessed from the URI, so the same directory can
        // receive several downloads.
        if (target.isDirectory()) {
            String defaultName = URLUtil.guessFileName(fromUri, null, null);
            if (null == defaultName) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, defaultName);
        }

        if (!overwrite) {
            if (target.exists()) {
                return target;
            }
        }

        final WifiManager manager = (WifiManager)getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // Holding Wi-Fi awake keeps a long transfer from stalling when the screen turns off.
        final WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (null != wifiLock) {
                // Not reference counted, so one release in the finally block frees it however many
                // acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Some devices reject the lock; the download still runs without it.
                    e.printStackTrace();
                }
            }

            String targetPath = target.getAbsolutePath();

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != originalIntent) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, targetPath);
            broadcaster.sendBroadcast(intent);

            // Kept in a field so onDestroy and a cancel request can flag it while the fetch is
            // still running on the worker thread.
            progress = new ProgressReporter(fromUri, new Intent(originalIntent));

            // Blocks until the fetch ends; the reporter's cancelled flag is checked at each
            // progress callback.
            FileFetcher.fetch(fromUri, target, acceptHeader, unacceptableMimeTypes,
                    progress);

            return target;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // Released on every path, including success, IOException and any runtime exception
            // from the fetch.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the worker thread so a download in progress stops and is reported as cancelled
        // rather than downloaded.
        stopped = true;
        if (null != progress) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; its queued copy only keeps the service
        // running until the downloads queued before it are done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download it was aimed at, not those queued after it.
        stopped = false;
        // These fields are volatile because onStartCommand reads them on the main thread while
        // this method runs on the worker thread.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero means no timestamp, and a cancel request then matches regardless of its own
        // timestamp.
        timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0L);
        final String toFile = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (null == sourceUri || null == toFile) {
            broadcastError(sourceUri,
                    getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File targetFile = downloadFile(sourceUri,
                toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download is reported as cancelled even if the fetch returned a file.
        if (stopped) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null file means an error broadcast was already sent, so nothing more is sent here.
        if (null != targetFile) {
            broadcastDownloaded(sourceUri, targetFile.getAbsolutePath(),
                    intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toFile,
            Intent originalIntent) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Cancel requests are handled here on the main thread; queuing them through onHandleIntent
     * would let them wait behind the very download they should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (null != action && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0L);
                // A cancel counts unless both timestamps are set and the request is older, for
                // example request 100 against running 200 is ignored.
                boolean timestampMatch = 0L == timestamp || 0L == this.timestamp || timestamp >= this.timestamp;

                // if uri not specified or specified and matches
                // and no timestamp provided on request, time is either
                // not relevant or has moved on, or if provided is later,
                // we cancel the request.
                if (null == fromUri ||
                        (fromUri.length() > 0 && fromUri.equals(sourceUri)) && timestampMatch) {
                    stopped = true;
                    // The worker reports the download as cancelled once the fetch returns, and
                    // goes on with the downloads queued behind it.
                    if (null != progress) {
                        progress.cancelled = true;
                    }
                }
            }
        }
        // Every intent, including a cancel, still goes to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressReporter implements FileFetcher.ProgressCallback {
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Returning true tells the fetcher to stop; no progress is broadcast once cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                Intent originalIntent) {

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != originalIntent) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

            broadcaster.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // 5 percent
            double chunkSize = totalBytes * 0.05;
            // but at least 2MB
            return Math.max((int) chunkSize, 2048 * 1024);
        }
    }
}
