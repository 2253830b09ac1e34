/*
 * onStartCommand turns each start intent into a job on a single-thread executor, so downloads run
 * one after another in arrival order. A CANCEL intent only records FROM_URI in mCancelled;
 * download() checks that set before connecting and after every buffer read. Each outcome goes out
 * through broadcast().
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports by broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. With OVERWRITE false, a TO_PATH that
 * exists by the time its turn comes (a request queued twice) is reported DOWNLOADED as it is. The
 * CANCEL action is handled at once, so it stops the download in progress instead of waiting
 * behind it.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "org.ralvetra.podcast.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "org.ralvetra.podcast.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.ralvetra.podcast.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.FileDownloader.broadcast.ERROR";

    public static final String ACCEPT_HEADER = "org.ralvetra.podcast.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.ralvetra.podcast.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES = "org.ralvetra.podcast.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.ralvetra.podcast.extra.TOTAL_BYTES";

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read by the worker, hence the synchronized set; remove() both
     * tests and clears an entry, so one cancel stops at most one download.
     */
    private final Set<String> mCancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled.add(fromUri);
            return START_NOT_STICKY;
        }

        // A new request clears any cancel still recorded for its URI, so a cancel sent before it
        // does not stop it.
        mCancelled.remove(fromUri);
        final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH);
        final String accept = intent.getStringExtra(ACCEPT_HEADER);
        final ArrayList<String> refused = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
        // OVERWRITE defaults to true, so only an explicit false reuses an existing file.
        final boolean overwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE, true);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(fromUri, toPath, accept, refused, autoplay, overwrite);
                // stopSelf(startId) is ignored while a later start is pending, so the service
                // keeps running until the newest job finishes.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(String fromUri, String toPath, String accept, ArrayList<String> refused, boolean autoplay,
                          boolean overwrite) {
        // A cancel that arrived while the job was queued ends it here, before any connection is
        // opened.
        if (mCancelled.remove(fromUri)) {
            broadcast(new Intent(BROADCAST_CANCELLED), fromUri);
            return;
        }

        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            broadcast(new Intent(BROADCAST_DOWNLOADED).putExtra(AudioCacheService.TO_PATH, toPath)
                    .putExtra(AudioCacheService.AUTOPLAY, autoplay), fromUri);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 becomes an IOException carrying the code, handled by the catch
            // below like a network failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_http, code));
            }
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException(getString(R.string.error_unacceptable_mime_type, mimeType));
            }

            // getContentLength returns -1 when the length is unknown; clamping makes TOTAL_BYTES 0
            // in that case.
            long total = Math.max(connection.getContentLength(), 0);
            broadcast(new Intent(BROADCAST_DOWNLOADING).putExtra(AudioCacheService.TO_PATH, toPath), fromUri);

            // The result of mkdirs is not checked; a missing folder shows up as the
            // FileOutputStream's IOException.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during the transfer deletes the partial file and reports CANCELLED;
                    // the finally block still closes both streams.
                    if (mCancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast(new Intent(BROADCAST_CANCELLED), fromUri);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // Progress is limited to one broadcast per 250 ms, but the last chunk is
                    // always reported when the length is known: with total 20000 and reads of
                    // 8192, 8192 and 3616 bytes, done hits 20000 on the third read and is sent
                    // even inside the interval.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        broadcast(new Intent(BROADCAST_PROGRESS).putExtra(PROGRESS_BYTES, done).putExtra(TOTAL_BYTES, total), fromUri);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast(new Intent(BROADCAST_DOWNLOADED).putExtra(AudioCacheService.TO_PATH, toPath)
                    .putExtra(AudioCacheService.AUTOPLAY, autoplay), fromUri);
        } catch (IOException e) {
            // Any I/O failure, including a refused type or status, deletes the file at TO_PATH,
            // even one that existed before this request, and reports the exception message.
            file.delete();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(AudioCacheService.ERROR_MESSAGE, e.getMessage()), fromUri);
        } finally {
            if (connection != null) {
                // Runs on every path, including the cancel return inside the try.
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent intent, String fromUri) {
        // Receivers filter on the default category and match each event to its download by
        // FROM_URI.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, fromUri);
        sendBroadcast(intent);
    }
}
