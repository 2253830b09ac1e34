package org.ralvetra.podcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds one AudioCache in memory and delegates the AudioCache calls to it. Loading, saving and
 * downloading run in separate services, which report back by broadcast. Those replies are matched
 * by filename or key.
 */
public class AudioCacheService extends Service implements AudioCache {
    private static final String TAG = "AudioCacheService";

    /**
     * Name of the file whose contents are in mAudioCache. It is set only when a matching LOADED
     * reply arrives. Empty means nothing has been loaded yet.
     */
    private String mAudioCacheFile = "";
    /**
     * File to load once the pending save replies. Empty means no switch is pending.
     */
    private String mNextAudioCacheFile = "";
    private AudioCache mAudioCache = new AudioCacheMap();

    private boolean mAudioCacheLoaderStarted;
    /**
     * Filename of the load in flight, used to match reply broadcasts. Empty while idle.
     */
    private String mAudioCacheLoaderFilename;
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;

    private boolean mAudioCacheSaverStarted;
    /**
     * Filename of the save in flight, used to match reply broadcasts and to skip repeated saves.
     * Empty while idle.
     */
    private String mAudioCacheSaverFilename;
    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;

    private FileDownloaderReceiver mFileDownloaderReceiver;

    // Starts an AudioCacheSaver service to save this mAudioCache
    // Once saved it will also broadcast a message back
    public static final String ACTION_SAVE_CACHE = "org.ralvetra.podcast.AudioCache.action.SAVE_CACHE";

    // Starts an AudioCacheLoader service to load the file into a new mAudioCache
    public static final String ACTION_LOAD_CACHE = "org.ralvetra.podcast.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "org.ralvetra.podcast.AudioCache.action.SET_ITEM";

    // Downloads a file and adds/updates fields in the CacheItem mapped to the key
    public static final String ACTION_DOWNLOAD = "org.ralvetra.podcast.AudioCache.action.DOWNLOAD";

    // Deletes the cached file and marks the item as not cached
    public static final String ACTION_DELETE = "org.ralvetra.podcast.AudioCache.action.DELETE";

    public static final String ACTION_START = "org.ralvetra.podcast.AudioCache.action.START";

    // Broadcasts a message saying that the file has been saved
    // FILENAME should match the value sent in the SAVE_CACHE intent
    public static final String BROADCAST_SAVED = "org.ralvetra.podcast.AudioCache.broadcast.SAVED";

    // Broadcasts a message saying that the file has been loaded
    // FILENAME should match the value sent in the LOAD_CACHE intent
    public static final String BROADCAST_LOADED = "org.ralvetra.podcast.AudioCache.broadcast.LOADED";

    // Broadcasts a message saying the load or save was cancelled
    // FILENAME should match the value sent in the LOAD_CACHE or SAVE_CACHE intent
    public static final String BROADCAST_CANCELLED = "org.ralvetra.podcast.AudioCache.broadcast.CANCELLED";

    // Broadcasts a message saying an error occurred
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.AudioCache.broadcast.ERROR";

    // Broadcasts a message saying that the file is already cached
    // and that it will not be downloaded
    public static final String BROADCAST_ALREADY_IN_CACHE = "org.ralvetra.podcast.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Broadcasts a message saying that the file is being downloaded
    public static final String BROADCAST_DOWNLOADING = "org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADING";

    // Broadcasts a message saying that the cached file has been deleted
    public static final String BROADCAST_DELETED = "org.ralvetra.podcast.AudioCache.broadcast.DELETED";

    // Broadcasts a message saying that the file has been downloaded
    public static final String BROADCAST_DOWNLOADED = "org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADED";

    // Broadcasts a message saying that the status of an item has changed
    public static final String BROADCAST_STATUS_CHANGE = "org.ralvetra.podcast.AudioCache.broadcast.STATUS_CHANGE";

    // Intent Extras

    public static final String AUTOPLAY = "org.ralvetra.podcast.extra.AUTOPLAY";
    public static final String OVERWRITE = "org.ralvetra.podcast.extra.OVERWRITE";

    public static final String KEY = "org.ralvetra.podcast.extra.KEY";
    public static final String TO_PATH = "org.ralvetra.podcast.extra.TO_PATH";
    public static final String STATUS = "org.ralvetra.podcast.extra.STATUS";
    public static final String FROM_URI = "org.ralvetra.podcast.extra.FROM_URI";
    public static final String FILENAME = "org.ralvetra.podcast.extra.FILENAME";
    public static final String ERROR_MESSAGE = "org.ralvetra.podcast.extra.ERROR_MESSAGE";
    public static final String FILE = "org.ralvetra.podcast.extra.FILE";

    private AudioCache.OnStatusChangeListener mOnStatusChangeListener;

    private final Handler mHandler = new Handler();

    // Register a receiver that only takes broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED is available only from API 33. It keeps other apps from delivering
        // these actions. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    // Register and start the AudioCacheLoaderReceiver to listen for Loader broadcasts
    private void registerAudioCacheLoaderReceiver() {
        // The null check makes registration idempotent. A second registration would deliver every
        // broadcast twice.
        if (mAudioCacheLoaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("org.ralvetra.podcast.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("org.ralvetra.podcast.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("org.ralvetra.podcast.AudioCacheLoader.broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT, and an intent matches a filter only if the filter
            // lists every category the intent carries. This line is therefore required for any
            // broadcast to arrive.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mAudioCacheLoaderReceiver != null) {
                registerAppReceiver(mAudioCacheLoaderReceiver, intentFilter);
                // Nothing could have replied before the receiver existed, so the in-flight state
                // starts cleared.
                mAudioCacheLoaderStarted = false;
                mAudioCacheLoaderFilename = "";
            }
        }
    }

    // Register and start the AudioCacheSaverReceiver to listen for Saver broadcasts
    private void registerAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("org.ralvetra.podcast.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("org.ralvetra.podcast.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("org.ralvetra.podcast.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (mAudioCacheSaverReceiver != null) {
                registerAppReceiver(mAudioCacheSaverReceiver, intentFilter);
                mAudioCacheSaverStarted = false;
                mAudioCacheSaverFilename = "";
            }
        }
    }

    // Register and start the FileDownloaderReceiver to listen for FileDownloader broadcasts
    private void registerFileDownloaderReceiver(){

        if (mFileDownloaderReceiver==null) {
            // Receiver for the FileDownloader
            IntentFilter intentFilter = new IntentFilter("org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null) {
                registerAppReceiver(mFileDownloaderReceiver, intentFilter);
            }
        }
    }

    // Unregister and null the AudioCacheLoader Receiver
    private void unregisterAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered. The null check and
            // the reset to null below keep a second call harmless.
            unregisterReceiver(mAudioCacheLoaderReceiver);
            mAudioCacheLoaderReceiver = null;
            mAudioCacheLoaderStarted = false;
            mAudioCacheLoaderFilename = "";
        }
    }

    // Unregister and null the AudioCacheSaver Receiver
    private void unregisterAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver != null) {
            unregisterReceiver(mAudioCacheSaverReceiver);
            mAudioCacheSaverReceiver = null;
            mAudioCacheSaverStarted = false;
            mAudioCacheSaverFilename = "";
        }
    }

    // Unregister and null the FileDownloader Receiver
    private void unregisterFileDownloaderReceiver() {
        if (mFileDownloaderReceiver != null) {
            unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }
    }

    void broadcastAlreadyInCache(@NonNull String key, @NonNull String toPath, boolean autoplay) {
        // broadcast that the file is already cached
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, key);
        broadcastIntent.putExtra(TO_PATH, toPath);
        broadcastIntent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(@NonNull String filename) {
        // broadcast that we are cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(@NonNull String key, @NonNull String toPath) {
        // broadcast that we deleted the file
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, key);
        broadcastIntent.putExtra(TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(@NonNull String key, @NonNull String toPath, boolean autoplay) {
        // BROADCAST we are downloaded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, key);
        broadcastIntent.putExtra(TO_PATH, toPath);
        broadcastIntent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(@NonNull String key, @NonNull String toPath) {
        // broadcast that the download is in progress
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, key);
        broadcastIntent.putExtra(TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE, "");
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(@NonNull String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE, file);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Only this overload sends ERROR_MESSAGE. Every error broadcast carries FILE, and it may be
     * empty.
     */
    void broadcastError(@NonNull String key, @NonNull String message) {
        // broadcast if an error occurred
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ERROR_MESSAGE, message);
        broadcastIntent.putExtra(FILE, key);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(@NonNull String filename) {
        // broadcast our completion
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(@NonNull String filename) {
        Intent saverBroadcastIntent = new Intent();
        saverBroadcastIntent.setAction(BROADCAST_SAVED);
        saverBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saverBroadcastIntent.putExtra(FILENAME, filename);
        sendBroadcast(saverBroadcastIntent);
    }

    void broadcastStatusChange(@NonNull String key, @NonNull CacheItem.Status status) {
        //broadcast the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers rebuild it with valueOf. Renaming a
        // Status constant changes what is broadcast.
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(FILE, key);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Only an item in DOWNLOADING is cancelled. The status is not changed here; it becomes
     * CANCELLED when FileDownloader reports back.
     */
    public void cancelDownload(@NonNull String key) {
        if (mAudioCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = mAudioCache.getStatus(key);
            // Queued items are left alone, only running downloads are cancelled
            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                // Broadcast a cancel for the download
                final Intent cancelIntent = new Intent("org.ralvetra.podcast.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(FROM_URI, key);
                // The FileDownloaderReceiver will catch the CANCELLED message and update our status for the key
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean containsKey(@NonNull String key) {
        if (mAudioCache != null) {
            return mAudioCache.containsKey(key);
        }
        return false;
    }

    /**
     * Returns false when there is no cache, the key is empty, storage is not writable or the item
     * is not cached. Otherwise it returns true before the deletion finishes. If the path is empty,
     * nothing changes and the result is still true.
     */
    public boolean deleteAndRemoveFromCache(@NonNull final String key) {
        boolean returnValue = true;

        if (!(mAudioCache == null || key == null || key.length() == 0 || !FileUtils.isExternalStorageWriteable()
                || !mAudioCache.isCached(key))) {

            String cacheFilePath = mAudioCache.getCacheFilePath(key);
            if (!(cacheFilePath == null || cacheFilePath.length() == 0)) {

                File file = new File(cacheFilePath);
                if (file.exists()) {
                    // If the file is cached then delete the file
                    // On delete complete mark the item as not cached
                    new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
                        @Override
                        public void onCompleted(boolean result) {
                            if (result) {
                                mAudioCache.setIsCached(key, false);
                                mAudioCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, cacheFilePath);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, cacheFilePath));
                            }
                        }
                    }).execute(cacheFilePath);
                } else {
                    // The file is already gone, so the item is only marked not cached. No DELETED
                    // broadcast is sent here.
                    mAudioCache.setIsCached(key, false);
                    mAudioCache.setStatus(key, CacheItem.Status.READY);
                }
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Returns true both when a download starts and when the file is already cached. A cached item
     * whose file no longer exists is downloaded again.
     */
    public boolean downloadAndAddToCache(@NonNull String key, boolean overwrite, boolean autoplay) {
        boolean returnValue = true;

        if (!(mAudioCache == null || key == null || key.length() == 0)) {

            // If this file is cached then broadcast the correct status
            // and skip downloading the file
            if(!(overwrite)&&mAudioCache.isCached(key)){
                // if the file exists broadcast it was already added, exit
                String filePath = mAudioCache.getCacheFilePath(key);

                if (new File(filePath).exists()) {
                    mAudioCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath, autoplay);
                    return returnValue;
                }
            }

            if(FileUtils.isExternalStorageWriteable()) {
                // Add it and set the status we were added
                mAudioCache.setStatus(key, CacheItem.Status.QUEUED);

                // Create the cache folder
                File file = new File(mAudioCache.getCacheFolder());
                // The return value is ignored. mkdirs returns false when the folder already
                // exists.
                file.mkdirs();

                // Set the cache file for the item
                String filename = mAudioCache.getUniqueCacheFilename(key);
                // The cache file has to be set before the path is read for TO_PATH below.
                mAudioCache.setCacheFile(key, filename);

                // Download the file and add it to the cache
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(FROM_URI, key);
                downloaderIntent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(key));
                downloaderIntent.putExtra("org.ralvetra.podcast.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(AUTOPLAY, autoplay);
                // The overwrite argument only controls the early skip above. The downloader is
                // always told not to overwrite.
                downloaderIntent.putExtra(OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("org.ralvetra.podcast.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
            } else {
                returnValue = false;
            }

        } else {
            returnValue = false;
        }

        return returnValue;
    }

    @Override
    public CacheItem get(@NonNull String key) {
        // The empty item is returned only when there is no cache, which happens after onDestroy.
        CacheItem item = CacheItem.emptyItem();
        if (mAudioCache != null) {
            item = mAudioCache.get(key);
        }
        return item;
    }

    @Override
    public String getCacheFile(@NonNull String key) {
        String filename = "";
        if (mAudioCache != null) {
            filename = mAudioCache.getCacheFile(key);
        }
        return filename;
    }

    @Override
    public String getCacheFilePath(@NonNull String key) {
        String filePath = "";
        if (mAudioCache != null) {
            filePath = mAudioCache.getCacheFilePath(key);
        }
        return filePath;
    }

    @Override
    public String getCacheFileUri(@NonNull String key) {
        String fileUri = "";
        if (mAudioCache != null) {
            fileUri = mAudioCache.getCacheFileUri(key);
        }
        return fileUri;
    }

    @Override
    public String getCacheFolder() {
        String cacheFolderPath = "";
        if (mAudioCache != null) {
            cacheFolderPath = mAudioCache.getCacheFolder();
        }
        return cacheFolderPath;
    }

    @Override
    public String getNearestFilePath(@NonNull String key) {
        String returnValue = "";
        if (mAudioCache != null) {
            returnValue = mAudioCache.getNearestFilePath(key);
        }
        return returnValue;
    }

    int getNotificationId() {
        return 3;
    }

    @Override
    public int getSeek(@NonNull String key) {
        // -1, NONE, "" and false are the defaults returned after onDestroy has cleared the cache.
        int seek = -1;
        if (mAudioCache != null) {
            seek = mAudioCache.getSeek(key);
        }
        return seek;
    }

    @Override
    public CacheItem.Status getStatus(@NonNull String key) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (mAudioCache != null) {
            status = mAudioCache.getStatus(key);
        }
        return status;
    }

    @Override
    public String getUniqueCacheFilename(@NonNull String key) {
        String filename = "";
        if (mAudioCache != null) {
            filename = mAudioCache.getUniqueCacheFilename(key);
        }
        return filename;
    }

    @Override
    public boolean isCached(@NonNull String key) {
        boolean returnValue = false;
        if (mAudioCache != null) {
            returnValue = mAudioCache.isCached(key);
        }
        return returnValue;
    }

    /**
     * True only after the LOADED reply for this exact path; false while that load is still
     * running.
     */
    public boolean isLoaded(@NonNull String filename) {
        return (mAudioCacheFile != null && mAudioCacheFile.equals(filename));
    }

    // Starts an AudioCacheLoader service with the filename
    void loadAudioCache(@NonNull String filename) {
        if (!(filename == null || filename.length() == 0 || mAudioCache == null)) {
            if (!filename.equals(mAudioCacheLoaderFilename)) {
                // Load the audiocache from file
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(FILENAME, filename);
                mAudioCacheLoaderStarted = true;
                mAudioCacheLoaderFilename = filename;
                startService(loaderIntent);

                // If the file we are loading is the one queued next then reset the next filename
                if (filename.equals(mNextAudioCacheFile)) {
                    mNextAudioCacheFile = "";
                }
            }
        }
    }

    // Enables binding to service
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // The field initializer already creates a map. This check also replaces the EMPTY_ITEM
        // placeholder.
        if (mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY_ITEM) {
            mAudioCache = new AudioCacheMap();
        }

        // Every status change in the map is sent out as BROADCAST_STATUS_CHANGE and also passed to
        // the single bound listener.
        mAudioCache.setOnStatusChangeListener(new AudioCache.OnStatusChangeListener() {
            @Override
            public void onStatusChange(String key, CacheItem.Status status) {
                broadcastStatusChange(key, status);
                if(mOnStatusChangeListener !=null) {
                    mOnStatusChangeListener.onStatusChange(key, status);
                }
            }
        });

        registerFileDownloaderReceiver();
        registerAudioCacheSaverReceiver();
        registerAudioCacheLoaderReceiver();
    }

    @Override
    public void onDestroy() {
        // The save below has to start before mAudioCache is set to null, because saveAudioCache
        // does nothing when the cache is null.
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheSaverReceiver();
        unregisterAudioCacheLoaderReceiver();

        // Unregistering the saver receiver just above resets mAudioCacheSaverFilename to empty, so
        // this final save is never skipped as a duplicate of a save still running. Its SAVED reply
        // is no longer received by this instance.
        saveAudioCache(mAudioCacheFile);

        // Remove status updates
        if (mAudioCache != null) {
            mAudioCache.setOnStatusChangeListener(null);
        }
        mAudioCache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // ACTION_START only brings the service up; onCreate does the set-up.
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME falls back to this default file, and the same
                // default is used for loading.
                filename = "org.ralvetra.podcast_cache.dat";
            }
            saveAudioCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache from file
            // When loaded finished switch to that name
            String fileName = intent.getStringExtra(FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "org.ralvetra.podcast_cache.dat";
            }
            loadAudioCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            downloadAndAddToCache(key, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(FROM_URI);
            deleteAndRemoveFromCache(key);
        }

        // App communicates with service via Broadcast
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true so onRebind is called when clients bind again
        return true;
    }

    /**
     * Does nothing until a cache has been loaded, because the filename is still empty.
     */
    public void saveAudioCache(){
        saveAudioCache(mAudioCacheFile);
    }

    // Starts a AudioCacheSaver service with the filename
    void saveAudioCache(@NonNull String filename) {
        if (!(filename == null || filename.length() == 0 || mAudioCache == null)) {
            // If we are not already saving the file then save it
            if (!filename.equals(mAudioCacheSaverFilename)) {
                // Save the cache to file
                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The cast succeeds because this class only ever assigns AudioCacheMap instances
                // to mAudioCache.
                saverIntent.putExtra("org.ralvetra.podcast.extra.AUDIO_CACHE", (AudioCacheMap) mAudioCache);
                saverIntent.putExtra(FILENAME, filename);
                mAudioCacheSaverStarted = true;
                mAudioCacheSaverFilename = filename;
                startService(saverIntent);
            }
        }
    }

    @Override
    public void setCacheFile(@NonNull String key, @NonNull String cacheFile) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFile(key, cacheFile);
        }
    }

    /**
     * Sets the audio cache to be used by this service.
     * If no cache has been loaded yet it loads filename directly.
     * Otherwise, if it differs from the loaded cache, the loaded cache is saved to file
     * and filename is loaded once saving has finished.
     */
    public void setCurrentAudioCache(@NonNull String filename) {
        if (!(filename==null || filename.length()==0)) {
            // If current audiocache has not been loaded then load it
            if (mAudioCacheFile == null || mAudioCacheFile.length() == 0) {
                loadAudioCache(filename);
            } else {
                // If the caches aren't the same then save the current then load the new one
                // otherwise ignore it
                if(!filename.equals(mAudioCacheFile)) {
                    mNextAudioCacheFile = filename;
                    saveAudioCache(mAudioCacheFile);
                } else {
                    mNextAudioCacheFile = "";
                }
            }
        }
    }

    @Override
    public void setIsCached(@NonNull String key, boolean value) {
        if (mAudioCache != null) {
            mAudioCache.setIsCached(key, value);
        }
    }

    @Override
    public void setOnStatusChangeListener(AudioCache.OnStatusChangeListener onStatusChangeListener) {
        // There is only one listener. A new one replaces the previous one, and null removes it.
        mOnStatusChangeListener = onStatusChangeListener;
    }

    @Override
    public void setSeek(@NonNull String key, int seek) {
        if (mAudioCache != null) {
            mAudioCache.setSeek(key, seek);
        }
    }

    @Override
    public void setSeekAndStatus(@NonNull String key, int seek, @NonNull CacheItem.Status status) {
        if(mAudioCache!=null) {
            mAudioCache.setSeekAndStatus(key, seek, status);
        }
    }

    @Override
    public void setStatus(@NonNull String key, @NonNull CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setStatus(key, status);
        }
    }

    /**
     * Only a reply whose FILENAME equals the load in flight is acted on. Replies from loads that a
     * newer loadAudioCache call has superseded are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

                if ("org.ralvetra.podcast.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    // When we are done take over the loaded cache from the broadcast
                    // And clear the loader flags
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                        mAudioCacheFile = filename;
                        // The in-memory cache is replaced wholesale by the one carried in the
                        // broadcast. Changes made to the previous map and not saved first are
                        // dropped.
                        mAudioCache = intent.getParcelableExtra("org.ralvetra.podcast.extra.AUDIO_CACHE");
                        if (filename.equals(mNextAudioCacheFile)) {
                            mNextAudioCacheFile = "";
                        }

                        // Subscribe to the on status has changed event so we can broadcast changes
                        mAudioCache.setOnStatusChangeListener(new AudioCache.OnStatusChangeListener() {
                            @Override
                            public void onStatusChange(String key, CacheItem.Status status) {
                                broadcastStatusChange(key, status);
                                if(mOnStatusChangeListener !=null) {
                                    mOnStatusChangeListener.onStatusChange(key, status);
                                }
                            }
                        });

                        // This is sent only after the map has been swapped, so receivers that
                        // query the service on LOADED see the new data.
                        broadcastLoaded(filename);
                        mAudioCacheLoaderStarted = false;
                        mAudioCacheLoaderFilename = "";
                    }
                } else if ("org.ralvetra.podcast.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Our Load services was cancelled
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                        broadcastCancelled(filename);
                        mAudioCacheLoaderStarted = false;
                        mAudioCacheLoaderFilename = "";
                    }

                } else if ("org.ralvetra.podcast.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    // our load service threw an error
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                        // This error broadcast carries an empty FILE rather than the filename.
                        broadcastError();
                        mAudioCacheLoaderStarted = false;
                        mAudioCacheLoaderFilename = "";
                    }
                }

        }
    }

    /**
     * All three outcomes free the saver and start any pending load. Otherwise a failed or
     * cancelled save would leave setCurrentAudioCache stuck on the old file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheSaverReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

                if ("org.ralvetra.podcast.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    // Our save service finished
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                        broadcastSaved(filename);
                        mAudioCacheSaverStarted = false;
                        mAudioCacheSaverFilename = "";

                        // finished saving, load the next one if one is pending
                        if(!(mNextAudioCacheFile ==null || mNextAudioCacheFile.length()==0)) {
                            loadAudioCache(mNextAudioCacheFile);
                            // loadAudioCache clears mNextAudioCacheFile only when the names match.
                            // This clears it in every case once the load is started.
                            mNextAudioCacheFile = "";
                        }
                    }
                } else if ("org.ralvetra.podcast.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    // Our save service was cancelled
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                        broadcastCancelled(filename);
                        mAudioCacheSaverStarted = false;
                        mAudioCacheSaverFilename = "";

                        // finished saving, load the next one if one is pending
                        if(!(mNextAudioCacheFile==null || mNextAudioCacheFile.length()==0)) {
                            loadAudioCache(mNextAudioCacheFile);
                            mNextAudioCacheFile = "";
                        }
                    }

                } else if ("org.ralvetra.podcast.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    // Our save service threw an error
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                        broadcastError();
                        mAudioCacheSaverStarted = false;
                        mAudioCacheSaverFilename = "";

                        // finished saving, load the next one if one is pending
                        if (!(mNextAudioCacheFile == null || mNextAudioCacheFile.length() == 0)) {
                            loadAudioCache(mNextAudioCacheFile);
                            mNextAudioCacheFile = "";
                        }
                    }
                }

        }
    }

    /**
     * Status is updated only for keys already in the cache. Broadcasts for unknown keys change
     * nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

                if ("org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    // If the file is known set the file status to DOWNLOADING
                    String key = intent.getStringExtra(FROM_URI);
                    if (!(key == null || key.length() == 0)) {
                        if (mAudioCache.containsKey(key)) {
                            String toPath = intent.getStringExtra(TO_PATH);
                            mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                            broadcastDownloading(key, toPath);
                        }
                    }
                }

                // This is a separate if rather than an else-if. The actions are distinct, so at
                // most one branch runs.
                if ("org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    // If the file has been downloaded then mark it as cached in the mAudioCache
                    String key = intent.getStringExtra(FROM_URI);
                    if (!(key == null || key.length() == 0)) {
                        if (mAudioCache.containsKey(key)) {
                            String toPath = intent.getStringExtra(TO_PATH);
                            // isCached is set before the status, so a status listener already sees
                            // the item as cached.
                            mAudioCache.setIsCached(key, true);
                            mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                            broadcastDownloaded(key, toPath, autoplay);
                        }
                    }
                } else if ("org.ralvetra.podcast.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    // Set the status of the item with the key to CANCELLED
                    String key = intent.getStringExtra(FROM_URI);
                    if (!(key == null || key.length() == 0)) {
                        if (mAudioCache.containsKey(key)) {
                            // No broadcast is sent besides the status change relayed by the
                            // listener.
                            mAudioCache.setStatus(key, CacheItem.Status.CANCELLED);
                        }
                    }
                } else if ("org.ralvetra.podcast.FileDownloader.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra(FROM_URI);
                    if (!(key == null || key.length() == 0)) {
                        if (mAudioCache.containsKey(key)) {
                            // The status change broadcast goes out before the error broadcast.
                            mAudioCache.setStatus(key, CacheItem.Status.ERROR);
                            // Broadcast that we had an error
                            String message = intent.getStringExtra(ERROR_MESSAGE);
                            if (message != null && message.length() > 0) {
                                broadcastError(key, message);
                            } else {
                                broadcastError();
                            }
                        }
                    }
                }
        }
    }
}
