/*
 * Declares a cache of audio keyed by each item's link, which tracks a CacheItem per link with its
 * status, seek position, cached flag and cache file, and offers a listener interface for status
 * changes.
 */
package org.ralvetra.podcast;

public interface AudioCache
{
    interface OnStatusChangeListener
    {
        void onStatusChange(String link, CacheItem.Status newStatus);
    }
    void setOnStatusChangeListener(OnStatusChangeListener listener);

    String getCacheFolder();
    CacheItem get(String link);
    CacheItem.Status getStatus(String link);
    void setStatus(String link, CacheItem.Status status);
    /**
     * Sets the seek position and the status together in one call.
     */
    void setSeekAndStatus(String link, int seek, CacheItem.Status status);
    int getSeek(String link);
    void setSeek(String link, int seek);
    boolean containsKey(String link);
    String getNearestFilePath(String link);
    boolean isCached(String link);
    void setIsCached(String link, boolean isCached);
    String getUniqueCacheFilename(String link);
    String getCacheFile(String link);
    void setCacheFile(String link, String path);
    String getCacheFilePath(String link);
    String getCacheFileUri(String link);
}
