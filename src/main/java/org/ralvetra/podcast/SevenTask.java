/*
 * doInBackground derives the status page URL from the stream URL, fetches and parses the page, and
 * records an error code in mErrorCode. onPostExecute then reports the result to the listener on
 * the main thread. mUrl and mErrorCode are written in the background and read only in
 * onPostExecute.
 */
package org.ralvetra.podcast;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the 7.html status page from a Shoutcast stream's server. An error is reported with
 * onError and then onCompleted(SevenData.emptyItem()), so the listener always completes.
 */
public class SevenTask extends AsyncTask<String, Void, SevenData> implements CancellableTask {
    /**
     * errorCode: -1 the URL is malformed or the answer is no 7.html page; -2 the connection or the
     * read failed; -3 the server answered with an HTTP status other than 200.
     */
    public interface Listener {
        void onCompleted(SevenData sevenData);

        void onError(String url, int errorCode);
    }

    /**
     * A 7.html page is one short line; a server that sends its stream instead is not read on.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener mListener;
    private String mUrl;
    private int mErrorCode;

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    @Override
    protected SevenData doInBackground(String... urls) {
        // Only the first URL is used.
        mUrl = urls[0];
        try {
            URL stream = new URL(mUrl);
            // Keeps the stream's protocol, host and port and replaces its path, so a stream on
            // port 8000 at /live is asked for /7.html on port 8000; a URL with no port passes -1,
            // which means the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // Shoutcast servers send the page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A non-200 answer returns before the body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    mErrorCode = -3;
                    return null;
                }
                // The read stops at MAX_PAGE_BYTES, and the bytes are decoded as UTF-8.
                SevenData data = SevenData.parse(new String(FileUtils.readBytes(connection.getInputStream(), MAX_PAGE_BYTES), "UTF-8"));
                mErrorCode = data == null ? -1 : 0;
                return data;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            mErrorCode = -1;
        } catch (IOException e) {
            mErrorCode = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(SevenData data) {
        if (data == null) {
            mListener.onError(mUrl, mErrorCode);
            data = SevenData.emptyItem();
        }
        mListener.onCompleted(data);
    }
}
