package org.ralvetra.podcast;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a playlist item the device's ringtone, notification sound or alarm. Each start copies the
 * item's audio into the matching public folder on a background thread, adds it to the media store,
 * sets it as the default for its type and broadcasts RINGTONE_SET or ERROR. Jobs run one at a time
 * in the order they were started. From API 29 the copy is written through the media store, since
 * apps may no longer name the file's path there.
 */
public class SetRingtoneService extends Service {
    private static final String TAG = "SetRingtoneService";

    private static final String AUDIO_ITEM = "org.ralvetra.podcast.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "org.ralvetra.podcast.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "org.ralvetra.podcast.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "org.ralvetra.podcast.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "org.ralvetra.podcast.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "org.ralvetra.podcast.extra.ERROR_MESSAGE";

    private static final String FILE_PROTOCOL = "file:";

    private ExecutorService mExecutor;

    /**
     * Results are broadcast and the service stopped from the main thread, in job order.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Jobs already queued still finish; their results are broadcast if the process lives.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type fails in getDirectoryType rather than silently becoming a ringtone.
        final int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, -1);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String errorMessage = null;
                try {
                    setRingtone(audioItem, folder, ringtoneType);
                } catch (Exception e) {
                    Log.e(TAG, "Could not set ringtone type " + ringtoneType, e);
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                postResult(startId, ringtoneType, errorMessage);
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * Copies, registers and sets the item. Any failure is thrown with a message for the user.
     */
    private void setRingtone(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        if (audioItem == null) {
            throw new IOException("No audio item");
        }
        if (audioItem.isShoutcast() || audioItem.isStreaming()) {
            throw new IOException("A stream can't be set as a ringtone");
        }

        final String file = audioItem.getFile();
        if (file == null || file.length() == 0) {
            throw new IOException("The audio item has no file");
        }

        final String directoryType = getDirectoryType(ringtoneType);
        final String name = getFileName(file);

        final File sourceFile;
        final InputStream in;
        if (audioItem.isExternal()) {
            sourceFile = new File(toPath(file));
            in = new FileInputStream(sourceFile);
        } else if (audioItem.isAsset()) {
            sourceFile = null;
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + file : file);
        } else {
            throw new IOException("Only packaged and local files can be set as a ringtone");
        }

        final Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = addToMediaStore(in, name, directoryType, audioItem.getTitle(), ringtoneType);
            } else {
                final File destination = copyToPublicDirectory(in, sourceFile, name, directoryType);
                uri = addFileToMediaStore(destination, audioItem.getTitle(), ringtoneType);
            }
        } finally {
            closeQuietly(in);
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
    }

    private static String getDirectoryType(int ringtoneType) throws IOException {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Unknown ringtone type " + ringtoneType);
        }
    }

    /**
     * The last segment of a path or URI, so "file:///a/b.mp3" and "sub/b.mp3" both give "b.mp3".
     */
    private static String getFileName(String file) throws IOException {
        String name = file;
        final int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            throw new IOException("No file name in " + file);
        }
        return name;
    }

    /**
     * "file:///a/b.mp3" and "file:/a/b.mp3" both give "/a/b.mp3"; a plain path is kept.
     */
    private static String toPath(String file) {
        if (!FileUtils.isExternal(file)) {
            return file;
        }
        String path = file.substring(FILE_PROTOCOL.length());
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Scoped storage (API 29 and later): the media store creates the file in the public folder
     * and the audio is written through it. The row stays pending, hidden from other apps, until
     * the copy is complete, and is removed again if the copy fails.
     */
    private Uri addToMediaStore(InputStream in, String name, String directoryType, String title, int ringtoneType) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String relativePath = directoryType + "/";

        // A sound set before under the same name would otherwise be kept as "name (1)".
        deleteExisting(contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name});

        final ContentValues values = getValues(name, title, ringtoneType);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        final Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Could not add " + name + " to the media store");
        }

        boolean written = false;
        try {
            final OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Could not write " + uri);
            }
            copy(in, out);

            final ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, published, null, null);
            written = true;
        } finally {
            if (!written) {
                deleteQuietly(uri);
            }
        }
        return uri;
    }

    /**
     * Before API 29: copies into the public folder by path. A local file that already is the
     * destination is not copied onto itself, and a partly written file is deleted.
     */
    private static File copyToPublicDirectory(InputStream in, File sourceFile, String name, String directoryType) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }

        final File destination = new File(directory, name);
        if (sourceFile != null && sourceFile.getCanonicalFile().equals(destination.getCanonicalFile())) {
            return destination;
        }

        boolean copied = false;
        try {
            copy(in, new FileOutputStream(destination));
            copied = true;
        } finally {
            if (!copied && destination.exists() && !destination.delete()) {
                Log.w(TAG, "Could not delete partial copy " + destination);
            }
        }
        return destination;
    }

    /**
     * Before API 29: registers a file already in the public folder, replacing any earlier row for
     * the same path so setting a sound twice doesn't list it twice.
     */
    private Uri addFileToMediaStore(File file, String title, int ringtoneType) throws IOException {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        deleteExisting(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        final ContentValues values = getValues(file.getName(), title, ringtoneType);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Could not add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * The columns both ways of adding share: title, type and which kind of sound it is.
     */
    private static ContentValues getValues(String name, String title, int ringtoneType) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : stripExtension(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Deletes the matching rows one by one through their own URIs, which every media provider
     * supports, unlike a delete by selection on the whole collection.
     */
    private void deleteExisting(Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
            while (cursor != null && cursor.moveToNext()) {
                deleteQuietly(ContentUris.withAppendedId(contentUri, cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not look up old rows where " + selection, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A row owned by another app may not be deletable. That doesn't keep the new sound from being
     * added.
     */
    private void deleteQuietly(Uri uri) {
        try {
            getContentResolver().delete(uri, null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not delete " + uri, e);
        }
    }

    private static String stripExtension(String name) {
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The type known for the file's extension when it is an audio type, otherwise "audio/*".
     */
    private static String getMimeType(String name) {
        final String extension = FileUtils.getExtension(name, false).toLowerCase();
        final String type = extension.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        return (type != null && type.startsWith("audio/")) ? type : "audio/*";
    }

    /**
     * Copies to the end of the input and closes the output; the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not close stream", e);
        }
    }

    private void postResult(final int startId, final int ringtoneType, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Intent broadcastIntent = new Intent();
                if (errorMessage == null) {
                    broadcastIntent.setAction(BROADCAST_RINGTONE_SET);
                } else {
                    broadcastIntent.setAction(BROADCAST_ERROR);
                    broadcastIntent.putExtra(ERROR_MESSAGE, errorMessage);
                }
                // The activity's filter lists CATEGORY_DEFAULT, and our own package is the only
                // one meant to hear this.
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra(RINGTONE_TYPE, ringtoneType);
                sendBroadcast(broadcastIntent);

                stopSelf(startId);
            }
        });
    }
}
