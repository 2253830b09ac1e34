/*
 * Reads a saved AudioCacheMap from the app's files folder on request and reports it by broadcast.
 * Each start intent names the file; the read runs on one background thread, so requests are served
 * one at a time in arrival order. The map goes back parceled, which carries it as JSON, and both
 * replies echo the file name so a receiver can match a reply to its request.
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an AudioCacheMap from a file in the app's files folder and answers with LOADED (the map
 * in AUDIO_CACHE) or ERROR. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends Service {
    public static final String BROADCAST_LOADED = "org.ralvetra.podcast.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.AudioCacheLoader.broadcast.ERROR";
    public static final String AUDIO_CACHE = "org.ralvetra.podcast.extra.AUDIO_CACHE";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Intent reply = new Intent();
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(AudioCacheService.FILENAME, filename);
                try {
                    // A missing file is not an error: the empty map made below is sent as LOADED.
                    File file = new File(getFilesDir(), filename);
                    AudioCacheMap map = new AudioCacheMap();
                    if (file.exists()) {
                        try (FileInputStream in = new FileInputStream(file)) {
                            // The bytes are decoded as UTF-8, the encoding AudioCacheSaver writes,
                            // then parsed by fromJson; a read or parse error goes to the catch.
                            map = AudioCacheMap.fromJson(new String(FileUtils.readBytes(in, 0), "UTF-8"));
                        }
                    }
                    reply.setAction(BROADCAST_LOADED);
                    reply.putExtra(AUDIO_CACHE, map);
                } catch (Exception e) {
                    reply.setAction(BROADCAST_ERROR);
                    // String.valueOf turns a null message into the text null, so the extra is
                    // never null.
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
