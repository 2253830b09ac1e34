/*
 * Reads an audio source's tags off the main thread. doInBackground picks how to open the source,
 * read pulls the three fields into a MediaMetadata, release runs afterwards in every case, and
 * onPostExecute hands the result to the listener on the main thread.
 */
package org.ralvetra.podcast;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads artist, album and year from a path, a "file:" URI or a URL in the background and hands
 * them to the listener; null when the source can't be read, nothing once cancelled.
 */
public class MediaMetadataTask extends AsyncTask<String, Void, MediaMetadata> implements CancellableTask {
    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = sources[0];
            if (FileUtils.isExternal(source)) {
                retriever.setDataSource(source.replaceFirst("^file://", ""));
            } else if (source.contains("://")) {
                // Sources with a scheme go through the overload that takes request headers, here
                // an empty map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return read(retriever);
        } catch (Exception e) {
            // Catching Exception covers both a source that setDataSource rejects and a failure
            // while extracting.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        mListener.onCompleted(metadata);
    }

    static MediaMetadata read(MediaMetadataRetriever retriever) {
        return new MediaMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Errors from release are swallowed so they cannot replace a result that was already
            // read.
            retriever.release();
        } catch (Exception e) {
            // the metadata is read already
        }
    }
}
