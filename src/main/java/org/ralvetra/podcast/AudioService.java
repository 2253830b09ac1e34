/*
 * Runs one MediaPlayer at a time for the tracks of a Playlist, driven by start intents for play,
 * pause, stop, rewind and skip and by direct calls from bound clients. startTrack picks the data
 * source and prepares asynchronously; onPrepared, onCompletion and onError carry playback on from
 * there. setState is the single place the state changes, and it mirrors each change into the
 * playlist, the audio cache and a broadcast. A one-second ticker broadcasts the position while
 * playing.
 */
package org.ralvetra.podcast;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist folder, external
 * files, URLs, and, when the audio cache is in use, the cached copy of an episode. Every change
 * is broadcast, and the episode's status and seek position are kept in the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped follows stop, an error, or a
     * completion with no next track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "org.ralvetra.podcast.audio.action.START";
    public static final String ACTION_PLAY = "org.ralvetra.podcast.audio.action.PLAY";
    public static final String ACTION_PAUSE = "org.ralvetra.podcast.audio.action.PAUSE";
    public static final String ACTION_STOP = "org.ralvetra.podcast.audio.action.STOP";
    public static final String ACTION_REWIND = "org.ralvetra.podcast.audio.action.REWIND";
    public static final String ACTION_SKIP = "org.ralvetra.podcast.audio.action.SKIP";

    public static final String BROADCAST_STATE_CHANGED = "org.ralvetra.podcast.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "org.ralvetra.podcast.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "org.ralvetra.podcast.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.ralvetra.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "org.ralvetra.podcast.broadcast.ERROR";

    public static final String TRACK_INDEX = "org.ralvetra.podcast.extra.TRACK_INDEX";
    public static final String PLAYER_TYPE = "org.ralvetra.podcast.extra.PLAYER_TYPE";
    public static final String SEEK_TO = "org.ralvetra.podcast.extra.SEEK_TO";
    public static final String STATE = "org.ralvetra.podcast.extra.STATE";
    public static final String CURRENT_ITEM = "org.ralvetra.podcast.extra.CURRENT_ITEM";
    public static final String SEEK_POSITION = "org.ralvetra.podcast.extra.SEEK_POSITION";
    public static final String NOW_PLAYING_TEXT = "org.ralvetra.podcast.extra.NOW_PLAYING_TEXT";

    private static final int POSITION_INTERVAL_MS = 1000;

    State mState = State.Stopped;

    private Playlist mPlaylist;
    /**
     * Not used for playback here; it is echoed in state broadcasts so receivers can tell which
     * player sent them.
     */
    private int mPlayerType;
    private boolean mUseAudioCache;
    /**
     * Set exactly while a track is loaded; releasePlayer releases and clears it.
     */
    private MediaPlayer mPlayer;
    private AudioItem mCurrentItem = AudioItem.emptyItem();
    /**
     * True when the track plays straight from a URL; it picks STREAMING rather than PLAYING as the
     * cache status.
     */
    private boolean mRemoteDataSource;
    /**
     * Applied in onPrepared, since a MediaPlayer cannot seek before it is prepared.
     */
    private int mSeekOnPrepare;
    /**
     * Set when the bind to AudioCacheService completes and cleared on disconnect, so every use
     * checks it for null; tracks started before the bind completes don't use the cache.
     */
    private AudioCache mAudioCache;

    private final Handler mHandler = new Handler();

    private final Runnable mPositionTicker = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself each second only while Playing; setState removes it on every change,
            // so at most one tick is ever queued.
            if (mState == State.Playing) {
                broadcastPosition(getCurrentPosition());
                mHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioCache = (AudioCacheService) ((LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioCache = null;
        }
    };

    @Override
    public void onCreate() {
        // BIND_AUTO_CREATE starts the cache service if needed and keeps it alive while this
        // binding lasts.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                mAudioCacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop runs before unbinding so the position is still saved to the cache.
        stop();
        unbindService(mAudioCacheConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The previous player type stays when the intent has no extra; an action matched by no
        // branch, such as ACTION_START, only updates it.
        mPlayerType = intent.getIntExtra(PLAYER_TYPE, mPlayerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 for either extra means the playlist's current track and the seek kept in the
            // cache.
            play(intent.getIntExtra(TRACK_INDEX, -1), intent.getIntExtra(SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_REWIND.equals(action)) {
            if (mPlaylist != null && mPlaylist.goToPreviousTrack()) {
                startTrack(mPlaylist.getCurrentTrack(), -1);
            } else {
                // With no previous track to go to, the current one restarts from its beginning
                // instead.
                seekTo(0);
            }
        } else if (ACTION_SKIP.equals(action)) {
            // Skip does nothing when the playlist reports it can't advance.
            if (mPlaylist != null && mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL)) {
                startTrack(mPlaylist.getCurrentTrack(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * A paused track resumes where it paused; any other plays from seek, or from the seek kept in the cache when
     * seek is negative. Track -1 means the playlist's current track.
     */
    private void play(int track, int seek) {
        if (mPlaylist == null) {
            return;
        }
        if (track == -1) {
            track = mPlaylist.getCurrentTrack();
        }
        AudioItem item = mPlaylist.getItem(track);
        if (item == null) {
            return;
        }
        // Resuming needs all three: Paused, the same track index and the same file, so a playlist
        // whose item at that index changed starts afresh.
        if (mState == State.Paused && track == mPlaylist.getCurrentTrack() && item.hasSameFileAs(mCurrentItem)) {
            mPlayer.start();
            setState(State.Playing);
        } else {
            startTrack(track, seek);
        }
    }

    private void startTrack(int track, int seek) {
        // stop saves the old track's position and releases its player before the new one is built.
        stop();
        AudioItem item = mPlaylist.getItem(track);
        // Compared before setCurrentTrack, so TRACK_CHANGED goes out only when the index moves;
        // the title is broadcast every time.
        boolean trackChanged = track != mPlaylist.getCurrentTrack();
        mPlaylist.setCurrentTrack(track);
        mCurrentItem = item;
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(TRACK_INDEX, track));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(NOW_PLAYING_TEXT, item.getTitle()));

        String file = item.getFile();
        boolean useCache = mUseAudioCache && mAudioCache != null;
        if (seek < 0) {
            // Example: seek -1 with the cache in use and 42000 kept gives 42000; without the
            // cache, or with a negative value kept, playback starts at 0.
            seek = useCache ? Math.max(mAudioCache.getSeek(file), 0) : 0;
        }
        mSeekOnPrepare = seek;

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mRemoteDataSource = false;
            // Sources are tried in order: packaged asset, then a cached copy whose file still
            // exists, then an external file, then the link as a URL.
            if (item.isAsset()) {
                String folder = mPlaylist.getFolder();
                // With folder audio and file a.mp3 the asset path is audio/a.mp3; an empty folder
                // uses the file name alone.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + file : file);
                mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, and it may be closed as
                // soon as setDataSource returns.
                descriptor.close();
            } else if (useCache && mAudioCache.isCached(file) && new File(mAudioCache.getCacheFilePath(file)).exists()) {
                mPlayer.setDataSource(mAudioCache.getCacheFilePath(file));
            } else if (item.isExternal()) {
                mPlayer.setDataSource(file.replaceFirst("^file://", ""));
            } else {
                mRemoteDataSource = true;
                mPlayer.setDataSource(file);
            }
            setState(State.Preparing);
            // prepareAsync returns at once; onPrepared or onError carries the track on later.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // Any exception while opening the source, such as a missing asset, ends in fail.
            fail();
        }
    }

    private void pause() {
        if (mState == State.Playing) {
            mPlayer.pause();
            setState(State.Paused);
        }
    }

    /**
     * Keeps the position reached in the cache, so the next play resumes there.
     */
    private void stop() {
        if (mPlayer != null) {
            // getCurrentPosition is -1 while Preparing, so a track stopped before it started keeps
            // its old saved seek.
            int position = getCurrentPosition();
            if (position >= 0 && mUseAudioCache && mAudioCache != null) {
                mAudioCache.setSeek(mCurrentItem.getFile(), position);
            }
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        mPlayer.release();
        mPlayer = null;
    }

    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        // setState(Stopped) writes STOPPED to the cache, so ERROR is set after it to be the status
        // left behind.
        if (mUseAudioCache && mAudioCache != null) {
            mAudioCache.setStatus(mCurrentItem.getFile(), CacheItem.Status.ERROR);
        }
        broadcast(new Intent(BROADCAST_ERROR).putExtra(AudioCacheService.ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, mCurrentItem.getTitle())));
    }

    private void setState(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(state);
        }
        // Preparing leaves the cache alone; Paused also stores the position, read from the player
        // because mState is already Paused above.
        if (mUseAudioCache && mAudioCache != null && state != State.Preparing) {
            String file = mCurrentItem.getFile();
            if (state == State.Playing) {
                mAudioCache.setStatus(file, mRemoteDataSource ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
            } else if (state == State.Paused) {
                mAudioCache.setSeekAndStatus(file, getCurrentPosition(), CacheItem.Status.PAUSED);
            } else {
                mAudioCache.setStatus(file, CacheItem.Status.STOPPED);
            }
        }
        // Every change goes out with the state name, player type and current item, so a receiver
        // needs no further call to redraw.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(STATE, state.name())
                .putExtra(PLAYER_TYPE, mPlayerType).putExtra(CURRENT_ITEM, mCurrentItem));
        mHandler.removeCallbacks(mPositionTicker);
        if (state == State.Playing) {
            mHandler.postDelayed(mPositionTicker, POSITION_INTERVAL_MS);
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(SEEK_POSITION, position)
                .putExtra(AudioCacheService.FILE, mCurrentItem.getFile()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (mSeekOnPrepare > 0) {
            player.seekTo(mSeekOnPrepare);
        }
        player.start();
        setState(State.Playing);
    }

    /**
     * With automatic playback the next track follows; otherwise the episode stops at its start.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (mUseAudioCache && mAudioCache != null) {
            // A finished episode's seek goes back to 0 so it plays from the start next time.
            mAudioCache.setSeek(mCurrentItem.getFile(), 0);
        }
        // The player is released before startTrack so the stop inside it finds none and doesn't
        // save the end position over the 0 just set.
        releasePlayer();
        if (mPlaylist != null && mPlaylist.getPlaybackMode() == Playlist.PlaybackMode.AUTOMATIC
                && mPlaylist.advanceToNextTrack(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(mPlaylist.getCurrentTrack(), 0);
        } else {
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    public State getState() {
        return mState;
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * The same playlist, also when its feed has gained or lost tracks, keeps the item being played
     * as its current one.
     */
    public void setPlaylist(Playlist playlist) {
        // Example: a refreshed feed adds an episode at the top, so the one playing moves from
        // index 3 to 4; findByFile moves the current track with it. This is done only while a
        // player is loaded.
        if (playlist != null && playlist != mPlaylist && mPlayer != null && playlist.hasSamePlaylistId(mPlaylist)) {
            playlist.setCurrentTrack(playlist.findByFile(mCurrentItem.getFile()));
        }
        mPlaylist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's state so the two agree.
            playlist.setPlayerState(mState);
        }
    }

    public int getPlayerType() {
        return mPlayerType;
    }

    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    public void setUseAudioCache(boolean useAudioCache) {
        mUseAudioCache = useAudioCache;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    public boolean isPaused() {
        return mState == State.Paused;
    }

    public boolean isPlaying() {
        return mState == State.Playing;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean isAlive() {
        return mPlayer != null;
    }

    /**
     * @return milliseconds, or -1 while nothing is playing or paused
     */
    public int getCurrentPosition() {
        // Both read the player only while Playing or Paused, when mPlayer is set and prepared.
        return (mState == State.Playing || mState == State.Paused) ? mPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return milliseconds, or 0 while nothing is playing or paused
     */
    public int getDuration() {
        return (mState == State.Playing || mState == State.Paused) ? mPlayer.getDuration() : 0;
    }

    /**
     * The position is kept for the current episode even when nothing plays.
     */
    public void seekTo(int millisecs) {
        // While stopped or preparing, only the cache and the listeners learn the new position.
        if (mState == State.Playing || mState == State.Paused) {
            mPlayer.seekTo(millisecs);
        }
        // Identity with the shared empty item means no track has been loaded yet, so there is no
        // file to save a seek for.
        if (mUseAudioCache && mAudioCache != null && mCurrentItem != AudioItem.emptyItem()) {
            mAudioCache.setSeek(mCurrentItem.getFile(), millisecs);
        }
        broadcastPosition(millisecs);
    }

    public AudioItem getCurrentItem() {
        return mCurrentItem;
    }

    public int getCurrentTrack() {
        return mPlaylist != null ? mPlaylist.getCurrentTrack() : -1;
    }

    public String getNowPlayingText() {
        return mPlayer != null ? mCurrentItem.getTitle() : getString(R.string.no_track);
    }

    public boolean isRemoteDataSource() {
        // Both are false when no track is loaded; otherwise exactly one of them is true.
        return mPlayer != null && mRemoteDataSource;
    }

    public boolean isExternalDataSource() {
        return mPlayer != null && !mRemoteDataSource;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return mPlaylist != null ? mPlaylist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return mPlaylist != null ? mPlaylist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
    }
}
