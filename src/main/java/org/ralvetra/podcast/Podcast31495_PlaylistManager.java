/*
 * A started service that runs LOAD, EXPAND and SAVE requests on a single worker thread and reports
 * each outcome by broadcast. The playlist and the status sit in static volatile fields shared by
 * the main thread and that worker. onStartCommand sets the status and captures what the job needs;
 * the job runs; then finish stores the final status and broadcasts it. Screens hand the playlist
 * in with setPlaylist before EXPAND or SAVE, and read it back with getPlaylist after LOADED or
 * EXPANDED.
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads, expands and saves the podcast playlist, one request at a time, and answers by
 * broadcast. The playlist itself is handed over through setPlaylist/getPlaylist. EXPAND fills
 * the given playlist from the resource arrays, turning each podcast feed into its episodes.
 */
public class Podcast31495_PlaylistManager extends Service {
    public static final String ACTION_LOAD = "org.ralvetra.podcast.Podcast31495.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "org.ralvetra.podcast.Podcast31495.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "org.ralvetra.podcast.Podcast31495.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = "org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.ERROR";

    public static final String FILENAME = "org.ralvetra.podcast.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "org.ralvetra.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = "org.ralvetra.podcast.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "org.ralvetra.podcast.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "org.ralvetra.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "org.ralvetra.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "org.ralvetra.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS = "org.ralvetra.podcast.PlaylistManager.extra.STATUS";

    /**
     * Written by setPlaylist on the calling thread and by load on the worker; volatile makes each
     * thread see the other's latest reference.
     */
    private static volatile Playlist sPlaylist;
    /**
     * Set when a request arrives and again by finish, so the is... checks also report work that is
     * still queued, not only work that is running.
     */
    private static volatile PlaylistManagerStatus sStatus = PlaylistManagerStatus.NONE;

    /**
     * A single thread, so requests never overlap and run in arrival order; this also lets every
     * feed share one cache file.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static void setPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }

    public static Playlist getPlaylist() {
        return sPlaylist;
    }

    /**
     * The status lives as long as the process, like the work it describes.
     */
    public static PlaylistManagerStatus getStatus(Context context) {
        return sStatus;
    }

    public static boolean isLoadingOrExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.LOADING || sStatus == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isSavingOrExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.SAVING || sStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        final String filename = intent.getStringExtra(FILENAME);
        Runnable job;
        if (ACTION_LOAD.equals(action)) {
            // The status changes before the job runs, so isLoadingOrExpanding is true as soon as
            // the request is accepted.
            sStatus = PlaylistManagerStatus.LOADING;
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 0);
            job = new Runnable() {
                @Override
                public void run() {
                    load(filename, maxAge);
                }
            };
        } else if (ACTION_EXPAND.equals(action)) {
            sStatus = PlaylistManagerStatus.EXPANDING;
            // The playlist is captured now; a later setPlaylist does not change which object this
            // expansion fills.
            final Playlist playlist = sPlaylist;
            job = new Runnable() {
                @Override
                public void run() {
                    expand(playlist, intent);
                }
            };
        } else if (ACTION_SAVE.equals(action)) {
            sStatus = PlaylistManagerStatus.SAVING;
            // Taken on this thread, while the screens leave the playlist alone.
            final Playlist playlist = sPlaylist;
            // null when there is no playlist or it cannot be serialized; save then reports
            // ERROR_SAVING.
            final String json = toJson(playlist);
            job = new Runnable() {
                @Override
                public void run() {
                    save(filename, json, true);
                }
            };
        } else {
            // Unknown actions queue no job and send no broadcast.
            return START_NOT_STICKY;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                job.run();
                // stopSelf with the start id stops the service only when no later request has
                // arrived, so queued work is not cut short.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * A missing, unreadable or too old file (maxAge 0 accepts any age) answers NOT_LOADED. The
     * file's age is that of its feed: a plain SAVE keeps the time of the last expansion.
     */
    private void load(String filename, long maxAge) {
        File file = new File(getFilesDir(), filename);
        // lastModified is 0 for a missing file, but the exists check below still rejects that
        // file. Example: with maxAge 3600000 and a file written two hours ago, 7200000 > 3600000,
        // so the answer is NOT_LOADED.
        boolean fresh = maxAge == 0 || System.currentTimeMillis() - file.lastModified() <= maxAge;
        if (file.exists() && fresh) {
            try (FileInputStream in = new FileInputStream(file)) {
                String text = new String(FileUtils.readBytes(in, 0), "UTF-8");
                // The loaded playlist replaces the shared one before LOADED is broadcast, so
                // receivers can fetch it with getPlaylist.
                sPlaylist = Playlist.fromJson(new JSONObject(text));
                finish(PlaylistManagerStatus.LOADED, BROADCAST_PLAYLIST_LOADED);
                return;
            } catch (Exception e) {
                // an unreadable file is as good as none
            }
        }
        finish(PlaylistManagerStatus.NOT_LOADED, BROADCAST_PLAYLIST_NOT_LOADED);
    }

    private void expand(Playlist playlist, Intent intent) {
        try {
            // The resource ids come from the intent. A feed entry becomes its episodes in its own
            // place and other entries are kept as they are, so the order is preserved.
            Playlist source = new Playlist.Builder(this)
                    .setItems(this, intent.getIntExtra(FILES_RES_ID, 0), intent.getIntExtra(TITLES_RES_ID, 0),
                            intent.getIntExtra(DESCRIPTIONS_RES_ID, 0), intent.getIntExtra(TRACK_TYPES_RES_ID, 0))
                    .build();
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < source.size(); i++) {
                AudioItem item = source.getItem(i);
                if (item.getTrackType().isExpandable()) {
                    items.addAll(readFeed(item.getFile()));
                } else {
                    items.add(item);
                }
            }
            // Items are replaced only after every feed has been read, so a failure in any one feed
            // leaves the playlist as it was and reports ERROR_EXPANDING.
            playlist.setItems(items);
        } catch (Exception e) {
            finish(PlaylistManagerStatus.ERROR_EXPANDING, BROADCAST_ERROR);
            return;
        }
        finish(PlaylistManagerStatus.EXPANDED, BROADCAST_PLAYLIST_EXPANDED);

        if (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
            sStatus = PlaylistManagerStatus.SAVING;
            // keepAge false lets the file take the current time, which load later measures maxAge
            // against. The status therefore goes EXPANDED, then SAVING, then SAVED or
            // ERROR_SAVING.
            save(intent.getStringExtra(FILENAME), toJson(playlist), false);
        }
    }

    private void save(String filename, String json, boolean keepAge) {
        try {
            if (json == null) {
                throw new IOException("no playlist to save");
            }
            File file = new File(getFilesDir(), filename);
            // Read before writing, because writing updates the modification time. A value of 0
            // means the file did not exist, and then the new time stands.
            long expandedTime = file.lastModified();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (keepAge && expandedTime != 0) {
                // A plain SAVE restores the time of the last expansion, so the feed's age is not
                // reset.
                file.setLastModified(expandedTime);
            }
            finish(PlaylistManagerStatus.SAVED, BROADCAST_PLAYLIST_SAVED);
        } catch (IOException e) {
            finish(PlaylistManagerStatus.ERROR_SAVING, BROADCAST_ERROR);
        }
    }

    private static String toJson(Playlist playlist) {
        try {
            return playlist.toJson().toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void finish(PlaylistManagerStatus status, String broadcastAction) {
        // The status is stored before the broadcast, so a receiver that calls getStatus sees the
        // new value.
        sStatus = status;
        Intent intent = new Intent(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as its enum name.
        intent.putExtra(STATUS, status.name());
        sendBroadcast(intent);
    }

    /**
     * Fetches a feed into the cache folder and reads its items; an item without an enclosure
     * has nothing to play and is left out.
     */
    private List<AudioItem> readFeed(String feedUrl) throws Exception {
        // Every feed uses the same file name, so each fetch overwrites the last; this works
        // because feeds are read one after another.
        File feedFile = new File(getCacheDir(), "Podcast31495_feed.xml");
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 throws, which fails the whole expansion.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_http, connection.getResponseCode()));
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(feedFile);
            try {
                out.write(FileUtils.readBytes(in, 0));
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(FileUtils.readToByteArrayInputStreamFixingXmlEntities(new FileInputStream(feedFile), 0, "UTF-8"), "UTF-8");
        List<AudioItem> items = new ArrayList<>();
        String title = "", description = "", url = "", date = "", author = "";
        int duration = 0;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Local names, so "itunes:duration" reads as "duration" with or without namespaces.
            String name = parser.getName() == null ? null : parser.getName().substring(parser.getName().indexOf(':') + 1);
            // Opening an item resets every field, so nothing carries over from the previous
            // episode.
            if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                inItem = true;
                title = description = url = date = author = "";
                duration = 0;
            } else if (event == XmlPullParser.START_TAG && inItem) {
                if ("enclosure".equals(name)) {
                    url = String.valueOf(parser.getAttributeValue(null, "url"));
                } else if ("title".equals(name)) {
                    title = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    description = parser.nextText().trim();
                } else if ("pubDate".equals(name)) {
                    date = parser.nextText().trim();
                } else if ("duration".equals(name)) {
                    // For example, "1:02:05" becomes 3725 seconds.
                    duration = parseDuration(parser.nextText().trim());
                } else if ("author".equals(name)) {
                    author = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                inItem = false;
                // Items without an enclosure URL are dropped; the rest become STREAM items with an
                // empty album.
                if (url.length() > 0) {
                    items.add(new AudioItem(url, title, description, AudioItem.TrackType.STREAM, author, "", date, duration));
                }
            }
        }
        return items;
    }

    /**
     * "h:mm:ss", "m:ss" or plain seconds; anything else is 0.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                // Each part multiplies the running total by 60 before adding: "1:02:05" gives
                // (1*60+2)*60+5 = 3725, and "45" gives 45.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            // A non-numeric part gives 0, and so does an empty string, which splits into a single
            // empty part.
            seconds = 0;
        }
        return seconds;
    }
}
