/*
 * Each test builds a fresh AppHost, so every service and the podcast server start anew, and it
 * reaches the cache through the AudioCacheService instance that host created. The UI tests launch
 * the list, stop its autoplay, then drive the episode screen's options menu or the rows' context
 * menus. They wait with runUntil on cache status or broadcasts. serveEpisode1Slowly swaps the feed
 * so episode 1 comes from a second server that sends half the body and then waits on gate. That
 * keeps a download running long enough to cancel it, queue behind it or save it mid-way. The rule
 * tests at the end call the cache, its map and its loader directly.
 */
package org.ralvetra.podcast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralvetra.podcast.CacheItem.Status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloads into the audio cache, and the cache kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Name of the saved cache in the app's files folder; launchList waits until this file is
     * loaded.
     */
    private static final String CACHE_FILE = "Podcast31495_cache.dat";
    // The served folder, from the feed URL; rows follow the feed: 0 is episode 3, 1 is 2, 2 is 1.
    private String base;
    private String episode2;
    private String episode1;

    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Podcast31495> listController;
    private Podcast31495 list;
    private RecyclerView rows;
    private HttpServer slowServer;
    /**
     * Opened once, by a test or by tearDown; a latch cannot be closed again, and JUnit builds a
     * new test object per test, so each test gets its own gate.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // Dropping feed.xml from the feed URL leaves the folder URL the episode files sit under.
        base = host.app.getResources().getStringArray(R.array.Podcast31495_track_files)[0].replace("feed.xml", "");
        episode2 = base + "episode2.wav";
        episode1 = base + "episode1.wav";
    }

    @After
    public void tearDown() {
        // The gate opens before the servers stop, so a handler still holding back its second half
        // finishes instead of waiting out ten seconds.
        gate.countDown();
        if (slowServer != null) {
            slowServer.stop(0);
        }
        // Stops the podcast server so the next test's host can bind the same port.
        host.close();
    }

    @Test
    public void downloadMenuItemStoresTheEpisodeInTheCache() throws Exception {
        launchList();
        // Row 2 is episode 1.
        Podcast31495_Episode episode = downloadFromEpisodeScreen(2, episode1).get();

        File file = new File(cache.getCacheFilePath(episode1));
        // The cache file takes the link's last segment as its name.
        assertEquals(new File(cache.getCacheFolder(), "episode1.wav"), file);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/podcast/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", statusText(episode));
        // The screen's bar took the last PROGRESS broadcast: all bytes of all bytes.
        long size = file.length();
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(size, bar.getMax());
        assertEquals(size, bar.getProgress());
        // The bar is hidden once the download has finished.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void downloadAndPlayFromARowPlaysTheLocalCopy() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Replaces the host's provider so every source handed to MediaPlayer is recorded, while
        // still answering ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
        });
        launchList();
        AudioService audio = host.service(AudioService.class);

        // Row 1 is episode 2.
        list.onContextItemSelected(rowMenuItem(1, R.string.audio_context_menu_download_and_play));

        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.getCurrentTrack() == 1));
        // AudioService takes the cache path only for a cached entry whose file exists.
        assertEquals(DataSource.toDataSource(cache.getCacheFilePath(episode2)), played.get(played.size() - 1));
        // The cache also marks the entry as playing.
        assertEquals(Status.PLAYING, cache.getStatus(episode2));
    }

    @Test
    public void cancelMenuItemStopsARunningDownload() throws Exception {
        // Set up before launching, so the list reads the rewritten feed.
        String slowEpisode = serveEpisode1Slowly();
        launchList();
        Podcast31495_Episode episode = openEpisode(2).get();
        shadowOf(episode).clickMenuItem(R.id.download);
        // DOWNLOADING is reached once the first 64 KiB has arrived, while the rest is still held
        // back.
        assertTrue(host.runUntil(() -> cache.getStatus(slowEpisode) == Status.DOWNLOADING));
        File file = new File(cache.getCacheFilePath(slowEpisode));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.pump(); // the cancel reaches FileDownloader while the body is held back
        gate.countDown();

        assertTrue(host.runUntil(() -> cache.getStatus(slowEpisode) == Status.CANCELLED));
        assertEquals("Download cancelled", statusText(episode));
        // The partly written file is removed and the entry is forgotten.
        assertFalse(file.exists());
        assertFalse(cache.isCached(slowEpisode));
    }

    @Test
    public void aQueuedDownloadIsFetchedOnceWhenTheListRestartsIt() throws Exception {
        String slowEpisode = serveEpisode1Slowly();
        launchList();
        // Row 2, the slow episode 1, is asked first; row 1, episode 2, is asked second.
        list.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_download));
        list.onContextItemSelected(rowMenuItem(1, R.string.audio_context_menu_download));
        // Episode 2 waits as QUEUED while episode 1 downloads.
        assertTrue(host.runUntil(() -> cache.getStatus(slowEpisode) == Status.DOWNLOADING && cache.getStatus(episode2) == Status.QUEUED));

        listController.stop().start(); // the list's refresh asks again for what is queued
        host.pump();
        gate.countDown();

        // Episode 2 is reported DOWNLOADED at least twice but DOWNLOADING only once, so the
        // request repeated after the restart did not fetch it again.
        assertTrue(host.runUntil(() -> broadcasts(FileDownloader.BROADCAST_DOWNLOADED, AudioCacheService.FROM_URI, episode2).size() >= 2));
        assertEquals(1, broadcasts(FileDownloader.BROADCAST_DOWNLOADING, AudioCacheService.FROM_URI, episode2).size());
        assertTrue(cache.isCached(episode2));
    }

    @Test
    public void deleteMenuItemRemovesTheDownload() throws Exception {
        launchList();
        Podcast31495_Episode episode = downloadFromEpisodeScreen(2, episode1).get();
        File file = new File(cache.getCacheFilePath(episode1));

        shadowOf(episode).clickMenuItem(R.id.delete);

        // Deleting puts the entry back to READY.
        assertTrue(host.runUntil(() -> cache.getStatus(episode1) == Status.READY));
        assertFalse(file.exists());
        assertFalse(cache.isCached(episode1));
        assertEquals("Deleted", statusText(episode));
    }

    @Test
    public void aDownloadThatCannotBeDeletedShowsWhyAndStaysCached() throws Exception {
        launchList();
        Podcast31495_Episode episode = downloadFromEpisodeScreen(2, episode1).get();
        File file = new File(cache.getCacheFilePath(episode1));
        // Swaps the file for a non-empty folder of the same name so the delete fails; the && chain
        // makes sure each step succeeded.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

        shadowOf(episode).clickMenuItem(R.id.delete);

        assertTrue(host.runUntil(() -> !broadcasts(AudioCacheService.BROADCAST_ERROR, AudioCacheService.FILE, episode1).isEmpty()));
        // One more pump lets the episode screen handle the error broadcast before its text is
        // read.
        host.pump();
        // The shown text is "Error: " followed by the cache's message, which names the full path.
        assertEquals("Error: Unable to delete file " + file.getPath(), statusText(episode));
        assertTrue(cache.isCached(episode1));
    }

    @Test
    public void cacheSavedOnStopIsLoadedByAFreshService() throws Exception {
        launchList();
        ActivityController<Podcast31495_Episode> episode = downloadFromEpisodeScreen(2, episode1);
        // A seek value set after the download, to check that it survives the save.
        cache.setSeek(episode1, 4321);
        File saved = new File(host.app.getFilesDir(), CACHE_FILE);
        // Nothing has been written to disk yet.
        assertFalse(saved.exists());

        // Stopping the episode screen is what triggers the save.
        episode.pause().stop();
        assertTrue(host.runUntil(saved::exists));

        // A second service built outside the host, so it shares only the files on disk with the
        // first one.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentAudioCache(CACHE_FILE);
        assertTrue(host.runUntil(() -> fresh.isLoaded(CACHE_FILE)));
        assertTrue(fresh.isCached(episode1));
        assertEquals(4321, fresh.getSeek(episode1));
        // The loaded entry points at the same cache file path.
        assertEquals(cache.getCacheFilePath(episode1), fresh.getCacheFilePath(episode1));
    }

    @Test
    public void aDownloadSavedWhileRunningIsLoadedAsQueued() throws Exception {
        String slowEpisode = serveEpisode1Slowly();
        launchList();
        ActivityController<Podcast31495_Episode> episode = openEpisode(2);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        // The save happens while episode 1 is still DOWNLOADING.
        assertTrue(host.runUntil(() -> cache.getStatus(slowEpisode) == Status.DOWNLOADING));
        File saved = new File(host.app.getFilesDir(), CACHE_FILE);
        episode.pause().stop();
        assertTrue(host.runUntil(saved::exists));

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentAudioCache(CACHE_FILE);
        assertTrue(host.runUntil(() -> fresh.isLoaded(CACHE_FILE)));
        assertEquals("the list's refresh starts it again", Status.QUEUED, fresh.getStatus(slowEpisode));
    }

    @Test
    public void listRefreshForgetsADownloadWhoseFileIsGone() throws Exception {
        launchList();
        // Both files are downloaded before one of them is removed behind the cache's back.
        list.onContextItemSelected(rowMenuItem(1, R.string.audio_context_menu_download));
        list.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_download));
        assertTrue(host.runUntil(() -> cache.isCached(episode2) && cache.isCached(episode1)));
        assertTrue(new File(cache.getCacheFilePath(episode1)).delete());

        listController.stop().start();

        // Rows are checked in order, so episode 2 has been looked at once episode 1 is cleared.
        assertTrue(host.runUntil(() -> !cache.isCached(episode1)));
        // The episode whose file still exists stays cached.
        assertTrue(cache.isCached(episode2));
    }

    // Rules
    @Test
    public void cacheFilenamesComeFromTheLinkAndAreUnique() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // A link's last segment is used as the name when that name is free.
        assertEquals("a.wav", map.getUniqueCacheFilename("http://one/x/a.wav"));
        map.setCacheFile("http://one/x/a.wav", "a.wav");
        // The link that already owns a name gets that same name back.
        assertEquals("a.wav", map.getUniqueCacheFilename("http://one/x/a.wav"));
        // Another link with the same last segment gets _1 before the extension.
        assertEquals("a_1.wav", map.getUniqueCacheFilename("http://two/a.wav"));
        new File(map.getCacheFolder()).mkdirs();
        assertTrue(new File(map.getCacheFolder(), "a_1.wav").createNewFile());
        // A file already in the cache folder also takes a name, even though the map does not know
        // it, so the next choice moves on to _2.
        assertEquals("a_2.wav", map.getUniqueCacheFilename("http://two/a.wav"));
        // The escaped space and the exclamation mark each become an underscore.
        assertEquals("My_Show_.mp3", map.getUniqueCacheFilename("http://one/My%20Show!.mp3"));
        // A link with an empty last segment is named "audio".
        assertEquals("audio", map.getUniqueCacheFilename("http://one/"));
    }

    @Test
    public void refusedTypeAndMissingFileEndInError() throws Exception {
        // A temporary copy is served, so the extra page never touches the shared folder.
        File folder = copyOfServedFolder();
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes(UTF_8));
        host.server.setFolder(folder);
        String page = base + "page.html";
        String missing = base + "missing.wav";

        cache.downloadAndAddToCache(page, false, false);
        cache.downloadAndAddToCache(missing, false, false);

        assertTrue(host.runUntil(() -> cache.getStatus(page) == Status.ERROR && cache.getStatus(missing) == Status.ERROR));
        // The HTML answer is refused by its content type, and the missing file ends with the
        // server's 404.
        assertEquals("Unacceptable file type: text/html", errorMessage(page));
        assertEquals("Server answered 404", errorMessage(missing));
        // The cache service passes the error on, naming the link, to the screens that show it.
        assertEquals(List.of("Unacceptable file type: text/html"), broadcasts(AudioCacheService.BROADCAST_ERROR, AudioCacheService.FILE, page)
                .stream().map(intent -> intent.getStringExtra(AudioCacheService.ERROR_MESSAGE)).collect(Collectors.toList()));
        // Neither failure leaves a file or a cache entry behind.
        assertFalse(new File(cache.getCacheFilePath(page)).exists());
        assertFalse(cache.isCached(page));
        assertFalse(cache.isCached(missing));
    }

    @Test
    public void loaderAnswersEmptyForAMissingFileAndErrorForABrokenOne() throws Exception {
        cache.setCurrentAudioCache("absent.dat");
        assertTrue(host.runUntil(() -> cache.isLoaded("absent.dat")));
        // A missing file loads as an empty map, sent with BROADCAST_LOADED.
        Intent loaded = broadcasts(AudioCacheLoader.BROADCAST_LOADED, null, null).get(0);
        assertEquals("{}", ((AudioCacheMap) loaded.getParcelableExtra(AudioCacheLoader.AUDIO_CACHE)).toJson());

        // Text that is not JSON makes the loader send BROADCAST_ERROR.
        Files.write(new File(host.app.getFilesDir(), "broken.dat").toPath(), "not json".getBytes(UTF_8));
        cache.setCurrentAudioCache("broken.dat");
        assertTrue(host.runUntil(() -> !broadcasts(AudioCacheLoader.BROADCAST_ERROR, null, null).isEmpty()));
        host.pump();
        assertFalse(cache.isLoaded("broken.dat"));
        // The failed load does not drop the map that was loaded before it.
        assertTrue(cache.isLoaded("absent.dat"));
    }

    @Test
    public void statusChangesAreReportedOnlyWhenTheStatusChanges() throws Exception {
        cache.setCurrentAudioCache("statuses.dat");
        assertTrue(host.runUntil(() -> cache.isLoaded("statuses.dat"))); // listeners now sit on the loaded map
        List<String> heard = new ArrayList<>();
        cache.setOnStatusChangeListener((link, status) -> heard.add(link + " " + status));
        String key = base + "x.wav";

        cache.setStatus(key, Status.QUEUED);
        // A repeated QUEUED, with or without a new seek, is not reported again.
        cache.setStatus(key, Status.QUEUED);
        cache.setSeekAndStatus(key, 5, Status.QUEUED);
        cache.setSeekAndStatus(key, 6, Status.ERROR);
        host.pump();

        assertEquals(List.of(key + " QUEUED", key + " ERROR"), heard);
        assertEquals(List.of("QUEUED", "ERROR"), broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.FILE, key)
                .stream().map(intent -> intent.getStringExtra(AudioCacheService.STATUS)).collect(Collectors.toList()));
        // The seek from the last call is the one kept.
        assertEquals(6, cache.getSeek(key));
    }

    // Helpers

    /** Launches the list, waits for its rows and loaded cache, and stops the autoplayed episode. */
    private void launchList() throws Exception {
        listController = host.launch();
        list = listController.get();
        rows = list.findViewById(R.id.recycler);
        // Three rows, one per feed episode, plus the loaded cache mean the list is ready.
        assertTrue(host.runUntil(() -> rows.getChildCount() == 3 && cache.isLoaded(CACHE_FILE)));
        AudioService audio = host.service(AudioService.class);
        // Playback begins on launch, so it is stopped before the test goes on.
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(audio::isStopped));
    }

    private ActivityController<Podcast31495_Episode> openEpisode(int row) throws Exception {
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click asks startActivity for the episode screen, which startNextActivity then
        // builds.
        return host.startNextActivity();
    }

    private ActivityController<Podcast31495_Episode> downloadFromEpisodeScreen(int row, String key) throws Exception {
        ActivityController<Podcast31495_Episode> episode = openEpisode(row);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        assertTrue(host.runUntil(() -> cache.isCached(key) && cache.getStatus(key) == Status.DOWNLOADED));
        // A last pump lets the screen take the DOWNLOADED broadcasts before callers read its
        // views.
        host.pump();
        return episode;
    }

    private MenuItem rowMenuItem(int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        String title = list.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("row " + row + " offers no " + title);
        return null;
    }

    private static String statusText(Podcast31495_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Broadcasts sent with this action and, unless value is null, this extra. */
    private List<Intent> broadcasts(String action, String extra, String value) {
        // Every broadcast sent since the host started is searched, so earlier ones count too.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())
                && (value == null || value.equals(intent.getStringExtra(extra)))).collect(Collectors.toList());
    }

    private String errorMessage(String link) {
        List<Intent> errors = broadcasts(FileDownloader.BROADCAST_ERROR, AudioCacheService.FROM_URI, link);
        // Each failing link must have produced exactly one error broadcast.
        assertEquals(1, errors.size());
        return errors.get(0).getStringExtra(AudioCacheService.ERROR_MESSAGE);
    }

    private static File copyOfServedFolder() throws IOException {
        File folder = Files.createTempDirectory("podcast").toFile();
        for (File file : new File("stubs/server/podcast").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        return folder;
    }

    /** Links the feed's episode 1 to a server that holds back the second half until the gate opens. */
    private String serveEpisode1Slowly() throws IOException {
        // 64 KiB per half; the declared length covers both halves.
        int part = 64 * 1024;
        // Port 0 lets the system pick a free port.
        slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2 * part);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[part]);
                out.flush();
                // Holds the second half back until the gate opens, for at most ten seconds.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[part]);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        slowServer.start();
        String link = "http://localhost:" + slowServer.getAddress().getPort() + "/episode1.wav";
        File folder = copyOfServedFolder();
        Path feed = new File(folder, "feed.xml").toPath();
        // The copy's feed names the slow server for episode 1 in place of the @BASE@ entry.
        Files.write(feed, new String(Files.readAllBytes(feed), UTF_8).replace("@BASE@/episode1.wav", link).getBytes(UTF_8));
        // Later feed requests are answered from the copy.
        host.server.setFolder(folder);
        return link;
    }
}
