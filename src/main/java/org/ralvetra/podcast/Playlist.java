/*
 * Holds the audio items together with a separate play order, the current track and the mode
 * settings, and moves through the items under those rules. The Builder fills a fresh playlist from
 * resource arrays. setItems rebuilds the play order whenever the items change. goToPreviousTrack
 * and advanceToNextTrack walk that order, not the item list. toJson and fromJson carry everything
 * except the player state and the play order.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, the player's state and the play order
 * (sequential or shuffled) and repeat rules. The playlist id names the activity that built it.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC playback goes on to the next track when one ends; MANUAL stops.
     */
    public enum PlaybackMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC follows the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private final String playlistId;
    private String activityClassName = "";
    private String folder = "";
    /**
     * Items in display order; the current track and every index refer to this list.
     */
    private List<AudioItem> items = new ArrayList<>();
    /**
     * Play order as indexes into items. It is always a permutation of 0..size-1, because setItems
     * builds it and copySequence only takes a list of the same size; shuffling reorders it without
     * touching items.
     */
    private List<Integer> sequence = new ArrayList<>();
    /**
     * An index into items, not into sequence; -1 means no current track. setCurrentTrack stores
     * any value as given.
     */
    private int currentTrack = -1;
    private AudioService.State playerState = AudioService.State.Stopped;
    private PlaybackMode playbackMode = PlaybackMode.MANUAL;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    private Playlist(String id)
    {
        playlistId = id;
    }

    /**
     * Sets fields on one Playlist instance. build returns that same instance, so setter calls made
     * after build still change it.
     */
    public static class Builder
    {
        private final Playlist playlist;

        /**
         * The playlist id is the simple class name of the context, e.g. "Podcast31495".
         */
        public Builder(Context context)
        {
            // getSimpleName drops the package, so two playlists built from the same activity class
            // share an id, and hasSamePlaylistId treats them as one.
            playlist = new Playlist(context.getClass().getSimpleName());
        }

        public Builder setFolder(String folder)
        {
            playlist.folder = folder;
            return this;
        }

        /**
         * One item per entry of the four parallel arrays; missing titles and descriptions are
         * empty.
         */
        public Builder setItems(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            String[] files = context.getResources().getStringArray(filesId);
            String[] titles = context.getResources().getStringArray(titlesId);
            String[] descriptions = context.getResources().getStringArray(descriptionsId);
            String[] types = context.getResources().getStringArray(typesId);
            List<AudioItem> list = new ArrayList<>();
            for (int i = 0; i < files.length; i++)
            {
                // The files array sets the item count. Shorter title or description arrays are
                // padded with empty strings, and a missing type passes null to fromName. Artist,
                // album and date start empty, and duration starts at 0.
                list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null), "", "", "", 0));
            }
            // This reads the playlist mode as it stands now. SHUFFLE set before this call shuffles
            // the order; set after it, the order stays sequential, because setPlaylistMode only
            // reorders for SEQUENTIAL.
            playlist.setItems(list);
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode mode)
        {
            playlist.playbackMode = mode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode mode)
        {
            playlist.setPlaylistMode(mode);
            return this;
        }

        public Builder setRepeatMode(RepeatMode mode)
        {
            playlist.repeatMode = mode;
            return this;
        }

        public Builder setActivityClassName(String className)
        {
            playlist.activityClassName = className;
            return this;
        }

        public Playlist build()
        {
            return playlist;
        }
    }

    /**
     * True when any entry of the types array names a feed to expand.
     */
    public static boolean arrayContainsExpandableItems(Context context, int typesId, int filesId)
    {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Stops at the shorter array; an expandable type whose file entry is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public static void logOutGuts(Playlist playlist, Playlist servicePlaylist)
    {
        Log.d(TAG, "playlist " + describe(playlist) + " / service playlist " + describe(servicePlaylist));
    }

    private static String describe(Playlist p)
    {
        // Accepts null so that either playlist may be absent from the log line.
        return p == null ? "null" : p.playlistId + " (" + p.size() + " items, track " + p.currentTrack + ", " + p.playerState + ")";
    }

    /**
     * Replaces the items; the play order starts sequential (or is shuffled again) and the current
     * track is cleared when it no longer exists.
     */
    public void setItems(List<AudioItem> list)
    {
        // Copies the list itself (not the items), so later changes to the caller's list do not
        // reach the playlist.
        items = new ArrayList<>(list);
        sequence = new ArrayList<>();
        // Example: three items give the order 0,1,2, which is then shuffled when the mode is
        // SHUFFLE.
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        if (playlistMode == PlaylistMode.SHUFFLE)
            shuffleSequence();
        // A current track from before stays if it is still in range, even though it may now point
        // at a different item.
        if (!isValidTrack(currentTrack))
            currentTrack = -1;
    }

    /**
     * @return the item, or null when the index is out of range
     */
    public AudioItem getItem(int index)
    {
        return isValidTrack(index) ? items.get(index) : null;
    }

    public int size()
    {
        return items.size();
    }

    public String getFile(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.getFile() : null;
    }

    public String getFolder()
    {
        return folder;
    }

    public String getPlaylistId()
    {
        return playlistId;
    }

    public String getActivityClassName()
    {
        return activityClassName;
    }

    public int getCurrentTrack()
    {
        return currentTrack;
    }

    public void setCurrentTrack(int track)
    {
        currentTrack = track;
    }

    public boolean isCurrentTrack(int track)
    {
        // -1 never counts as current, even while no track is current.
        return track != -1 && track == currentTrack;
    }

    public boolean isValidTrack(int track)
    {
        return track >= 0 && track < items.size();
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentTrack);
    }

    public AudioService.State getPlayerState()
    {
        return playerState;
    }

    public void setPlayerState(AudioService.State state)
    {
        playerState = state;
    }

    public PlaybackMode getPlaybackMode()
    {
        return playbackMode;
    }

    public PlaylistMode getPlaylistMode()
    {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode mode)
    {
        playlistMode = mode;
        // Sorting restores 0..size-1. Choosing SHUFFLE keeps the present order until
        // shuffleSequence is called.
        if (mode == PlaylistMode.SEQUENTIAL)
            Collections.sort(sequence);
    }

    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
    }

    public boolean hasSamePlaylistId(Playlist other)
    {
        return other != null && playlistId.equals(other.playlistId);
    }

    /**
     * Same playlist id and the same files in the same order.
     */
    public boolean hasSameIds(Playlist other)
    {
        // A different id or size ends the check before any item is compared.
        if (!hasSamePlaylistId(other) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).hasSameFileAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    public boolean equalsIgnorePlayerState(Playlist other)
    {
        // Folder, activity class name and play order are not compared either.
        return hasSameIds(other) && currentTrack == other.currentTrack && playbackMode == other.playbackMode
                && playlistMode == other.playlistMode && repeatMode == other.repeatMode;
    }

    public int findByFile(String file)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first match wins; the result is -1 when no item has the file.
            if (items.get(i).getFile().equals(file))
                return i;
        }
        return -1;
    }

    /**
     * Finds the item with the same file and title.
     */
    public int find(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            AudioItem candidate = items.get(i);
            // An identical reference matches at once; otherwise String.valueOf lets null titles be
            // compared without throwing.
            if (candidate == item || (candidate.hasSameFileAs(item) && String.valueOf(candidate.getTitle()).equals(String.valueOf(item.getTitle()))))
                return i;
        }
        return -1;
    }

    public void shuffleSequence()
    {
        // Only the play order changes. Item indexes and the current track stay the same, so the
        // playing item is unaffected.
        Collections.shuffle(sequence);
    }

    /**
     * Takes the other playlist's play order; false when the sizes differ.
     */
    public boolean copySequence(Playlist other)
    {
        // A list of a different size would hold indexes outside items or miss some. On false, this
        // playlist's own order is kept.
        if (other == null || other.sequence.size() != sequence.size())
            return false;
        sequence = new ArrayList<>(other.sequence);
        return true;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it wraps
     * to the last only when repeating all tracks.
     *
     * @return false when there is no previous track
     */
    public boolean goToPreviousTrack()
    {
        if (items.isEmpty())
            return false;
        // With no current track, indexOf is -1 and position becomes -2, so the method fails unless
        // it wraps. Example: with order 2,0,1 and track 0 current, position is 0, so track 2
        // becomes current.
        int position = sequence.indexOf(currentTrack) - 1;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wraps to the last position in play order, which under shuffle need not be the last
            // item.
            position = sequence.size() - 1;
        }
        currentTrack = sequence.get(position);
        return true;
    }

    /**
     * Moves to the next track in play order. A track that ends by itself is repeated under
     * ONE_TRACK; past the last track the list wraps unless repeat is OFF.
     *
     * @return false when there is no next track
     */
    public boolean advanceToNextTrack(AdvanceType advanceType)
    {
        if (items.isEmpty())
            return false;
        // Returning true without changing currentTrack makes the same track play again; a manual
        // skip falls through and moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidTrack(currentTrack))
            return true;
        // With no current track, indexOf is -1, so position 0 picks the first track in play order.
        // Example: with order 2,0,1 and track 1 current, position is 3, which is past the end, so
        // it wraps to track 2 unless repeat is OFF. ONE_TRACK wraps as well.
        int position = sequence.indexOf(currentTrack) + 1;
        if (position >= sequence.size())
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentTrack = sequence.get(position);
        return true;
    }

    /**
     * The form the playlist manager saves; the player state is not kept.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            array.put(new JSONObject()
                    .put("file", item.getFile())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("type", item.getTrackType().getName())
                    .put("artist", item.getArtist())
                    .put("album", item.getAlbum())
                    .put("date", item.getDate())
                    .put("duration", item.getDuration()));
        }
        // The play order is not written, so fromJson rebuilds it as either sequential or a fresh
        // shuffle.
        return new JSONObject()
                .put("id", playlistId)
                .put("activityClassName", activityClassName)
                .put("folder", folder)
                .put("currentTrack", currentTrack)
                .put("playbackMode", playbackMode.name())
                .put("playlistMode", playlistMode.name())
                .put("repeatMode", repeatMode.name())
                .put("items", array);
    }

    public static Playlist fromJson(JSONObject json) throws JSONException
    {
        // id, activityClassName, folder, the three modes, currentTrack, each item's file and each
        // item's type are required, because getString and getInt throw JSONException when a key is
        // absent. Other item fields default to empty or 0. valueOf throws IllegalArgumentException
        // for an unknown mode name.
        Playlist playlist = new Playlist(json.getString("id"));
        playlist.activityClassName = json.getString("activityClassName");
        playlist.folder = json.getString("folder");
        playlist.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
        // Set before setItems so that a SHUFFLE playlist gets its new shuffled order there.
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject item = array.getJSONObject(i);
            list.add(new AudioItem(item.getString("file"), item.optString("title"), item.optString("description"),
                    AudioItem.TrackType.fromName(item.getString("type")), item.optString("artist"),
                    item.optString("album"), item.optString("date"), item.optInt("duration")));
        }
        playlist.setItems(list);
        playlist.currentTrack = json.getInt("currentTrack");
        return playlist;
    }
}
