/*
 * Reads the tags of a packaged audio asset on the AsyncTask background thread and hands the result
 * to the listener on the UI thread. Only the first descriptor passed to execute is used; its
 * offset and length let the retriever read one file inside the app package.
 */
package org.ralvetra.podcast;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads artist, album and year from a packaged asset through its file descriptor, which is closed
 * afterwards; the listener gets null when the asset can't be read.
 */
public class AssetMediaMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements CancellableTask {
    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return MediaMetadataTask.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, after success or
            // failure; an error while closing is ignored.
            MediaMetadataTask.release(retriever);
            try {
                descriptors[0].close();
            } catch (Exception e) {
                // the metadata is read already
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        mListener.onCompleted(metadata);
    }
}
