/*
 * Holds one playlist entry as fixed values: where its audio is, what to show (title, description,
 * artist, album, date), its duration and a TrackType. The type and the file string decide how a
 * player opens the track: isAsset, isExternal and isStreaming sort it, while TrackType turns the
 * type names used in resources into enum values. Items pass between components as Parcels, and two
 * items count as the same track when their file strings match.
 */
package org.ralvetra.podcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, an external file, a stream or a podcast episode. Durations
 * are in seconds.
 */
public class AudioItem implements Parcelable
{
    /**
     * Track types, named by the strings of the track types resource arrays.
     */
    public enum TrackType
    {
        ASSET("asset"), EXTERNAL("external"), STREAM("stream"), SHOUTCAST("shoutcast"), PODCAST("podcast");

        /**
         * The lower-case name used in resources; the Parcel uses the enum constant name instead.
         */
        private final String typeName;

        TrackType(String name)
        {
            typeName = name;
        }

        /**
         * An unknown or null name counts as an asset.
         */
        public static TrackType fromName(String name)
        {
            for (TrackType type : values())
            {
                // Matching ignores case, so Podcast and PODCAST both give PODCAST;
                // equalsIgnoreCase on null is false, so null ends at ASSET.
                if (type.typeName.equalsIgnoreCase(name))
                    return type;
            }
            return ASSET;
        }

        public String getName()
        {
            return typeName;
        }

        public boolean isShoutcast()
        {
            return this == SHOUTCAST;
        }

        /**
         * A podcast feed is expanded into its episodes.
         */
        public boolean isExpandable()
        {
            return this == PODCAST;
        }
    }

    /**
     * Shared instance; AudioService compares against it by identity to tell that no track has been
     * loaded.
     */
    private static final AudioItem EMPTY_ITEM = new AudioItem("", "", "", TrackType.ASSET, "", "", "", 0);

    private final String file;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String date;
    private final int duration;

    public AudioItem(String file, String title, String description, TrackType trackType, String artist, String album, String date, int duration)
    {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
    }

    public static AudioItem emptyItem()
    {
        return EMPTY_ITEM;
    }

    public String getFile()
    {
        return file;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public TrackType getTrackType()
    {
        return trackType;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getDate()
    {
        return date;
    }

    public int getDuration()
    {
        return duration;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    public boolean isExternal()
    {
        // A track of another type still counts as external when FileUtils.isExternal accepts its
        // file.
        return trackType == TrackType.EXTERNAL || FileUtils.isExternal(file);
    }

    /**
     * Streams, live streams and episodes are remote.
     */
    public boolean isStreaming()
    {
        return trackType == TrackType.STREAM || trackType == TrackType.SHOUTCAST;
    }

    public boolean isShoutcast()
    {
        return trackType.isShoutcast();
    }

    public boolean hasSameFileAs(AudioItem other)
    {
        // A null file never matches, not even another null file.
        return other != null && file != null && file.equals(other.file);
    }

    public static boolean haveSameFile(AudioItem a, AudioItem b)
    {
        // A null first item gives false, and a null second one also gives false through
        // hasSameFileAs.
        return a != null && a.hasSameFileAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(file);
        out.writeString(title);
        out.writeString(description);
        // Written by enum constant name, not typeName, because the creator reads it back with
        // valueOf.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Fields are read in exactly the order writeToParcel writes them; swapping two writes
            // would mix up their values.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
