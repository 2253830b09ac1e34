package org.ralvetra.podcast;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads artist, album and year from a file path, a "file:" URI or a remote URL in the background
 * and hands them to a listener on the main thread. The listener gets null when the source can't be
 * read, and nothing at all once the task is cancelled.
 */
public class MediaMetadataTask extends AsyncTask<String, Void, MediaMetadata> implements CancellableTask {
    private static final String TAG = "MediaMetadataTask";

    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... params) {
        final String source = (params != null && params.length > 0) ? params[0] : null;
        if (source == null || source.length() == 0) {
            return null;
        }

        MediaMetadata result = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (FileUtils.isExternal(source)) {
                retriever.setDataSource(toPath(source));
            } else if (source.indexOf("://") > 0) {
                // The map overload is the one that accepts network URLs.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            result = readMetadata(retriever);
        } catch (Exception e) {
            Log.w(TAG, "Could not read metadata from " + source, e);
            result = null;
        } finally {
            release(retriever);
        }
        return result;
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (!isCancelled() && mListener != null) {
            mListener.onCompleted(metadata);
        }
    }

    /**
     * Reads the three fields from a retriever whose data source is already set. The artist falls
     * back to the album artist and then the author, and the year to the first four digits of the
     * date tag.
     */
    static MediaMetadata readMetadata(MediaMetadataRetriever retriever) {
        String artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0) {
            artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (artist.length() == 0) {
            artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }

        final String album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);

        String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            // The date tag looks like "20190501T000000.000Z".
            final String date = extract(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date.length() >= 4 && isDigits(date.substring(0, 4))) {
                year = date.substring(0, 4);
            }
        }

        return new MediaMetadata(artist, album, year);
    }

    /**
     * Releases the native retriever. Failures are only logged, since the result is already known.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "Could not release the retriever", e);
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); ++i) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * "file:///a/b.mp3" and "file:/a/b.mp3" both give "/a/b.mp3".
     */
    private static String toPath(String fileUri) {
        String path = fileUri.substring("file:".length());
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path;
    }
}
