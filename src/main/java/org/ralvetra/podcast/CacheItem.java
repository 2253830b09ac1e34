/*
 * Holds one link's cache state in package-visible fields with getters for status and cached; each
 * Status resolves to a display string through toString(Context).
 */
package org.ralvetra.podcast;

import android.content.Context;

/**
 * What the audio cache knows of one link: its status, the seek position in milliseconds, whether
 * a downloaded copy exists and that copy's file name in the cache folder.
 */
public class CacheItem
{
    public enum Status
    {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int stringId;

        Status(int id)
        {
            stringId = id;
        }

        public String toString(Context context)
        {
            return context.getString(stringId);
        }
    }

    /**
     * emptyItem() returns this same instance on every call, so callers share one object rather
     * than each getting a fresh one.
     */
    private static final CacheItem EMPTY_ITEM = new CacheItem();

    Status status = Status.NONE;
    /**
     * Starts at -1, below any real millisecond position.
     */
    int seek = -1;
    boolean cached = false;
    String cacheFile = "";

    public static CacheItem emptyItem()
    {
        return EMPTY_ITEM;
    }

    public Status getStatus()
    {
        return status;
    }

    public boolean isCached()
    {
        return cached;
    }
}
