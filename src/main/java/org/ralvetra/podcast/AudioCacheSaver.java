/*
 * Writes an AudioCacheMap to the app's files folder on request and reports the outcome by
 * broadcast. The map arrives parceled in the start intent and is turned into JSON on the calling
 * thread; only the file work runs on one background thread, so saves finish in the order they were
 * asked for. Each reply carries the file name it concerns and, for errors, a message under
 * AudioCacheService.ERROR_MESSAGE.
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves the AudioCacheMap given in AUDIO_CACHE to a file in the app's files folder and answers
 * with SAVED or ERROR. The map is written to a new file that then replaces the old one.
 */
public class AudioCacheSaver extends Service {
    public static final String BROADCAST_SAVED = "org.ralvetra.podcast.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.AudioCacheSaver.broadcast.ERROR";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.AUDIO_CACHE);
        // A missing map or a JSON failure leaves text null, which the background step reports as
        // an error instead of writing anything.
        String text = null;
        try {
            // Read on this thread, while nothing else changes the map.
            text = map.toJson();
        } catch (Exception e) {
            text = null;
        }
        final String json = text;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Intent reply = new Intent(BROADCAST_SAVED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(AudioCacheService.FILENAME, filename);
                File file = new File(getFilesDir(), filename);
                // The JSON goes to a .tmp file first, so a failed write leaves the previous save
                // untouched.
                File temp = new File(getFilesDir(), filename + ".tmp");
                try {
                    if (json == null) {
                        throw new IllegalStateException("no cache to save");
                    }
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        out.write(json.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    // renameTo reports failure by returning false, not by throwing, so it is
                    // turned into an exception to reach the error reply.
                    if (!temp.renameTo(file)) {
                        throw new IllegalStateException("unable to replace " + file);
                    }
                } catch (Exception e) {
                    // The temporary file is removed whether the write or the rename failed, and
                    // the reply changes from SAVED to ERROR.
                    temp.delete();
                    reply.setAction(BROADCAST_ERROR);
                    reply.putExtra(AudioCacheService.ERROR_MESSAGE, String.valueOf(e.getMessage()));
                }
                sendBroadcast(reply);
                // stopSelf with this request's id stops the service only when no later start
                // request has arrived.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
