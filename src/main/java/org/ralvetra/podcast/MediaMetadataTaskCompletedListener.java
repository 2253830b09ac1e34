package org.ralvetra.podcast;

/**
 * Receives the result of MediaMetadataTask or AssetMediaMetadataTask on the main thread.
 */
public interface MediaMetadataTaskCompletedListener {
    /**
     * @param metadata the tags read, or null when the source could not be read at all
     */
    void onCompleted(MediaMetadata metadata);
}
