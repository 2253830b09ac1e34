/*
 * Keeps per-link playback state in a map from link to CacheItem: status, seek position, whether a
 * copy is downloaded and that copy's file name. Setters create an entry on first use, while
 * getters fall back to a shared empty item, so reading an unknown link never adds one. The whole
 * map turns into one JSON object keyed by link; that form is what AudioCacheSaver stores, what
 * AudioCacheLoader reads and what a Parcel carries. Status changes go to one registered listener.
 */
package org.ralvetra.podcast;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The AudioCache held in memory: one CacheItem per link. Downloaded copies live in the app's
 * folder on external storage. Status changes are reported to the listener.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
    /**
     * Placeholder for "no cache"; AudioCacheService replaces it with a real map.
     */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap();

    /**
     * Keyed by the link exactly as given; HashMap iteration means toJson writes links in no fixed
     * order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * One listener at most, and a new one replaces the old; maps rebuilt by fromJson or from a
     * Parcel start with none.
     */
    private OnStatusChangeListener listener = null;

    public AudioCacheMap()
    {
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getCacheFolder()
    {
        // Built afresh on each call from the external storage root; the folder is not created
        // here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/org.ralvetra.podcast/cache").getPath();
    }

    /**
     * Unknown links give the shared empty item.
     */
    @Override
    public synchronized CacheItem get(String link)
    {
        CacheItem item = items.get(link);
        return item != null ? item : CacheItem.emptyItem();
    }

    /**
     * Every setter goes through here, so writing to a link creates its entry while the getters
     * leave the map unchanged.
     */
    private synchronized CacheItem getOrAdd(String link)
    {
        CacheItem item = items.get(link);
        if (item == null)
        {
            item = new CacheItem();
            items.put(link, item);
        }
        return item;
    }

    @Override
    public CacheItem.Status getStatus(String link)
    {
        return get(link).status;
    }

    @Override
    public void setStatus(String link, CacheItem.Status status)
    {
        CacheItem item = getOrAdd(link);
        // Compared before the write so the listener fires only on a real change: PAUSED to PAUSED
        // calls nothing, PAUSED to PLAYING calls it once.
        boolean changed = item.status != status;
        item.status = status;
        if (changed && listener != null)
            listener.onStatusChange(link, status);
    }

    @Override
    public void setSeekAndStatus(String link, int seek, CacheItem.Status status)
    {
        // The seek is stored before setStatus, so a listener that reads it already sees the new
        // value.
        getOrAdd(link).seek = seek;
        setStatus(link, status);
    }

    @Override
    public int getSeek(String link)
    {
        return get(link).seek;
    }

    @Override
    public void setSeek(String link, int seek)
    {
        getOrAdd(link).seek = seek;
    }

    @Override
    public synchronized boolean containsKey(String link)
    {
        return items.containsKey(link);
    }

    @Override
    public String getNearestFilePath(String link)
    {
        return isCached(link) ? getCacheFilePath(link) : link;
    }

    @Override
    public boolean isCached(String link)
    {
        return get(link).cached;
    }

    @Override
    public void setIsCached(String link, boolean isCached)
    {
        getOrAdd(link).cached = isCached;
    }

    /**
     * The link's own file name, made unique against the cache folder and the other items by a
     * "_1", "_2"... before the extension.
     */
    @Override
    public synchronized String getUniqueCacheFilename(String link)
    {
        String name = Uri.parse(link).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        String candidate = name;
        // The plain name is tried first, and each later try is built from the sanitized name, not
        // from the previous candidate.
        for (int n = 1; isTaken(candidate, link); n++)
        {
            candidate = FileUtils.insertBeforeExtension(name, "_" + n);
        }
        return candidate;
    }

    private boolean isTaken(String filename, String link)
    {
        // Other links' file names are checked in memory, skipping this link's own entry; the
        // folder check then rejects any file already on disk with that name.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(link) && filename.equals(entry.getValue().cacheFile))
                return true;
        }
        return new File(getCacheFolder(), filename).exists();
    }

    @Override
    public String getCacheFile(String link)
    {
        return get(link).cacheFile;
    }

    @Override
    public void setCacheFile(String link, String path)
    {
        getOrAdd(link).cacheFile = path;
    }

    /**
     * Empty when the link has no cache file.
     */
    @Override
    public String getCacheFilePath(String link)
    {
        String file = getCacheFile(link);
        // File names are resolved against the cache folder; a missing or empty name gives an empty
        // path rather than the folder itself.
        return (file == null || file.length() == 0) ? "" : new File(getCacheFolder(), file).getPath();
    }

    @Override
    public String getCacheFileUri(String link)
    {
        String path = getCacheFilePath(link);
        // An empty path stays empty instead of going through ensureFileProtocol.
        return path.length() == 0 ? "" : FileUtils.ensureFileProtocol(path);
    }

    /**
     * The form AudioCacheSaver writes and AudioCacheLoader reads.
     */
    public synchronized String toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // Each item becomes an object holding status by enum name, seek, cached flag and file
            // name; fromJson reads the same four keys.
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("seek", item.seek)
                    .put("cached", item.cached)
                    .put("cacheFile", item.cacheFile));
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String link = keys.next();
            // getJSONObject and the typed getters throw JSONException on a missing or mistyped
            // field, so one bad entry fails the whole load.
            JSONObject entry = json.getJSONObject(link);
            CacheItem item = map.getOrAdd(link);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            // A download does not outlive the process that ran it: it is queued again.
            if (item.status == CacheItem.Status.DOWNLOADING)
                item.status = CacheItem.Status.QUEUED;
            item.seek = entry.getInt("seek");
            item.cached = entry.getBoolean("cached");
            item.cacheFile = entry.getString("cacheFile");
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        try
        {
            // The whole map travels as one JSON string and the copy is rebuilt by fromJson, so the
            // listener is not carried and DOWNLOADING comes back as QUEUED.
            out.writeString(toJson());
        }
        catch (JSONException e)
        {
            // Wrapped as unchecked because writeToParcel cannot declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            try
            {
                return fromJson(in.readString());
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
