/*
 * Drives the podcast list and its episode screen under Robolectric through an AppHost, which
 * launches activities, hands out the AudioService and AudioCacheService and serves the feed. setUp
 * launches the list and waits until three rows are bound and the first one is playing, so every
 * test begins with playback already running. Each test then opens a row with open, acts through
 * click, pick, options menu clicks or the seek bar listener, and pumps or idles the main looper
 * before reading the player, the cache status and seek, and the screen's text views. The screen
 * and episode fields always point at the last opened screen, so the view helpers only work after
 * an open.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screen as a user reaches it: a row of the list opens it, and its buttons and
 * menus play, pause, seek, stop, share and lead on. On a fresh start the list plays episode 0.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * A fresh empty folder per test; the error test copies only the feed into it and serves from
     * there, so requests for episode files fail.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Shared harness that every helper pumps through; it is closed in tearDown.
     */
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast31495 list;
    /**
     * The list's recycler, whose child at index 0 is the newest episode and at index 2 the oldest.
     */
    private RecyclerView rows;
    /**
     * Controller of the last opened episode screen, kept so tests can restart it after a play mode
     * change or destroy it before reopening.
     */
    private ActivityController<Podcast31495_Episode> screen;
    private Podcast31495_Episode episode;
    /**
     * The feed URL with feed.xml replaced by episode, so appending N.wav gives the URL of episode
     * N.
     */
    private String episodeUrlPrefix;
    /**
     * URL of the episode that row 1 opens.
     */
    private String episode2;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // Enclosures point back at the server of the feed.
        episodeUrlPrefix = host.app.getResources().getStringArray(R.array.Podcast31495_track_files)[0].replace("feed.xml", "episode");
        episode2 = episodeUrlPrefix + "2.wav";
        list = host.<Podcast31495>launch().get();
        rows = list.findViewById(R.id.recycler);
        // Waiting for exactly three children means the whole feed is bound before any test clicks
        // a row; the autoplayed item is 3.wav because row 0 holds the newest episode.
        assertTrue("the list shows the feed and plays its first episode",
                host.runUntil(() -> rows.getChildCount() == 3 && playing(episodeUrlPrefix + "3.wav")));
    }

    @After
    public void tearDown() {
        // If the AppHost constructor throws, host stays null, and this guard keeps tearDown from
        // replacing that failure with a NullPointerException.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void rowOpensItsEpisode() throws Exception {
        open(1);
        assertEquals("Episode 2: Café Stories", text(R.id.title_text));
        // Track numbers count from the newest row, so row 1 is the second of three.
        assertEquals("2 of 3", text(R.id.track_text));
        String date = text(R.id.date_text);
        assertFalse(date.isEmpty());
        // The date view shows a relative form, so the test only checks it is non-empty and differs
        // from the raw feed value.
        assertNotEquals("relative, not the pubDate", "Mon, 07 Dec 2026 09:00:00 +0000", date);
        assertEquals("Stories told over coffee & cake", text(R.id.description_text));
        assertEquals("Not downloaded", text(R.id.status_text));
        // The total time is shown before this episode has been played or downloaded.
        assertEquals("8:15", text(R.id.time_total));
    }

    @Test
    public void anEpisodeScreenWithNoTrackShowsNothing() throws Exception {
        // The intent carries no track extra; the screen must still start and leave its title and
        // status empty.
        list.startActivity(new Intent(list, Podcast31495_Episode.class));
        episode = host.<Podcast31495_Episode>startNextActivity().get();
        assertEquals("", text(R.id.title_text));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void playStreamsTheEpisode() throws Exception {
        open(1);
        // Streaming is the default mode, so play hands the remote URL to the player, the cache
        // marks it STREAMING and pause replaces play.
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        assertTrue(audio.isRemoteDataSource());
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(CacheItem.Status.STREAMING, cache.getStatus(episode2));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void streamFromAContextMenuPlaysLikePlay() throws Exception {
        open(1);
        // The stream entry of the play button's context menu acts like a plain click on play.
        pick(episode.findViewById(R.id.play), R.string.audio_context_menu_stream, episode);
        assertTrue(host.runUntil(() -> playing(episode2)));
        assertTrue(audio.isRemoteDataSource());
        assertEquals("Streaming", text(R.id.status_text));

        String episode1 = episodeUrlPrefix + "1.wav";
        // Row 2 is the oldest episode, episode 1; choosing stream from the list's own menu
        // switches playback to it without opening its screen.
        pick(rows.getChildAt(2), R.string.audio_context_menu_stream, list);
        assertTrue(host.runUntil(() -> playing(episode1)));
        assertTrue(audio.isRemoteDataSource());
        assertEquals(CacheItem.Status.STREAMING, cache.getStatus(episode1));
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndACachedEpisodePlaysItsFile() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // into the autoplayed episode
        open(1);
        // setPlayMode restarts the screen so the DOWNLOAD preference takes effect before play.
        setPlayMode(PlayMode.DOWNLOAD);
        click(R.id.play);
        // In DOWNLOAD mode the file is cached before it plays, so both conditions must hold
        // together.
        assertTrue(host.runUntil(() -> cache.isCached(episode2) && playing(episode2)));
        // After 30 s of the autoplayed episode its position is past 30000 ms, so a position under
        // 5000 shows the new item did not inherit it.
        assertTrue("starts at its own position, not the other's", audio.getCurrentPosition() < 5000);
        assertFalse(audio.isRemoteDataSource());
        assertTrue(new File(cache.getCacheFilePath(episode2)).length() > 0);
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(CacheItem.Status.PLAYING, cache.getStatus(episode2));

        // Stopping and going back to STREAM shows that a cached file takes precedence over the
        // mode: the local file plays, not the URL.
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(() -> audio.isStopped()));
        setPlayMode(PlayMode.STREAM);
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        assertFalse("the downloaded file plays, not the URL", audio.isRemoteDataSource());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void anEpisodeThatCannotBePlayedOrDownloadedShowsAnError() throws Exception {
        // The shadow player throws when episode2's URL is set as its data source, so the stream
        // cannot start and the cache records ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(episode2), new IOException("unreadable"));
        open(1);
        click(R.id.play);
        assertTrue(host.runUntil(() -> cache.getStatus(episode2) == CacheItem.Status.ERROR));
        assertEquals("Error", text(R.id.status_text));
        assertTrue(audio.isStopped());
        // After the error the controls return to the stopped state, with play shown again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // The server loses the episode files: the download fails and nothing plays.
        Files.copy(new File("stubs/server/podcast/feed.xml").toPath(), temp.getRoot().toPath().resolve("feed.xml"));
        // Serving from the temp folder leaves only feed.xml reachable, so downloading episode 1
        // fails.
        host.server.setFolder(temp.getRoot());
        String episode1 = episodeUrlPrefix + "1.wav";
        // The preference is written without a restart; open(2) creates a new screen, which reads
        // DOWNLOAD mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferences.DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        open(2);
        click(R.id.play);
        assertTrue(host.runUntil(() -> cache.getStatus(episode1) == CacheItem.Status.ERROR));
        // The status carries the server's HTTP code, nothing is cached and the player stays
        // stopped.
        assertEquals("Error: Server answered 404", text(R.id.status_text));
        assertFalse(cache.isCached(episode1));
        assertTrue(audio.isStopped());
    }

    @Test
    public void pauseKeepsTheSeekPlayResumesThereRewindAndStop() throws Exception {
        open(1);
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        // 30.5 s of looper time pushes the position past 30000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_500));

        click(R.id.pause);
        assertTrue(host.runUntil(() -> audio.isPaused()));
        assertEquals("Paused", text(R.id.status_text));
        // Pause stores the player position as the episode's seek, so the two must match exactly.
        int kept = cache.getSeek(episode2);
        assertTrue("kept seek " + kept, kept >= 30_000);
        assertEquals(kept, audio.getCurrentPosition());

        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        // Resuming starts at or after the kept seek, never back at 0.
        assertTrue("resumed at " + audio.getCurrentPosition() + ", paused at " + kept, audio.getCurrentPosition() >= kept);

        // Rewind sets position, stored seek and seek bar to 0; the player may move a little after
        // the pump, hence the bound of 1000 ms.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.pump();
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getSeek(episode2));
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

        // Five more seconds give stop a position of at least 5000 ms to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(() -> audio.isStopped()));
        // Unlike an episode that plays to its end, stop keeps the seek, and it clears the status
        // text.
        assertTrue("stop keeps the position reached", cache.getSeek(episode2) >= 5000);
        assertEquals("", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Destroying the screen before reopening shows the seek is held by the cache service, not
        // by the activity.
        screen.pause().stop().destroy();
        open(1);
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        assertTrue("reopened, it resumes where it stopped", audio.getCurrentPosition() >= 5000);
    }

    @Test
    public void seekBarDragOnAStoppedEpisodeSetsWhereNextPlayStarts() throws Exception {
        open(1);
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(() -> audio.isStopped()));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        bar.setProgress(120_000);
        // The listener is called directly with fromUser true, as a drag would; 120000 ms becomes
        // the stored seek and shows as 2:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120_000, true);
        host.pump();
        assertEquals(120_000, cache.getSeek(episode2));
        assertEquals("2:00", text(R.id.time_current));

        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        int position = audio.getCurrentPosition();
        // Play starts from the stored seek; the 5000 ms window allows for looper time passed
        // before the check.
        assertTrue("started at " + position, position >= 120_000 && position < 125_000);
    }

    @Test
    public void anotherEpisodeEndingKeepsWhereThisOneStarts() throws Exception {
        open(1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        bar.setProgress(120_000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120_000, true);
        // Idling past the full media length plus 2 s lets the autoplayed episode end; its end must
        // not reset the seek just set for episode 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.MEDIA_DURATION_MS + 2000));
        host.pump();
        assertTrue("the autoplayed episode has ended", audio.isStopped());

        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        assertTrue("started at " + audio.getCurrentPosition(), audio.getCurrentPosition() >= 120_000);
    }

    @Test
    public void anEpisodeThatEndsStopsAndStartsOverNextTime() throws Exception {
        open(1);
        click(R.id.play);
        assertTrue(host.runUntil(() -> playing(episode2)));
        // An episode that plays to its end resets its seek to 0 and its status to STOPPED, unlike
        // the stop menu item, which keeps the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.MEDIA_DURATION_MS + 2000));
        host.pump();
        assertTrue(audio.isStopped());
        assertEquals(0, cache.getSeek(episode2));
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(episode2));
    }

    @Test
    public void shareSendsTitleAuthorDateAndLink() throws Exception {
        open(1);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The pattern needs the title, then in parentheses the author and a date containing a 7,
        // then the URL, quoted so its dots match literally.
        assertTrue(shared, shared.matches("Listening to Episode 2: Café Stories \\(Rosa Alvetra, [^)]*7[^)]*\\) "
                + Pattern.quote(episode2)));
    }

    @Test
    public void preferencesOpensThePlayModeSetting() throws Exception {
        open(1);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = host.<PodcastPreferences>startNextActivity().get();
        // The preference is found by its key string; STREAM is the default value, and the entry
        // values are the PlayMode names in this order.
        ListPreference mode = (ListPreference) preferences.findPreference("podcast_default_play_mode");
        assertEquals(PlayMode.STREAM.name(), mode.getValue());
        assertArrayEquals(new CharSequence[] {"STREAM", "DOWNLOAD"}, mode.getEntryValues());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() throws Exception {
        open(1);
        // The item is read once before the switch, and the same MenuItem is checked again
        // afterwards for its visibility.
        MenuItem gotoCurrent = shadowOf(episode).getOptionsMenu().findItem(R.id.goto_current_track);
        assertTrue(gotoCurrent.isVisible());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        host.pump();
        // The screen switches to the autoplayed episode from row 0, numbered 1 of 3, and hides the
        // item because that episode is now the one playing.
        assertEquals("Episode 3: Questions & Answers", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertFalse("hidden on the playing episode", gotoCurrent.isVisible());
    }

    /**
     * Clicks a list row and takes the activity it started, replacing screen and episode so later
     * helpers act on this screen; the click must be handled, or the assertion fails.
     */
    private void open(int row) throws Exception {
        assertTrue(rows.getChildAt(row).performClick());
        screen = host.startNextActivity();
        episode = screen.get();
    }

    /** Sets the play mode where the preferences screen keeps it, and restarts the screen. */
    private void setPlayMode(PlayMode mode) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferences.DEFAULT_PLAY_MODE, mode.name()).commit();
        // A full pause, stop, restart, start, resume round trip in the order the controller
        // requires, so the screen picks up the new mode.
        screen.pause().stop().restart().start().resume();
        host.pump();
    }

    private void click(int id) {
        // Fails if no click listener handled the click, then pumps so the services react before
        // the caller checks state.
        assertTrue(episode.findViewById(id).performClick());
        host.pump();
    }

    /** Opens the view's context menu and selects the entry titled titleId. */
    private void pick(View view, int titleId, Activity owner) {
        // Builds the menu the view would show and matches entries by their localized title; owner
        // must be the activity whose onContextItemSelected handles that view's menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(owner);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(owner.getString(titleId))) {
                assertTrue(owner.onContextItemSelected(menu.getItem(i)));
                host.pump();
                return;
            }
        }
        // Reached only when no entry has the title, so a missing menu entry fails the test instead
        // of passing silently.
        throw new AssertionError("no " + owner.getString(titleId) + " in the context menu");
    }

    private boolean playing(String file) {
        // False when the player is paused or stopped, or plays another item.
        return audio.isPlaying() && file.equals(audio.getCurrentItem().getFile());
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }
}
