package org.ralvetra.podcast;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Fetches the 7.html status page of a Shoutcast stream's server and reports it on the main
 * thread. Errors are reported with onError and then onCompleted(SevenData.emptyItem()), so the
 * listener always gets exactly one onCompleted unless the task is cancelled.
 */
public class SevenTask extends AsyncTask<String, Void, SevenData> implements CancellableTask {
    private static final String TAG = "SevenTask";

    /**
     * The stream URL is malformed or the server's answer is not a 7.html page.
     */
    private static final int ERROR_INVALID = -1;
    /**
     * The connection or the read failed.
     */
    private static final int ERROR_NETWORK = -2;
    /**
     * The server answered with an HTTP status other than 200.
     */
    private static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A 7.html page is one short line. Anything longer, such as audio sent by a server that
     * ignored the path, is not one.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    /**
     * Shoutcast servers send the page only to browsers; other clients get the stream.
     */
    private static final String USER_AGENT = "Mozilla/5.0";

    public interface Listener {
        void onCompleted(SevenData sevenData);

        /**
         * @param url       the stream URL the task was started with
         * @param errorCode -1 for a malformed URL or an answer that isn't a 7.html, -2 for a
         *                  network failure, -3 for an HTTP status other than 200
         */
        void onError(String url, int errorCode);
    }

    private final Listener mListener;

    private String mStreamUrl;
    private int mErrorCode;

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    @Override
    protected SevenData doInBackground(String... params) {
        mStreamUrl = (params != null && params.length > 0) ? params[0] : null;
        mErrorCode = 0;

        final URL pageUrl;
        try {
            pageUrl = getSevenHtmlUrl(mStreamUrl);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Malformed stream URL " + mStreamUrl, e);
            mErrorCode = ERROR_INVALID;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setUseCaches(false);

            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, pageUrl + " answered HTTP " + status);
                mErrorCode = ERROR_HTTP_STATUS;
                return null;
            }

            if (isMediaType(connection.getContentType())) {
                Log.w(TAG, pageUrl + " answered with media, not a status page");
                mErrorCode = ERROR_INVALID;
                return null;
            }

            final byte[] body = readBody(connection.getInputStream());
            if (isCancelled()) {
                return null;
            }
            if (body == null) {
                Log.w(TAG, pageUrl + " answered with more than a status page");
                mErrorCode = ERROR_INVALID;
                return null;
            }

            final SevenData sevenData = SevenData.parse(decode(body, connection.getContentType()));
            if (sevenData == null) {
                Log.w(TAG, pageUrl + " is not a 7.html page");
                mErrorCode = ERROR_INVALID;
            }
            return sevenData;
        } catch (IOException | RuntimeException e) {
            // Timeouts, refused connections and the like may go away, so the URL stays usable.
            Log.w(TAG, "Could not read " + pageUrl, e);
            mErrorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(SevenData sevenData) {
        if (isCancelled() || mListener == null) {
            return;
        }
        if (mErrorCode != 0 || sevenData == null) {
            mListener.onError(mStreamUrl, mErrorCode != 0 ? mErrorCode : ERROR_INVALID);
            mListener.onCompleted(SevenData.emptyItem());
        } else {
            mListener.onCompleted(sevenData);
        }
    }

    /**
     * "http://host:8000/stream;" gives "http://host:8000/7.html". A URL without a port keeps the
     * scheme's default port.
     */
    private static URL getSevenHtmlUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null || streamUrl.trim().length() == 0) {
            throw new MalformedURLException("No stream URL");
        }

        final URL url = new URL(streamUrl.trim());
        final String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("Not an HTTP URL: " + streamUrl);
        }
        final String host = url.getHost();
        if (host == null || host.length() == 0) {
            throw new MalformedURLException("No host in " + streamUrl);
        }

        final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return new URL(protocol, host, port, "/7.html");
    }

    private static boolean isMediaType(String contentType) {
        if (contentType == null) {
            return false;
        }
        final String type = contentType.trim().toLowerCase();
        return type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("application/ogg");
    }

    /**
     * @return the body, or null when it is longer than MAX_BODY_BYTES
     */
    private byte[] readBody(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while (!isCancelled() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Uses the charset of the Content-Type header when it names one. Otherwise the body is taken
     * as UTF-8, or as ISO-8859-1 when it isn't valid UTF-8, as older servers send Latin-1 titles
     * without saying so.
     */
    private static String decode(byte[] body, String contentType) {
        final Charset declared = getCharset(contentType);
        if (declared != null) {
            return new String(body, declared);
        }
        try {
            return Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body))
                    .toString();
        } catch (CharacterCodingException e) {
            return new String(body, Charset.forName("ISO-8859-1"));
        }
    }

    private static Charset getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String parameter : contentType.split(";")) {
            final String trimmed = parameter.trim();
            if (trimmed.toLowerCase().startsWith("charset=")) {
                final String name = trimmed.substring("charset=".length()).replace("\"", "").trim();
                try {
                    return Charset.forName(name);
                } catch (RuntimeException e) {
                    // An unknown or illegal name falls back to detection.
                    return null;
                }
            }
        }
        return null;
    }
}
