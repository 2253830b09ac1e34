/*
 * An immutable value built once. The constructor's null checks are the only place the empty-string
 * rule is applied, so the getters return the fields directly.
 */
package org.ralvetra.podcast;

/**
 * Artist, album and year read from an audio file's tags. A missing field is an empty string,
 * never null.
 */
public final class MediaMetadata {
    private final String artist;
    private final String album;
    private final String year;

    public MediaMetadata(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
