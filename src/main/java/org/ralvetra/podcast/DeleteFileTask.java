/*
 * Runs File.delete on the AsyncTask worker for the first path given and passes the boolean result
 * to the listener on the main thread.
 */
package org.ralvetra.podcast;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface OnCompletedListener {
        void onCompleted(boolean result);
    }

    private final OnCompletedListener mListener;

    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mListener.onCompleted(result);
    }
}
