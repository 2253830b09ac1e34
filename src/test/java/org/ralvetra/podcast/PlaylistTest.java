/*
 * Builds Playlist objects directly with Playlist.Builder and AudioItem tracks, without starting
 * any activity, and checks track movement, identity comparisons and a JSON round trip. The
 * playlist helper gives every track its file name as title and empty metadata, so lists differ
 * only in their files, their order and the Context they are built with. That Context is what
 * separates playlist ids in the identity test.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules playback rests on: moving between tracks at the ends of the list under each
 * repeat mode, when two playlists count as the same, and the saved form.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * AUTOMATIC is the advance when a track ends and MANUAL is a skip, as the messages in the
     * repeat mode test show.
     */
    private static final Playlist.AdvanceType AUTOMATIC = Playlist.AdvanceType.AUTOMATIC;
    private static final Playlist.AdvanceType MANUAL = Playlist.AdvanceType.MANUAL;

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = playlist(new Podcast31495(), "a", "b", "c");

        // With OFF neither kind of advance passes index 2 and previous stays at 0; each refusal
        // returns false and leaves the index as it was.
        list.setRepeatMode(Playlist.RepeatMode.OFF);
        list.setCurrentTrack(2);
        assertFalse(list.advanceToNextTrack(MANUAL));
        assertFalse(list.advanceToNextTrack(AUTOMATIC));
        assertEquals(2, list.getCurrentTrack());
        list.setCurrentTrack(0);
        assertFalse(list.goToPreviousTrack());
        assertEquals(0, list.getCurrentTrack());
        assertTrue(list.advanceToNextTrack(AUTOMATIC));
        assertEquals(1, list.getCurrentTrack());

        // ONE_TRACK replays index 2 on an automatic advance, but a manual skip wraps from 2 to 0;
        // previous from 0 still does not wrap.
        list.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentTrack(2);
        assertTrue("a track that ends is played again", list.advanceToNextTrack(AUTOMATIC));
        assertEquals(2, list.getCurrentTrack());
        assertTrue("a skip moves on, wrapping", list.advanceToNextTrack(MANUAL));
        assertEquals(0, list.getCurrentTrack());
        assertFalse(list.goToPreviousTrack());
        assertEquals(0, list.getCurrentTrack());

        // ALL_TRACKS wraps both ways: forward from 2 to 0 and back from 0 to 2.
        list.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentTrack(2);
        assertTrue(list.advanceToNextTrack(AUTOMATIC));
        assertEquals(0, list.getCurrentTrack());
        assertTrue(list.goToPreviousTrack());
        assertEquals(2, list.getCurrentTrack());
    }

    @Test
    public void samePlaylistIdIsNotTheSameTracks() {
        Playlist list = playlist(new Podcast31495(), "a", "b");

        // The playlist id matches for any two lists built with a Podcast31495, while hasSameIds
        // also needs the same files, in the same number.
        Playlist otherEpisodes = playlist(new Podcast31495(), "a", "c");
        assertTrue(list.hasSamePlaylistId(otherEpisodes));
        assertFalse(list.hasSameIds(otherEpisodes));

        Playlist fewerEpisodes = playlist(new Podcast31495(), "a");
        assertFalse(list.hasSameIds(fewerEpisodes));

        Playlist sameEpisodes = playlist(new Podcast31495(), "a", "b");
        assertTrue(list.hasSameIds(sameEpisodes));

        // A ContextWrapper around the application is another owner, so both checks fail even with
        // the same files.
        Playlist otherScreen = playlist(new ContextWrapper(RuntimeEnvironment.getApplication()), "a", "b");
        assertFalse(list.hasSamePlaylistId(otherScreen));
        assertFalse(list.hasSameIds(otherScreen));
    }

    @Test
    public void jsonRoundTripKeepsItemsCurrentTrackAndModes() throws Exception {
        Playlist list = new Playlist.Builder(new Podcast31495())
                .setFolder("folder")
                .setActivityClassName(Podcast31495_Episode.class.getName())
                .setPlaybackMode(Playlist.PlaybackMode.AUTOMATIC)
                .setRepeatMode(Playlist.RepeatMode.ALL_TRACKS)
                .build();
        List<AudioItem> items = new ArrayList<>();
        // The first item fills every field, so each can be checked after the round trip.
        items.add(new AudioItem("http://host/1.wav", "One", "First", AudioItem.TrackType.STREAM,
                "Rosa Alvetra", "Album", "Mon, 30 Nov 2026 09:00:00 +0000", 3725));
        // The second item has empty strings and zero duration, which must survive too.
        items.add(new AudioItem("http://host/2.wav", "Two", "", AudioItem.TrackType.STREAM, "", "", "", 0));
        list.setItems(items);
        list.setCurrentTrack(1);

        // The copy must equal the list apart from player state and keep the current track,
        // activity class name, folder and every field of the items.
        Playlist copy = Playlist.fromJson(list.toJson());

        assertTrue(copy.equalsIgnorePlayerState(list));
        assertEquals(1, copy.getCurrentTrack());
        assertEquals(Podcast31495_Episode.class.getName(), copy.getActivityClassName());
        assertEquals("folder", copy.getFolder());
        AudioItem first = copy.getItem(0);
        assertEquals("One", first.getTitle());
        assertEquals("First", first.getDescription());
        assertEquals(AudioItem.TrackType.STREAM, first.getTrackType());
        assertEquals("Rosa Alvetra", first.getArtist());
        assertEquals("Album", first.getAlbum());
        assertEquals("Mon, 30 Nov 2026 09:00:00 +0000", first.getDate());
        assertEquals(3725, first.getDuration());
    }

    /**
     * Each name is used as both file and title, with the track type STREAM and empty metadata.
     */
    private static Playlist playlist(Context owner, String... files) {
        Playlist list = new Playlist.Builder(owner).build();
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            items.add(new AudioItem(file, file, "", AudioItem.TrackType.STREAM, "", "", "", 0));
        }
        list.setItems(items);
        return list;
    }
}
