package org.ralvetra.podcast;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Reads artist, album and year from an uncompressed packaged asset through its file descriptor.
 * The descriptor is closed once it has been read, whether or not that succeeded.
 */
public class AssetMediaMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements CancellableTask {
    private static final String TAG = "AssetMediaMetadataTask";

    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor descriptor = (params != null && params.length > 0) ? params[0] : null;
        if (descriptor == null) {
            return null;
        }

        MediaMetadata result = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            result = MediaMetadataTask.readMetadata(retriever);
        } catch (Exception e) {
            Log.w(TAG, "Could not read metadata from asset", e);
            result = null;
        } finally {
            MediaMetadataTask.release(retriever);
            close(descriptor);
        }
        return result;
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (!isCancelled() && mListener != null) {
            mListener.onCompleted(metadata);
        }
    }

    private static void close(AssetFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException | RuntimeException e) {
                // The metadata is already read, so a failed close only gets logged.
                Log.w(TAG, "Could not close asset descriptor", e);
            }
        }
    }
}
