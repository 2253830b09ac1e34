package org.ralvetra.podcast;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row callbacks of both AudioAdapter and PodcastAdapter, but isInPodcastMode()
 * returns true in this class, so initializeList installs a PodcastAdapter and the casts to
 * PodcastAdapter elsewhere rely on that.
 */
public class Podcast31495 extends AndromoActivity
        implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

    /**
     * -1 means not yet resolved; onCreate looks the index up in R.array.activity_000_classes, and
     * both share-intent builders use it to fetch this screen's title when no item text is
     * available.
     */
    int mActivityIndex = -1;

    private static final String ACTIVITY_TYPE = "Podcast";

    private static final String TAG = "AudioActivity";

    /**
     * File names of the SharedPreferences that getModePreferences chooses between; because
     * isInAudioMode() returns false here, mode settings are read from and written to
     * SOUNDBOARD_PREFS_NAME.
     */
    public static final String AUDIO_PREFS_NAME = "org.ralvetra.podcast.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.ralvetra.podcast.SoundBoardActivity";

    /**
     * Ids handed to showDialog/removeDialog: DIALOG_GETTING_TRACK_INFO is the spinner shown while
     * getTrackInfo works, and DIALOG_TRACK_INFO is the result dialog filled in onPrepareDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Shown in the current-time field when the service reports position -1 or when stopSeekBar
     * resets the display.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * One day: the maximum age of a saved playlist accepted on load.
     */
    static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Forwarded to the service with the playlist on the play, pause, stop and rewind paths, and as
     * PLAYER_TYPE on the bind and autoplay intents, so the service keeps using the same player for
     * this screen.
     */
    private static final int mPlayerType = 2;

    /**
     * Gates the Download and Download-and-play context entries; when false a non-cached streaming
     * episode can still be streamed.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Request codes for ActivityCompat.requestPermissions; the chosen one is also kept in
     * mPermissionRequestType, and onRequestPermissionsResult maps it back to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by askToModifySystemSettings;
     * onActivityResult matches on it to resume the ringtone flow.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    private static final String PLAYLIST = "PLAYLIST";
    /**
     * Keys under which the enum names of the shuffle and repeat modes are stored in the mode
     * preferences.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * A pending ringtone request (one of the REQUEST_WRITE_EXTERNAL_STORAGE_* codes and the row)
     * kept across the settings screen and the permission prompt; -1 in both means none, and every
     * finishing, declining or cancelling path resets both to -1.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Context menu actions are added as group ids while the row position is the item id, so
     * onContextItemSelected switches on the group and reads the row from getItemId().
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * Static so one checker serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    private Playlist mPlaylist;
    /**
     * True when the resource arrays contain items that need remote expansion; it decides whether
     * the playlist goes through Podcast31495_PlaylistManager, whether onStop saves it and whether
     * onRestart reloads it, and it is kept in the saved state.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * The last URL whose SevenTask reported error -1 or -3; canTry7Html refuses only that URL, so
     * a later failure on another URL replaces it. Saved and restored with the instance state.
     */
    private volatile String mLastBad7Html;

    /**
     * Last text put into the track title view, stored even when the view is missing so
     * onSaveInstanceState can keep it.
     */
    private String mStatusText;
    /**
     * Views looked up lazily by the setters below; onStop nulls mTitle and mSeekBar so the next
     * use looks them up again.
     */
    private TextView mTitle;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
     * so a recreated activity restores the dialog at its scroll position.
     */
    private boolean mShowingTrackInfo;
    private View mTrackInfoView;
    /**
     * Contents of the track info dialog; onPrepareDialog hides a section, heading and divider
     * included, when its text is null or empty.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView, read from the view in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog; reset to 0 for each new lookup.
     */
    private int mTrackInfoScrollY;
    /**
     * The lookup in flight, held so cancelling the spinner or destroying the activity can cancel
     * it; each completion path sets it back to null.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO) because
     * onPrepareDialog passes it to getTrackInfo, and parcelled into the saved state so the lookup
     * restarts after recreation.
     */
    private AudioItem mGettingTrackInfo;

    /**
     * mBound is set by onServiceConnected and cleared on unbind or disconnect; mBinding is raised
     * when bindService is called so bindToAudioService does not issue a second bind while the
     * first is pending.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    private AudioCacheService mAudioCacheService;
    private boolean mBoundToCache;
    private boolean mBindingToCache;
    private AudioCache mAudioCache;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * The most recent cache refresh, held so onStop can cancel it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected and
     * initializeList first has both a playlist and the service runs the autoplay check and clears
     * it, so autoplay is tried at most once per fresh start.
     */
    private boolean mAutoplayFirstTrack;

    private AudioService mService;
    /**
     * Receives the AudioService binder; the connection may arrive before or after the playlist
     * exists, so the playlist hand-over happens here as well as in the playlist paths.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder)service;
            mService = (AudioService)binder.getService();
            mBound = true;

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // An empty service gets this playlist and settings; a service already holding a
            // playlist with the same playlist id is kept, and this screen adopts the service's
            // instance so list and service share one current track and player state. A different
            // playlist is left untouched, so its playback continues.
            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else {
                    // Compares playlist ids, a looser test than hasSameIds used elsewhere for item
                    // ids.
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        if (isInPodcastMode()) {
                            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // Row statuses depend on what the service is playing, so they are recomputed once
                // the service is known.
                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // Autoplay runs in whichever of this callback and initializeList first finds both
                // the playlist and the service, with the same check: what the service is playing,
                // or has paused from this playlist, is not interrupted.
                if (mAutoplayFirstTrack) {
                    // With Java precedence this reads isStopped() || (isPaused() && not same ids):
                    // e.g. a service paused on another podcast's list gets track 0 started, one
                    // paused on this list stays paused, and one playing anything is left alone.
                    if (mService.isStopped() || mService.isPaused() && !mPlaylist.hasSameIds(mService.getPlaylist())) {
                        playTrack(0);
                    }
                    mAutoplayFirstTrack = false;
                }
            }

            // The visibility of goto_current_track depends on mService, so the options menu is
            // rebuilt once it is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder and wires it into the service flag, the adapter and
     * the refresh task.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder)service;
            mAudioCacheService = (AudioCacheService)binder.getService();
            mBoundToCache = true;

            // Selects this screen's cache file before any status query; AudioCacheServiceReceiver
            // matches the same name on the LOADED broadcast.
            mAudioCacheService.setCurrentAudioCache("Podcast31495_cache.dat");

            if (isInPodcastMode()) {
                // If the service already plays this list (same item ids), it is switched to
                // cache-backed playback now that the cache is bound.
                if (mService != null && mPlaylist != null) {
                    Playlist playlist = mService.getPlaylist();
                    if (mPlaylist.hasSameIds(playlist)) {
                        mService.setUseAudioCache(true);
                    }
                }

                // The adapter may have been built with a null cache before this connection
                // arrived, so it is given the service here.
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the cache references makes the adapter stop asking a dead service for row
            // status.
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * Blink phase flipped on every tick: a tick that finds it true shows the time, one that finds
     * it false hides it.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time while playing
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the UI thread, so posted runnables change dialogs on that thread after the
     * current callback returns.
     */
    private final Handler mHandler = new Handler();

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * Turns a RingtoneManager type into the localised name used inside toasts; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Ringtone, notification and alarm entries start disabled and share enabled; in podcast mode
     * createContextMenu offers only share among these.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Toolbar refresh item whose action view is expanded as a progress indicator; null until the
     * menu exists or when refresh is removed.
     */
    private MenuItem mRefresh;
    /**
     * Progress was requested before the menu existed; onCreateOptionsMenu sees this flag and
     * starts it. Saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Keeps the refresh item in the menu; raised when the playlist is expandable and saved across
     * recreation.
     */
    private boolean mNeedRefreshAction;

    /**
     * mOrientationChanging is raised in onRetainCustomNonConfigurationInstance and lowered in
     * onPause; mOriginalRotation records the display rotation at creation, staying -1 if no
     * display is returned.
     */
    private boolean mOrientationChanging;
    private int mOriginalRotation = -1;

    /**
     * True when the device reports a phone radio, and also when no TelephonyManager is returned,
     * so only a manager reporting PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Scans the running services for an exact class-name match; null or empty names return false
     * without querying.
     */
    private boolean isServiceRunning(String className) {
        boolean result = false;
        if (className != null && !"".equals(className)) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(runningService.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Writable needs MEDIA_MOUNTED, while readable also accepts MEDIA_MOUNTED_READ_ONLY;
     * setAsRingtone uses the writable check.
     */
    private static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * path the cache service maps the key to.
     */
    private boolean cacheFileExists(String file) {
        boolean result = false;
        if (mAudioCacheService != null) {
            if (file != null && file.length() > 0) {
                File f = new File(mAudioCacheService.getCacheFilePath(file));
                result = f.exists();
            }
        }
        return result;
    }

    /**
     * Refuses null and the single URL recorded in mLastBad7Html; any other URL may be tried.
     */
    private boolean canTry7Html(String url) {
        return (url != null && !url.equals(mLastBad7Html));
    }

    /**
     * True unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so a streaming, paused
     * or stopped item can still be downloaded; false while the cache service is unbound.
     */
    private boolean canDownload(String file) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(file);
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Matches only DOWNLOADING, not QUEUED, so the context menu offers Cancel only for a transfer
     * in progress.
     */
    private boolean isDownloading(String file) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(file);
            if (status == CacheItem.Status.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Counts a waiting download as well as a running one.
     */
    private boolean isDownloadingOrQueued(String file) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(file);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True unless the item is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, so a queued item may
     * still be streamed; false while the cache service is unbound.
     */
    private boolean canStream(String file) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(file);
            if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs each time the spinner dialog is prepared. Items whose track type isShoutcast() fetch
     * live data with SevenTask unless the URL was recorded as bad; asset files are read through
     * AssetMediaMetadataTask on a file descriptor; other files go to MediaMetadataTask by path.
     * Each path ends by dropping the spinner and showing DIALOG_TRACK_INFO, and a null item ends
     * with a toast instead.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {

                    // Recorded so a recreated activity can restart the lookup;
                    // showShoutcastTrackInfo clears it.
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Only codes -1 and -3 record the URL so the next request skips the
                            // fetch; other codes leave mLastBad7Html as it was.
                            switch (errorCode) {
                                // Remember URLs whose 7.html can't be used
                                case -3:
                                case -1:
                                    mLastBad7Html = url;
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    SevenTask task = new SevenTask(listener);
                    // Held so cancelling the spinner can cancel this task.
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());

                } else {
                    // For a URL already recorded as bad, SevenData.emptyItem() makes the dialog
                    // show only the item's own title and description.
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {

                mGettingTrackInfo = audioItem;

                // Null metadata leaves artist, album and year empty, which hides those sections in
                // the dialog.
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener () {
                    @Override
                    public void onCompleted(MediaMetadata metadata) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;

                        mTrackInfoTitle = audioItem.getTitle();
                        if (metadata != null) {
                            mTrackInfoArtist = metadata.getArtist();
                            mTrackInfoAlbum = metadata.getAlbum();
                            mTrackInfoYear = metadata.getYear();
                        } else {
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                        }
                        mTrackInfoShoutcast = "";
                        mTrackInfoDescription = audioItem.getDescription();

                        // New content starts at the top rather than at a previous dialog's offset.
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;

                        mTrackInfoMetadataTask = null;
                        // The fields are set first because onPrepareDialog copies them into the
                        // views when the dialog is shown.
                        showDialog(DIALOG_TRACK_INFO);

                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
                    }
                };

                // Assets live inside the package, so they are opened through AssetManager; the
                // playlist folder is prefixed when present, e.g. folder "a/b" and file "x.mp3"
                // give "a/b/x.mp3", while an empty folder leaves "x.mp3".
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    try {
                        String file = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
                        AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                        task.execute(descriptor);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears with title and
                        // description only; the swap is posted so it runs after onPrepareDialog,
                        // which called this method, has returned.
                        e.printStackTrace();
                        mTrackInfoMetadataTask = null;

                        mGettingTrackInfo = null;

                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;

                                    mTrackInfoTitle = audioItem.getTitle();

                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";

                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.getDescription();

                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);

                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item gets a toast instead of a dialog, posted for the same reason as above.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast31495.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Clears the task and pending item at once, then on the handler swaps the spinner for the info
     * dialog; called from the SevenTask listener and directly for known-bad URLs.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {

        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFromSevenData(audioItem, sevenData);

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Labels the analytics event by whether the URL is the one recorded as bad.
                    if (canTry7Html(audioItem.getFile())) {
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Valid 7.html", null);
                    } else {
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Invalid 7.html", null);
                    }
                }
            });
        }
    }

    /**
     * emptyItem() is compared by identity, so only that shared instance (or null) gets the plain
     * title. With data, a station titled "Morning" playing "Song A" gets "Morning", a blank line
     * and "Song A" as its title; a blank song title keeps just "Morning". Artist, album and year
     * are cleared because this source supplies none.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        if (sevenData != null && sevenData != SevenData.emptyItem()) {

            String newline = System.getProperty("line.separator");

            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + newline + newline + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }

            String status;
            // A non-zero stream status is shown as online, zero as offline.
            if (sevenData.getStreamStatus() != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // Five lines in order: status, current and unique listeners, peak, maximum, bitrate.
            mTrackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + newline +
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + newline +
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + newline +
                    getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * Plays row position through the service. The playlist, player type and cache flag are pushed
     * on every call, because the service may still hold another playlist's settings.
     */
    private void playTrack(int position) {
        // The current track is recorded on the playlist even when the item or the service is
        // missing, so a tap before the service connects only moves the current track.
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem item;

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            // The adapter's item, not the playlist's, is what decides whether anything is sent.
            item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        }

        if (item != null && mService != null) {

            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            // The play action and class come from the bound service, so the intent reaches that
            // same service; TRACK_INDEX names the row.
            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", position);

            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // A negative saved position means none, so no SEEK_TO is sent; 0 is sent and
                    // starts from the beginning, e.g. after a rewind.
                    int seek = mAudioCacheService.getSeek(item.getFile());
                    if (seek >= 0) {
                        intent.putExtra("org.ralvetra.podcast.extra.SEEK_TO", seek);
                    }
                }
            }

            // Starting, not just binding, keeps playback alive after this screen unbinds in
            // onStop.
            startService(intent);

            // Forces setStatusText to look the title view up again.
            mTitle = null;

            // The bind reuses the play intent; raising mBinding first stops bindToAudioService
            // from binding a second time.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (isInRadioMode()) {
                    attachCurrentTime();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, later only hands it the new playlist (and the cache if
     * bound), then restores the scroll position and runs the autoplay check. Called from onCreate
     * for a fixed playlist, from PlaylistManagerReceiver after a load or expansion, and when
     * expansion cannot start.
     */
    private void initializeList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                if (isInPodcastMode()) {
                    // This activity serves as context, context-menu listener and click listener;
                    // the cache may still be null here and is supplied later by the cache
                    // connection.
                    mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService,
                            R.layout.podcast_list_row_podcast31495));
                } else {
                    mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                            R.layout.podcast_list_row_podcast31495));
                }
            } else if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }
                }
            } else {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // Restores the scroll position stored by saveListPositionToPrefs in onPause or before
            // a refresh.
            setListPositionFromPrefs();

            // Without the service this check waits; onServiceConnected runs the same test when it
            // arrives.
            if (mAutoplayFirstTrack && mPlaylist != null && mService != null) {
                boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || mService.isPaused() && !sameIds) {
                    playTrack(0);
                }
                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * Builds the menu for one row. Each entry is added with the action as its group and position
     * as its item id.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {

        // No playlist or an out-of-range row leaves the menu empty.
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {

            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The playback set is offered when the item is not streaming, is a live stream
            // (isShoutcast()), or is already cached; otherwise the download and stream set is
            // offered. Both sets need the cache service bound.
            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    if (audioItem == null || !audioItem.isStreaming() || audioItem.isShoutcast() ||
                            mAudioCacheService.isCached(audioItem.getFile())) {

                        // The row counts as current only if the service holds a playlist with the
                        // same item ids and this row is this playlist's current track.
                        boolean isCurrentTrack = ((mService != null && mPlaylist.hasSameIds(mService.getPlaylist())) &&
                                mPlaylist.isCurrentTrack(position));

                        AudioService.State state = mPlaylist.getPlayerState();

                        // Play is offered unless this row is playing; Pause while Playing or
                        // Preparing; Stop unless Stopped; Rewind once the service position is past
                        // 0.
                        if (!isCurrentTrack || state != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For a row that is not playing, Rewind appears only when a resume
                            // position above 0 was saved for it.
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete is offered only for a file that is in the cache.
                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    } else {
                        // While the item is STREAMING, Download-and-play is hidden and plain
                        // Download remains, since it is already playing.
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        boolean isCurrentTrack = ((mService != null && mPlaylist.hasSameIds(mService.getPlaylist())) &&
                                mPlaylist.isCurrentTrack(position));

                        // Pause and Stop here follow the service's own flags rather than the
                        // playlist's player state.
                        if (isCurrentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                }

                // Share is offered in both podcast branches as long as bContextShareEnabled holds.
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            } else {
                // The ringtone entry needs a phone radio as well as its flag.
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Checks in order: external storage writable, a playlist, a valid item, not a live stream, and
     * a phone radio for TYPE_RINGTONE; each failure shows its own toast. Otherwise
     * SetRingtoneService does the work, and SetRingtoneReceiver listens for its broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("org.ralvetra.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("org.ralvetra.podcast.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                            intent.putExtra("org.ralvetra.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives counter text in the same form as INITIAL_COUNTER_STRING.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * Reschedules itself 1000 ms later only while the service is playing, so the ticks stop on
     * their own after pause or stop. Position -1 is written to the seek bar as is and shown as
     * "0:00".
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both calls tolerate a missing blinker; stopping also leaves the time visible so it is not
     * stuck hidden mid-blink.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    private void stopTimeBlink() {

        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only in radio mode and only when the service holds this playlist; refreshes title, time
     * and buttons, and starts the one-second ticks if playing.
     */
    private void attachCurrentTime() {

        if (isInRadioMode()) {
            if (mService != null && isSamePlaylist()) {
                if (mService.isAlive()) {
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    }
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String text) {
        mStatusText = text;

        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }

        if (mTitle != null) {
            mTitle.setText(mStatusText);
        }
    }

    /**
     * Looked up on first use because the view may not exist when the field is first needed.
     */
    private void setTimeCurrent(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with what the service is playing.
     * Returns true when any entry changed, so onPostExecute redraws the list only then.
     * doInBackground reads activity fields on the worker thread, and walks the playlist it finds at
     * its start even if the activity takes another meanwhile.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The playlist is read once so the walk stays on one list even if the activity
            // installs another meanwhile.
            final Playlist playlist = mPlaylist;
            if (playlist == null || mAudioCacheService == null) {
                return changed;
            }

            String file;

            // Storage state is read once per run; unreadable storage counts every cached file as
            // missing.
            boolean canRead = FileUtils.isExternalStorageReadable();
            boolean canWrite = FileUtils.isExternalStorageWriteable();

            if (mService != null) {

                // When the service holds another playlist, its current item is replaced by
                // AudioItem.emptyItem(), and isSamePlaylist also gates the status writes below.
                boolean isSamePlaylist = playlist.hasSameIds(mService.getPlaylist());
                AudioItem serviceItem = isSamePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();

                int count = playlist.size();
                boolean isServiceItem;

                AudioItem audioItem;
                CacheItem cacheItem;

                // isCancelled() is tested on each pass, so cancel(true) in onStop ends the walk
                // between rows.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        file = audioItem.getFile();
                        isServiceItem = audioItem.hasSameFileAs(serviceItem);

                        if (mAudioCacheService.containsKey(file)) {
                            cacheItem = mAudioCacheService.get(file);
                            // A cached mark is dropped when the file is gone or storage cannot be
                            // read.
                            if (cacheItem.isCached()) {
                                boolean exists = canRead && cacheFileExists(file);
                                if (!exists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.getStatus();
                            // Queued downloads are restarted, without autoplay, when storage is
                            // writable and the item is a non-live stream; otherwise a stale
                            // PLAYING or STREAMING mark on a row the service is not on becomes
                            // STOPPED. E.g. after the service moves from row 2 to row 3, row 2
                            // becomes STOPPED here and row 3 gets its new mark below.
                            if (canWrite && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                }
                            } else {
                                if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                        (!isSamePlaylist || !isServiceItem)) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                        }

                        // The service's row gets STREAMING for a remote source, PLAYING for a
                        // local one and PAUSED when paused; a stopped service leaves the status as
                        // it is. Each write counts as a change even when the value was already
                        // set.
                        if (isSamePlaylist && isServiceItem) {
                            if (mService.isPlaying()) {
                                if (mService.isRemoteDataSource()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (mService.isPaused()) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no service there is nothing to compare against, so only the cached marks
                // are checked.
                int count = playlist.size();
                AudioItem audioItem;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        file = audioItem.getFile();
                        if (mAudioCacheService.containsKey(file)) {
                            if (mAudioCacheService.get(file).isCached()) {
                                boolean exists = canRead && cacheFileExists(file);
                                if (!exists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && result) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each call starts a fresh task and replaces the held reference; onStop cancels the one held
     * at that time.
     */
    private void refreshAudioCache() {

        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * True only when both exist and the service's playlist has the same item ids as this one.
     */
    private boolean isSamePlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist());
    }

    private Toast mToast = null;

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing; null
     * or empty text shows nothing.
     */
    private void statusToast(String status) {
        if (status != null && status.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }

    /**
     * The group id is the action and the item id the row (see createContextMenu); a -1 row or an
     * unknown group falls through to the superclass. Each ringtone or share branch checks its
     * enabling flag again.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        AudioItem audioItem;
        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {

                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        // Ringtone flow: write-settings access first (needed from API 23), then
                        // the storage permission, then setAsRingtone; when settings access is
                        // missing, askToModifySystemSettings resumes the flow through
                        // onActivityResult.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // With autoplay true, the cache service later broadcasts DOWNLOADED or
                // ALREADY_IN_CACHE with AUTOPLAY set, and AudioCacheServiceReceiver starts
                // playback; if the cache is unbound the same request goes to the service as an
                // intent.
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true);
                                } else {
                                    Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.ralvetra.podcast.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                        "activity_name", getActivityTitleForAnalytics(),
                                        "action", "Play");
                                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
                            }
                        }
                    }
                    break;
                // Same as above with autoplay off, so the file is only stored.
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                } else {
                                    Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.ralvetra.podcast.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null) {
                        if (mAudioCacheService != null) {
                            audioItem = mPlaylist.getItem(position);
                            if (audioItem != null) {
                                mAudioCacheService.cancelDownload(audioItem.getFile());
                            }
                        }
                    }
                    break;
                // Stream and Play both go through playTrack; the cache flag set there decides
                // whether a cached copy or the network source is used.
                case ID_CONTEXT_MENU_STREAM:
                    playTrack(position);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
                    break;
                case ID_CONTEXT_MENU_PLAY:
                    playTrack(position);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
                    break;
                // Pause and Stop act only when this row is the current track of the same playlist
                // in the service; player type and cache flag are re-sent first.
                case ID_CONTEXT_MENU_PAUSE:
                    if (mService != null && mPlaylist != null) {
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position)) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position)) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                        }
                    }
                    break;
                // On the playing row the service seeks to 0 and the saved position is cleared; on
                // any other row only the saved position is cleared, which needs the cache service.
                // The list is redrawn so rows show the reset position.
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        boolean isServiceCurrentTrack = (mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position));
                        boolean rewound = false;
                        if (isServiceCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }
                            rewound = true;
                        } else {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                                rewound = true;
                            }
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Falls back to a DELETE intent when the cache is unbound, so deletion still
                // happens.
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The item is stored before showDialog because onPrepareDialog reads it to start
                // getTrackInfo.
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isShoutcast();
                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the layout and list, restores saved state, then either starts playlist loading
     * through Podcast31495_PlaylistManager or builds the fixed playlist and fills the list at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31495_activity_title);

        initializeActivity();

        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Resolved only once; the value is used by the share fallbacks.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray
                    (this, R.array.activity_000_classes);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when the dialog was showing or a lookup was running at save time; it widens the
            // accepted playlist age below.
            trackInfoPending = mShowingTrackInfo || mGettingTrackInfo != null;

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (savedInstanceState == null) {
            mAutoplayFirstTrack = true;
        } else {
            mAutoplayFirstTrack = false;
        }

        // If the manager is already loading or expanding, for example after a rotation, nothing is
        // restarted here and its broadcast will deliver the playlist.
        if (!Podcast31495_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Podcast31495_track_types, R.array.Podcast31495_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;

                // While track info is being restored, accept any saved playlist; otherwise one up to a day old
                loadPlaylist(mShowingTrackInfo || trackInfoPending ? 0 : MAX_AGE_MILLISECS);
            } else {
                // The four resource arrays are parallel: entry i of files, titles, descriptions
                // and types describe one episode. The folder prefixes asset paths for track info.
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Podcast31495/podcast_playlist_781840_713938_31495")
                        .setItems(this, R.array.Podcast31495_track_files, R.array.Podcast31495_track_titles, R.array.Podcast31495_track_descriptions, R.array.Podcast31495_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

                initializeList();
            }
        } else {
            // With saved state these flags were already restored, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Podcast31495_track_types, R.array.Podcast31495_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            // A running expansion gets its progress indicator back; startProgress defers it until
            // the menu exists.
            if (Podcast31495_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.insertBannerAd(this, findViewById(R.id.contentAdLayout), false);

        // The starting rotation is taken from the default display when there is one.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        setMediaControlColors(-1);
    }

    /**
     * Runs once per id until removeDialog discards the dialog, so each removal makes the next show
     * build a new one. The info dialog inflates a fresh view kept in mTrackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the spinner cancels the running lookup and discards the dialog, but
                // only when a task is held.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every show. For the info dialog each section (artist, album, year, live stats,
     * description) is shown with its heading and divider only when its text is non-empty, else all
     * three are GONE. For the spinner it starts getTrackInfo, so showing the spinner, including
     * after recreation, always starts a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleText = mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        // An empty or null title shows the placeholder string.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted because the ScrollView can only scroll once it has
                        // laid out the new text.
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Replaced by the user's preference in onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    private void updatePlayPauseMediaButtons(boolean playing) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu is created after onCreate, so progress requested earlier is deferred with
     * mStartProgressWhenActionReady.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * The flag is cleared even when the item is missing, so a later menu build will not start
     * stale progress.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(controlsColor);
    }

    private void setMediaControlColors(int color) {
    }

    private int mediaControlsColor = 0xDFFFFFFF;
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    private int mediaControlsBackgroundColor;

    /**
     * -1 means no colour, keeping the previous one.
     */
    private void setMediaControlsBackgroundColor(int backgroundColor) {
        if (backgroundColor != -1) {
            mediaControlsBackgroundColor = backgroundColor;
        }
    }

    private void attachSeekBar() {

    }

    private void initializeIndicators() {
    }

    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
    }

    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
    }

    /**
     * These fixed answers pick the screen's behaviour: podcast mode is on and the soundboard,
     * radio, music and audio modes are off, which settles every mode branch in this class.
     */
    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInPodcastMode() {
        return true;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInMusicMode() {
        return false;
    }

    private boolean isInAudioMode() {
        return false;
    }

    /**
     * Steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new state.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
        }
    }

    /**
     * A podcast playlist records the episode screen's class name instead of this activity's.
     */
    private String getActivityClassNameForPlaylist() {
        String activityClassName = getClass().getName();
        if (isInPodcastMode()) {
            activityClassName = "org.ralvetra.podcast.Podcast31495_Episode";
        }
        return activityClassName;
    }

    /**
     * MANUAL here, since isInAudioMode() is false.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        return isInAudioMode() ? Playlist.PlaybackMode.AUTOMATIC : Playlist.PlaybackMode.MANUAL;
    }

    /**
     * SEQUENTIAL unless music mode reads prefs; the playlist, service and default fallbacks apply
     * only when that read returns null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        }
        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else {
                if (mService != null) {
                    playlistMode = mService.getPlaylistMode();
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Podcast mode is on, so this returns OFF here without reading prefs.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (!isInRadioMode() && !isInPodcastMode()) {
            repeatMode = getRepeatModeFromPrefs();
            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else  {
                    if (mService != null) {
                        repeatMode = mService.getRepeatMode();
                    } else {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
            }
        }
        return repeatMode;
    }

    /**
     * Acts only in music or radio mode; in music mode SHUFFLE reshuffles both copies.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String status) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                    if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                        // The service's list copies the screen's shuffle order so both play the
                        // same sequence; it reshuffles on its own only if the copy fails.
                        boolean copied = false;
                        if (mPlaylist != null) {
                            copied = servicePlaylist.copySequence(mPlaylist);
                        }
                        if (!copied) {
                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (status != null && status.length() > 0) {
                statusToast(status);
            }
        } else {
            if (isInRadioMode()) {
                if (mPlaylist != null) {
                    mPlaylist.setPlaylistMode(playlistMode);
                }
                Playlist servicePlaylist = null;
                if (mService != null) {
                    servicePlaylist = mService.getPlaylist();
                }
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                }
                savePlaylistModeToPrefs(playlistMode);
                if (status != null && status.length() > 0) {
                    statusToast(status);
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the prefs, then toasts any
     * non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {

        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);

        saveRepeatModeToPrefs(repeatMode);

        if (status != null && status.length() > 0) {
            statusToast(status);
        }
    }

    /**
     * Only in audio mode is the controls stub replaced by an empty layout.
     */
    private void initializeActivity() {

        if (isInAudioMode()) {
            ViewStub controlsStub = findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.no_controls);
                controlsStub.setInflatedId(View.NO_ID);
                View controls = controlsStub.inflate();
                if (controls == null) {
                    controlsStub.setVisibility(View.GONE);
                }
            }
        }
    }

    private String getShareTextForItem(AudioItem audioItem) {

        String itemText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                itemText = trackTitle;

                String trackArtist = audioItem.getArtist();
                String trackAlbum = audioItem.getAlbum();
                String trackDate = audioItem.getDate();

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                // In podcast mode a date that does not parse is left out, as on the episode screen.
                boolean hasDate = trackDate != null && trackDate.length() > 0
                        && (!isInPodcastMode() || DateHelper.parseDate(trackDate) != null);

                if (hasArtist || hasAlbum || hasDate) {
                    itemText += " (";

                    if (hasArtist) {
                        itemText += trackArtist;

                        if (hasAlbum) {
                            itemText += ", " + trackAlbum;
                        }

                        if (hasDate) {
                            if (isInPodcastMode()) {
                                itemText += ", " + DateUtils.formatDateTime(this, DateHelper.parseDate(trackDate).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            } else {
                                itemText += ", " + trackDate;
                            }
                        }
                    } else if (hasAlbum) {
                        itemText += trackAlbum;

                        if (hasDate) {
                            if (isInPodcastMode()) {
                                itemText += ", " + DateUtils.formatDateTime(this, DateHelper.parseDate(trackDate).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            } else {
                                itemText += ", " + trackDate;
                            }
                        }
                    } else if (hasDate) {
                        if (isInPodcastMode()) {
                            itemText += DateUtils.formatDateTime(this, DateHelper.parseDate(trackDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        } else {
                            itemText += trackDate;
                        }
                    }
                    itemText += ")";
                }

                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.getFile();
                }
            } else {
                String trackFile = audioItem.getFile();
                if (trackFile != null && trackFile.length() > 0) {
                    itemText = audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * Prefers the service's live now-playing text, skipped when it is the no_track placeholder,
     * plus the current item's file; otherwise the playlist's current item; otherwise the screen
     * title.
     */
    private Intent createShareIntent() {

        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlaying = mService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = mService.getCurrentItem();
            if (audioItem != null && (isInPodcastMode() || audioItem.isShoutcast())) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            shareText = getShareTextForItem(mPlaylist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            shareText = getString(R.string.listening_to, title);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Builds a share intent for one row; a missing playlist or item shows a toast and returns
     * null, which onContextItemSelected checks.
     */
    private Intent createShareIntent(int position) {
        Intent result = null;
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                String shareText = getShareTextForItem(audioItem);
                if (shareText.length() == 0) {
                    String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
                    shareText = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                result = shareIntent;
            } else {
                Toast.makeText(Podcast31495.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast31495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Resets the bar to 0 and the time to "0:00", looking the bar up first if needed.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Unbinds only when bound and clears both flags, so bindToAudioService can bind again.
     */
    private void unbindFromAudioService() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * Same rule for the cache connection.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
        }
    }

    /**
     * Guarded by both flags so repeated onStart or autoplay calls cause one bind; the START intent
     * carries the player type.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.ralvetra.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The same guard for the cache service.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            bindService(new Intent("org.ralvetra.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    mAudioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Play sends the playlist's current track (0 without a playlist); previous and next go to the
     * service only when it holds this playlist, otherwise they move this playlist's current track
     * and redraw.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (mService != null) {

                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);

                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    intent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                    intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
                }

            } else if (id == R.id.pause) {
                if (mService != null) {
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.goToPreviousTrack();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast31495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast31495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * Stores the enum name; getPlaylistModeFromPrefs reads it back with valueOf.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name that is no longer an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String playlistModeAsString = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            result = Playlist.PlaylistMode.valueOf(playlistModeAsString);
        }
        return result;
    }

    /**
     * A missing key yields OFF; the same valueOf rule applies.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String repeatModeAsString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeAsString);
        }
        return result;
    }

    /**
     * Stores the list position so it survives leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is captured only while the info dialog is showing; the other fields are
     * saved unconditionally, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        outState.putString("LastBad7Html", mLastBad7Html);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        outState.putString("StatusText", mStatusText);
    }

    /**
     * Uses the first fully visible row, or 0 when none is (NO_POSITION); the player state name and
     * current track are stored beside it in this activity's private prefs.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Missing stored data scrolls to row 0.
     */
    private void setListPositionFromPrefs() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the pending request; without the permission it shows the rationale dialog or asks
     * directly, using the type as the request code so onRequestPermissionsResult knows the
     * ringtone kind; with it already granted it acts at once and clears the pending request.
     */
    private void requestWriteExternalStoragePermission(int type, int position) {

        mPermissionRequestType = type;
        mPermissionRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking again
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31495.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPermissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                };

                showMessageOKCancel(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPermissionRequestType);
            }
        }
        else {
            // Permission has already been granted
            switch (mPermissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                   break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, told apart by which; dismissing by back or outside tap
     * goes to cancelListener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the settings screen, a granted write-settings right continues to the storage
     * permission if a request is pending; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked; the pending request is cleared afterwards whatever
     * the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Before API 23 no separate write-settings grant exists, so it counts as granted.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending request so onActivityResult can resume it after the settings screen
     * returns.
     */
    private void askToModifySystemSettings(int type, int position) {

        mPermissionRequestType = type;
        mPermissionRequestPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own page in the write-settings screen.
                        intent.setData(Uri.parse("package:org.ralvetra.podcast"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        };

        showMessageOKCancel(message, listener, cancelListener);
    }

    /**
     * Lower-cases ACTIVITY_TYPE and appends "_event", giving "podcast_event".
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Audio mode is off here, so the soundboard preferences file is returned.
     */
    private SharedPreferences getModePreferences() {
        SharedPreferences result = null;
        if (isInAudioMode()) {
            result = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        } else {
            result = getSharedPreferences(SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
        }
        return result;
    }

    /**
     * In podcast mode a tap opens the episode screen for that row after an interstitial; the
     * playlist goes through the manager's static holder because it is not put into the intent.
     * CLEAR_TOP brings an existing episode screen forward instead of stacking another.
     */
    @Override
    public void itemClicked(int position) {
        if (position >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, Podcast31495_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);
                Podcast31495_PlaylistManager.setPlaylist(mPlaylist);
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            } else {
                playTrack(position);

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
            }
        }
    }

    /**
     * Each register method runs from onStart and skips registering when its receiver already
     * exists; the matching unregister in onStop nulls it so the next onStart registers again.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.LOADED");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }
    }

    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.ralvetra.podcast.broadcast.STATE_CHANGED");
            filter.addAction("org.ralvetra.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("org.ralvetra.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("org.ralvetra.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("org.ralvetra.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, filter);
            }
        }
    }

    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("org.ralvetra.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.ralvetra.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    /**
     * Asks the manager to load the saved file, accepting it only within the age limit (0 is passed
     * while track info is being restored); the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.ralvetra.podcast.Podcast31495.PlaylistManager.action.LOAD", null, this,
                Podcast31495_PlaylistManager.class);

        intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.FILENAME", "Podcast31495_playlist.json");
        intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with this screen's settings plus the resource ids of the
     * four arrays; it expands the items, saves the result and broadcasts PLAYLIST_EXPANDED, and
     * progress shows until then. If the build yields no playlist the list is filled from the
     * current one.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.ralvetra.podcast.Podcast31495.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast31495_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Podcast31495/podcast_playlist_781840_713938_31495")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();

        if (playlist != null) {
            Podcast31495_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31495_track_files);
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31495_track_titles);
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31495_track_descriptions);
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31495_track_types);
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.FILENAME", "Podcast31495_playlist.json");
            intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            initializeList();
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set just before the intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.ralvetra.podcast.Podcast31495.PlaylistManager.action.SAVE", null,
                this, Podcast31495_PlaylistManager.class);

        intent.putExtra("org.ralvetra.podcast.PlaylistManager.extra.FILENAME", "Podcast31495_playlist.json");
        Podcast31495_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Binds both services and registers all four receivers; replies may arrive in any order, which
     * is why the connection and receiver code re-checks for nulls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        bindToAudioService();

        // Bind to the audio cache
        bindToAudioCache();

        registerAudioCacheServiceReceiver();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        if (isInRadioMode()) {
            attachCurrentTime();
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * refresh task before the services go away, and detaches the cache from the adapter before
     * unbinding so rows stop querying it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable && !Podcast31495_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        // If the service is bound, it's being kept alive, so just unbind
        unbindFromAudioService();

        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        unbindFromAudioCache();

        unregisterAudioCacheServiceReceiver();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Here only the podcast branch runs: goto_current_track is visible when the service holds this
     * playlist and a current track exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (isInMusicMode()) {
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeMenu != null) {

                    int id;

                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        id = R.id.shuffle_mode_off;
                    } else {
                        id = R.id.shuffle_mode_on;
                    }

                    MenuItem item = shuffleModeMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                if (repeatModeMenu != null) {

                    int id;
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }

                    MenuItem item = repeatModeMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else {
            if (isInSoundBoardMode()) {
                MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
                if (repeatModeItem != null) {
                    SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                    if (repeatModeMenu != null) {

                        int id = R.id.repeat_mode_off;

                        Playlist.RepeatMode mode = getRepeatMode();
                        switch (mode) {
                            case ONE_TRACK:
                                id = R.id.repeat_mode_single;
                                break;
                        }

                        MenuItem item = repeatModeMenu.findItem(id);
                        if (item != null) {
                            item.setChecked(true);
                        }
                    }
                }
            } else if (isInPodcastMode()) {
                MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
                if (gotoCurrentTrackItem != null) {
                    if (mPlaylist != null && mService != null) {
                        boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
                        int currentTrack = mPlaylist.getCurrentTrack();

                        gotoCurrentTrackItem.setVisible(sameIds && currentTrack != -1);
                    } else {
                        gotoCurrentTrackItem.setVisible(false);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the podcast menu, pins share, keeps refresh only when mNeedRefreshAction holds, and
     * starts deferred progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        if (isInMusicMode()) {
            inflater.inflate(R.menu.audio_list_options_menu, menu);
        } else if (isInRadioMode()) {
            inflater.inflate(R.menu.radio_list_options_menu, menu);
        } else if (isInPodcastMode()) {
            inflater.inflate(R.menu.podcast_list_options_menu, menu);
        } else {
            inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        }

        if (bOptionsMenuShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    /**
     * Items that set handled return true; the mode items and unmatched ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track, handing the playlist
                // through the manager's holder as itemClicked does.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if (sameIds && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast31495_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31495_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast31495.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast31495.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.stop:
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                if (isInPodcastMode()) {
                    startActivity(new Intent(this, PodcastPreferences.class));
                    handled = true;
                }
                break;

            // The list position is saved first so initializeList scrolls back to it after the
            // refreshed playlist arrives.
            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Podcast31495", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels a lookup still running and drops the references to the pending item and service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }

        mGettingTrackInfo = null;

        mService = null;
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so this screen reacts only
     * to its own playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isSamePlaylist()) {
                return;
            }

            if ("org.ralvetra.podcast.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.ralvetra.podcast.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes in the broadcast, 0 when absent.
                if (mSeekBar != null) {
                    int seek = intent.getIntExtra("org.ralvetra.podcast.extra.SEEK_POSITION", 0);

                    mSeekBar.setProgress(seek);
                    setTimeCurrent(formatCounterString(seek));

                } else if (isInRadioMode()) {
                    int seek = intent.getIntExtra("org.ralvetra.podcast.extra.SEEK_POSITION", 0);

                    setTimeCurrent(formatCounterString(seek));
                }
            } else if ("org.ralvetra.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // In audio mode an empty text shows no_track, and a stopped service blanks the
                // title when something other than no_track is showing.
                if (isInAudioMode()) {
                    String newStatus = intent.getStringExtra("org.ralvetra.podcast.extra.NOW_PLAYING_TEXT");
                    if (newStatus == null || newStatus.length() == 0) {
                        newStatus = getString(R.string.no_track);
                    } else {
                        if (mService != null && mService.getState() == AudioService.State.Stopped &&
                                mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }

                    setStatusText(newStatus);
                }
            } else if ("org.ralvetra.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.ralvetra.podcast.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("org.ralvetra.podcast.extra.ERROR_MESSAGE");
                if (status != null) {
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts only in podcast mode, redrawing rows or starting a deferred
     * autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isInPodcastMode()) {
                return;
            }

            String action = intent.getAction();
            if ("org.ralvetra.podcast.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.ralvetra.podcast.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // Only files in this playlist matter; findByFile returns -1 for others.
                String uri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (mPlaylist != null) {
                        index = mPlaylist.findByFile(uri);
                    }
                    if (index != -1) {
                        // Autoplay for a download started with Download-and-play: the service gets
                        // this playlist, the track index and player type, and a bind is requested.
                        if (intent.getBooleanExtra("org.ralvetra.podcast.extra.AUTOPLAY", false)) {
                            if (mService != null) {
                                mService.setPlaylist(mPlaylist);
                                mService.setPlayerType(mPlayerType);
                                mService.setUseAudioCache(isInPodcastMode());
                            }
                            Intent intentAudio = new Intent("org.ralvetra.podcast.audio.action.PLAY", null, Podcast31495.this, AudioService.class);
                            intentAudio.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", index);
                            intentAudio.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
                            startService(intentAudio);
                            bindToAudioService();
                        }
                    }
                }
            } else if ("org.ralvetra.podcast.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's cache file triggers a refresh, matching the name set by the
                // cache connection.
                String filename = intent.getStringExtra("org.ralvetra.podcast.extra.FILENAME");
                if (filename != null && filename.equals("Podcast31495_cache.dat")) {
                    refreshAudioCache();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("org.ralvetra.podcast.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("org.ralvetra.podcast.AudioCache.broadcast.DELETED".equals(action)) {

                String uri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (mPlaylist != null && mPlaylist.findByFile(uri) != -1) {
                        Toast.makeText(Podcast31495.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("org.ralvetra.podcast.AudioCache.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("org.ralvetra.podcast.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31495.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.ralvetra.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.ralvetra.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED installs the saved playlist, syncs it with the service, fills the list and saves it;
     * NOT_LOADED starts an expansion; EXPANDED installs the result without saving, since the
     * manager was told to save after expanding, and stops progress; ERROR stops progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Compared with the old mPlaylist before it is replaced; a null service gives
                // false, a service with no playlist gives true.
                boolean samePlaylist = true;
                if (mService == null || (mService.getPlaylist() != null &&
                        !mService.getPlaylist().hasSameIds(mPlaylist))) {
                    samePlaylist = false;
                }

                // Read before mPlaylist is replaced, since their fallbacks consult it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Podcast31495_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    // Synchronising before initializeList lets the adapter start from the
                    // service's current track and state.
                    synchronizeWithService(mPlaylist);

                    initializeList();
                    savePlaylist();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    }

                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandRemotePlaylistItems();
            } else if ("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (mService == null || (mService.getPlaylist() != null &&
                        !mService.getPlaylist().hasSameIds(mPlaylist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Podcast31495_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                stopProgress();
            } else if ("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.ralvetra.podcast.Podcast31495.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAsString = intent.getStringExtra("org.ralvetra.podcast.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(statusAsString);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only for an expandable playlist with interstitials enabled: an EXPANDED status expands again
     * and SAVED reloads a playlist up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus playlistManagerStatus = Podcast31495_PlaylistManager.getStatus(this);

            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Callers pass mPlaylist, so the equality test below reads the same object as the parameter. A
     * service playlist with other item ids returns early and is left alone; otherwise the current
     * track is aligned with the service's item and the player state copied before the service
     * takes this playlist.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (!servicePlaylist.hasSameIds(playlist)) {
                        return;
                    }
                    // Play list is different. See if the item identified by the service
                    // is the one that is current in the view.
                    int serviceTrack = servicePlaylist.getCurrentTrack();
                    // When the service's track index does not hold the service's own item, the
                    // item is searched for in this playlist, first as an item and then by file.
                    // E.g. service index 4 holding a different file than getCurrentItem() leads to
                    // a search, and a miss gives -1, leaving the current track unchanged.
                    if (serviceTrack == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(serviceTrack),
                            mService.getCurrentItem())) {
                        // That didn't work either, so get the current track and find
                        // it.
                        AudioItem audioItem = mService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrack = playlist.find(audioItem);
                            if (serviceTrack == -1) {
                                serviceTrack = playlist.findByFile(audioItem.getFile());
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    if (playlist.isValidTrack(serviceTrack)) {
                        playlist.setCurrentTrack(serviceTrack);
                    }
                }
                // Copied even when the two lists were equal, since that test ignores player state.
                playlist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }
}
