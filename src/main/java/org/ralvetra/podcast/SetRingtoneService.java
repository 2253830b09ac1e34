/*
 * Each start request's item, asset folder and sound type are read from the intent, and the copy
 * runs on one background thread, so requests are handled one at a time in arrival order.
 * setRingtone opens the source, builds the media-store row, writes the bytes and only then makes
 * the new row the default. Any exception it throws becomes the ERROR broadcast. Each finished
 * request calls stopSelf with its own start id.
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a playlist item the device's ringtone, notification sound or alarm: copies its audio into
 * the matching public folder, adds it to the media store, sets it as the default for its type and
 * broadcasts RINGTONE_SET or ERROR. From API 29 the copy is written through the media store.
 */
public class SetRingtoneService extends Service {
    /**
     * Intent extra keys; RINGTONE_TYPE is also put back into the reply so receivers can tell which
     * sound the answer is about.
     */
    private static final String AUDIO_ITEM = "org.ralvetra.podcast.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "org.ralvetra.podcast.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "org.ralvetra.podcast.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "org.ralvetra.podcast.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "org.ralvetra.podcast.SetRingtoneService.ERROR";

    /**
     * One worker thread, so queued requests never copy in parallel.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The reply starts as success and is switched to ERROR only in the catch, so
                // exactly one broadcast goes out per request.
                Intent reply = new Intent(BROADCAST_RINGTONE_SET);
                try {
                    setRingtone(audioItem, folder, ringtoneType);
                } catch (Exception e) {
                    reply.setAction(BROADCAST_ERROR);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of leaving the extra out.
                    reply.putExtra(AudioCacheService.ERROR_MESSAGE, String.valueOf(e.getMessage()));
                }
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(RINGTONE_TYPE, ringtoneType);
                sendBroadcast(reply);
                // stopSelf with this request's id stops the service only if no newer start has
                // arrived, so a later queued request is not cut off.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getFile() : item.getFile());
        } else if (item.isExternal()) {
            in = new FileInputStream(item.getFile().replaceFirst("^file://", ""));
        } else {
            // Thrown before any row is inserted, so nothing is left in the media store.
            throw new IOException("A stream can't be set as a sound");
        }

        // Notification and alarm types pick their own public folders; any other value, even one
        // that is none of the three types, falls back to the ringtones folder.
        String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.getFile()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        // Exactly one flag is true for the three known types; a type outside them stores all three
        // as false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        Uri uri;
        OutputStream out;
        try {
            // From API 29 (Q) the row is inserted first, with a relative path, and the bytes go
            // through the URI's stream; a null URI leaves out as null too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before API 29 the file is created directly in the public folder, and its path is
                // stored in the DATA column before the insert.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Either refusal stops here, before any byte is written and before the default is
            // changed.
            if (uri == null || out == null) {
                throw new IOException("The media store refused " + name);
            }
            // The inner finally closes the output even when the write fails; the outer one closes
            // the input on every path.
            try {
                out.write(FileUtils.readBytes(in, 0));
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after the whole copy succeeded, so the default never points at a partly
        // written file.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
    }
}
