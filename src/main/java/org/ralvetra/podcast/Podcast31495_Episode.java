/*
 * Runs the detail screen for one podcast episode. It shows the selected track of a shared playlist
 * and lets the user play, pause, stop, rewind, seek, download, cancel, delete and share it. The
 * seek bar, time labels, status text and menus mirror playback and download state. Two bound
 * services do the work: AudioService plays tracks, and AudioCacheService keeps downloads plus a
 * seek position and status for each file; while either is unbound, most actions fall back to
 * intents that start it instead. onStart binds both services and registers three broadcast
 * receivers, and onStop saves the cache and undoes all of it, so receivers and connections are
 * live only between those calls.
 */
package org.ralvetra.podcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides AndromoActivity hooks for layout, toolbar colours, analytics titles and parent
 * navigation. Every view it uses is looked up by id in the layout set by setContentView, and each
 * lookup tolerates a missing view.
 */
public class Podcast31495_Episode extends AndromoActivity {

	/**
	 * Category used for the analytics events recorded on play and returned by
	 * getActivityTypeForAnalytics.
	 */
	private static final String ACTIVITY_TYPE = "Podcast Episode";

	// for debugging
	private static final String TAG = "EpisodeActivity";
	public static final String PLAYLIST = "org.ralvetra.podcast.EpisodeActivity.PLAYLIST";
	/**
	 * Name of the private SharedPreferences file opened by getPreferences.
	 */
	private static final String PREFS_NAME = "org.ralvetra.podcast.EpisodeActivity";

	// Which player to show
	private static final int mPlayerType = 2;

	/**
	 * Shown in the elapsed and total time labels whenever there is no position or duration to
	 * format.
	 */
	private static final String INITIAL_COUNTER_STRING = "0:00";

	/**
	 * Context menu item ids; they must stay distinct because addIfNotInContextMenu looks items up
	 * by id to avoid duplicates and onContextItemSelected switches on them.
	 */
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
	 * Static, so it applies to every instance; when false, the download entries are never added to
	 * the context menu and the download items stay hidden in the options menu.
	 */
	private static boolean mDownloadEnabled = true;

	/**
	 * Shared static helper consulted only by isParentReachable.
	 */
	private static ParentCheck mParentCheck = new ParentCheck();

	/**
	 * Playlist whose track is on screen; it comes from Podcast31495_PlaylistManager, or is swapped
	 * for the service's own instance when both carry the same playlist id.
	 */
	private Playlist mPlaylist;
    /**
     * Index of the shown track in mPlaylist, -1 until showTrack accepts an index; saved under
     * "Track" so a recreated screen shows the same index.
     */
    private int mTrack = -1;
	/**
	 * Bound AudioService, null before onServiceConnected and after unbinding, so code that reads
	 * it checks for null first or goes through isSamePlaylist or isCurrentTrackInService.
	 */
	private AudioService mService;
    /**
     * Set once the connection is delivered; mBinding is set as soon as a bind is requested, and
     * unbindFromAudioService clears both.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
	/**
	 * Cached view references are looked up lazily on first use; mStatusView and mSeekBar are
	 * dropped in onStop so they are looked up again after a restart.
	 */
	private ProgressBar mProgressBar;
	private TextView mStatusView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private View mButtonBox;
	private SeekBar mSeekBar;
	private TextView mTimeCurrent;
	private TextView mTimeTotal;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which lets the
	 * register and unregister helpers run safely more than once.
	 */
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * Bound cache service; while it is null, download, delete and save requests are sent as
	 * intents that start AudioCacheService.
	 */
	private AudioCacheService mAudioCacheService;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	/**
	 * One toast reused by statusToast, so a new message replaces the old text instead of queuing
	 * another toast.
	 */
	private Toast mToast;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why every
	 * visibility update checks them first.
	 */
	private MenuItem mDownloadMenuItem;
	private MenuItem mCancelDownloadMenuItem;
	private MenuItem mDeleteMenuItem;
	private MenuItem mGotoCurrentTrackMenuItem;

	/**
	 * -1 until onCreate resolves it; showTrack uses it to build the analytics category title.
	 */
	int mHomeActivityIndex = -1;
	private boolean bOptionsMenuShareEnabled = true;
	/**
	 * STREAM until onStart reads the user's preference; the play button and the Play context entry
	 * use it, while the Stream context entry always forces STREAM.
	 */
	private PlayMode mDefaultPlayMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status refresh after a DELETED broadcast.
	 */
	private final Handler mHandler = new Handler();

	private int mediaControlsColor = 0xDFFFFFFF;
	/**
	 * Last dark swatch colour applied to the control and header backgrounds; stays 0 until
	 * onToolbarSwatchReady supplies one.
	 */
	private int mediaControlsBackgroundColor;

	/**
	 * Shared by the buttons and the button box; updatePlayPauseMediaButtons switches which of them
	 * the box uses.
	 */
	private OnClickPlayListener mOnClickPlay = new OnClickPlayListener();
	private OnClickPauseListener mOnClickPause = new OnClickPauseListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31495_activity_title);

		// Buttons register for context menus so a long press opens the per-track actions built in
		// onCreateContextMenu.
		if (mPlayButton == null) {
			mPlayButton = findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mOnClickPlay);
			registerForContextMenu(mPlayButton);
		}

		if (mPauseButton == null) {
			mPauseButton = findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mOnClickPause);
			registerForContextMenu(mPauseButton);
		}

		if (mButtonBox == null) {
			mButtonBox = findViewById(R.id.buttons);
		}
		if (mButtonBox != null) {
			registerForContextMenu(mButtonBox);
		}

		// Resolved only once per instance, when still at its -1 default.
		if (mHomeActivityIndex == -1) {
			mHomeActivityIndex = ActionBarUtils.getIndexFromFullyQualifiedClassName(this, "org.ralvetra.podcast.Podcast31495");
		}

		// Restores the shown index; showTrack can run here only if a playlist is already set,
		// otherwise onStart shows the restored mTrack once it has loaded the playlist.
		if (savedInstanceState != null) {
			mTrack = savedInstanceState.getInt("Track");
            if ((mPlaylist != null) && (mTrack != -1)) {
            	showTrack(mTrack);
            }
		}

		if (mPlaylist != null && mTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				mPlaylist = Podcast31495_PlaylistManager.getPlaylist();
				showTrack(selectedIndex);
			}
		}

		AdManager.insertBannerAd(this, findViewById(R.id.contentAdLayout), false);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks for the toolbar theme's primary text colour; onToolbarSwatchReady may later
		// replace it with a swatch colour.
		setMediaControlColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

		// Without a menu there is nothing to fill, so the header is not set either.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are built only when the cache service is bound and a playlist is loaded;
		// otherwise the menu holds just its header.
		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			AudioItem item = mPlaylist.getItem(mTrack);
			// An uncached stream gets download, cancel and stream choices; every other shown item
			// (asset, external file or already cached stream) gets a plain Play instead.
			if ((item != null) && item.isStreaming() && !mAudioCacheService.isCached(getCurrentFile())) {

				// Download entries need both the global switch and a status that canDownload
				// allows, e.g. CANCELLED but not QUEUED.
				if (mDownloadEnabled && canDownload(getCurrentFile())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isDownloadingOrQueued(getCurrentFile())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFile())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause and Stop appear only when the service holds this playlist with the shown
				// track current; Stop also covers the paused state.
				if (isCurrentTrackInService() && mService.isPlaying()) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackInService() && (mService.isPlaying() || mService.isPaused())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
            } else {
				if (mService != null) {
					if (!isCurrentTrackInService() || !mService.isPlaying()) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackInService() && mService.isPlaying()) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackInService() && (mService.isPlaying() || mService.isPaused())) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// With no service bound, isCurrentTrackInService is false, so the condition
					// short-circuits before mService is touched and Play is always offered.
					if (!isCurrentTrackInService() || !mService.isPlaying()) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
            }

            // Rewind appears once the seek bar is past zero, e.g. at progress 15000 but not at 0.
            if ((mSeekBar != null) && (mSeekBar.getProgress() > 0)) {
                addIfNotInContextMenu(menu, ID_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only for files the cache service reports as cached.
            if (mAudioCacheService.isCached(getCurrentFile())) {
            	addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when none with this id exists, so one id never appears twice in the same
     * menu.
     */
    private void addIfNotInContextMenu(ContextMenu menu, int id, int menuTitle) {
     	MenuItem menuItem = menu.findItem(id);
    	if (menuItem == null) {
    		menu.add(Menu.NONE, id, Menu.NONE, menuTitle);
    	}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// With the cache bound the download starts directly; otherwise a DOWNLOAD intent
				// carries the same URI and AUTOPLAY flag to AudioCacheService, so the entry works
				// before binding completes.
				if (mAudioCacheService != null) {
					mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.ralvetra.podcast.extra.AUTOPLAY", true);
					startService(intent);
				}
				// Recorded for this entry and for Stream and Play, so analytics sees one Play
				// action however playback was started.
				AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
				return true;

			case ID_CONTEXT_MENU_DOWNLOAD:
				if (mAudioCacheService != null) {
					mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.ralvetra.podcast.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancel needs the bound cache; there is no intent fallback, so the entry does
				// nothing while unbound.
				if (mAudioCacheService != null) {
					mAudioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case ID_CONTEXT_MENU_STREAM:
				// Forces STREAM regardless of the user's default play mode.
				playCurrentTrack(PlayMode.STREAM);
				AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
				return true;

			case ID_CONTEXT_MENU_PLAY:
				playCurrentTrack(mDefaultPlayMode);
				AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
				return true;

			case ID_CONTEXT_MENU_PAUSE:
				// Pauses only when the service is on the shown track, so pausing from another
				// track's page has no effect.
				if (isCurrentTrackInService()) {
					pauseCurrentTrack();
				}
				return true;

			case ID_CONTEXT_MENU_STOP:
				// Stop is sent whenever the service holds this playlist, even if it is playing a
				// different track of it than the one shown.
				if (isSamePlaylist()) {
					Intent intent = new Intent("org.ralvetra.podcast.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case ID_CONTEXT_MENU_REWIND:
				if (isSamePlaylist()) {
					// isSamePlaylist has already checked mService for null, so the seek is safe to
					// issue here.
					mService.seekTo(0);
					if (mAudioCacheService != null) {
						if (mPlaylist != null) {
							// The zero position is stored for the playlist's current item, which
							// need not be the shown track.
							AudioItem playlistItem = mPlaylist.getCurrentItem();
							if (playlistItem != null) {
								mAudioCacheService.setSeek(playlistItem.getFile(), 0);
							}
						}
					}
					// The bar and counter are reset only when the shown track is the service's
					// current track, so other pages keep their stored position on screen.
					if ((getSeekBar() != null) && isCurrentTrackInService()) {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
				}
				return true;

			case ID_CONTEXT_MENU_DELETE:
				if (mAudioCacheService != null) {
					// Deletion also falls back to a DELETE intent, so it works before the cache
					// binds.
					mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
				} else {
					Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so onPrepareOptionsMenu and the update helpers can toggle visibility
		// later without searching the menu again.
		mGotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		mDownloadMenuItem = menu.findItem(R.id.download);
		mCancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		mDeleteMenuItem = menu.findItem(R.id.delete);
		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (bOptionsMenuShareEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	    	}
		} else {
			menu.removeItem(R.id.share);
		}
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	if (mGotoCurrentTrackMenuItem != null) {
			if ((mPlaylist != null) && (mService != null)) {
	    		// The item is offered when the service plays this playlist, it has a current
	    		// track, and that track is not on screen; e.g. service on index 4 while index 2 is
	    		// shown.
	    		boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
	    		int currentTrack = mPlaylist.getCurrentTrack();
    			mGotoCurrentTrackMenuItem.setVisible(samePlaylist && (currentTrack != -1) && (currentTrack != mTrack));
	        } else {
	            mGotoCurrentTrackMenuItem.setVisible(false);
	        }
    	}

    	// Download-related items are hidden whenever downloads are disabled, the cache is unbound
    	// or no playlist is loaded.
    	if (mDownloadEnabled && (mAudioCacheService != null) && (mPlaylist != null)) {
			String file = getCurrentFile();
			boolean uncachedStream = false;
			AudioItem item = mPlaylist.getItem(mTrack);
			// Only a streaming item that the cache does not yet hold counts as an uncached stream.
			if ((item != null) && item.isStreaming() && !mAudioCacheService.isCached(file)) {
				uncachedStream = true;
			}
        	if (mDownloadMenuItem != null) {
				// Download also needs a status that canDownload allows; Cancel needs a queued or
				// running download.
				mDownloadMenuItem.setVisible(uncachedStream && canDownload(file));
			}
        	if (mCancelDownloadMenuItem != null) {
				mCancelDownloadMenuItem.setVisible(uncachedStream && isDownloadingOrQueued(file));
			}
        	if (mDeleteMenuItem != null) {
				mDeleteMenuItem.setVisible(uncachedStream && mAudioCacheService.isCached(getCurrentFile()));
			}
		} else {
        	if (mDownloadMenuItem != null) {
				mDownloadMenuItem.setVisible(false);
			}
        	if (mCancelDownloadMenuItem != null) {
				mCancelDownloadMenuItem.setVisible(false);
			}
        	if (mDeleteMenuItem != null) {
				mDeleteMenuItem.setVisible(false);
			}
		}

    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        switch (item.getItemId()) {
            case R.id.download:
    			// Same as the Download context entry: no autoplay, with the intent fallback while
    			// the cache is unbound.
    			if (mAudioCacheService != null) {
    				mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, false);
    			} else {
					Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.ralvetra.podcast.extra.AUTOPLAY", false);
					startService(intent);
    			}
                return true;

            case R.id.cancel_download:
    			if (mAudioCacheService != null) {
    				mAudioCacheService.cancelDownload(getCurrentFile());
    			}
                return true;

            case R.id.rewind:
        		// Same steps as the Rewind context entry: seek the service, store zero in the
        		// cache, reset the visible bar only for the playing track.
        		if (isSamePlaylist()) {
        			mService.seekTo(0);
        			if (mAudioCacheService != null) {
						if (mPlaylist != null) {
				    		AudioItem playlistItem = mPlaylist.getCurrentItem();
				    		if (playlistItem != null) {
		        				mAudioCacheService.setSeek(playlistItem.getFile(), 0);
				    		}
				    	}
        			}
        			if ((getSeekBar() != null) && isCurrentTrackInService()) {
        				mSeekBar.setProgress(0);
        				setTimeCurrent(INITIAL_COUNTER_STRING);
        			}
				}
				return true;

	        case R.id.stop:
        		if (isSamePlaylist()) {
					Intent intent = new Intent("org.ralvetra.podcast.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
    	    	return true;

            case R.id.share:
            	// The share intent text is built by createShareIntent from the shown track.
            	startActivity(createShareIntent());
                return true;

            case R.id.delete:
    			if (mAudioCacheService != null) {
					mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
				} else {
					Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.ralvetra.podcast.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
                return true;

            case R.id.preferences:
            	// A changed default play mode takes effect at the next onStart, which rereads
            	// mDefaultPlayMode.
            	startActivity(new Intent(this, PodcastPreferences.class));
    	    	return true;

            case R.id.goto_current_track:
        		if (mPlaylist != null) {
                	// Jumps to the playlist's current track, or reports that there is none (-1) or
                	// that no playlist is loaded.
                	int currentTrack = mPlaylist.getCurrentTrack();
                	if (currentTrack != -1) {
                		showTrack(currentTrack);
	                } else {
	                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                }
    	    	} else {
    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    	}
    	    	return true;

            default:
       			return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public void onBackPressed() {
		// finish is requested before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // The dark swatch becomes the control background and the light one tints the buttons and
        // labels.
        setMediaControlsBackgroundColor(darkColor);
        setMediaControlColors(lightColor);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {

    		// Store the newly received Intent as the activity's current Intent
    		setIntent(intent);

			// The manager's playlist replaces mPlaylist only when it is non-null, so a missing one
			// keeps the current playlist.
			Playlist playlist = Podcast31495_PlaylistManager.getPlaylist();
			if (playlist != null) {
				mPlaylist = playlist;
			}
			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the intent carried no TRACK_INDEX, and the shown track stays as it is.
			if (selectedIndex != -1) {
				showTrack(selectedIndex);
			}
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", mTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist is taken from the manager only when none is held yet, so a playlist adopted
		// from the service survives a stop and start.
		if (mPlaylist == null) {
			mPlaylist = Podcast31495_PlaylistManager.getPlaylist();
			mPlaylist = Podcast31495_PlaylistManager.getPlaylist();
		}

		if (mPlaylist != null) {

			// A remembered index takes precedence over the launching intent's TRACK_INDEX, so
			// coming back keeps the track the user last viewed.
			if (mTrack != -1) {
            	showTrack(mTrack);
	        } else {
	        	Intent intent = getIntent();
	    		if (intent != null) {
	    			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    			if (selectedIndex != -1) {
	    				showTrack(selectedIndex);
	    			}
	    		}
	        }
		}

		// Reread on each start so changes made in PodcastPreferences apply when the user returns.
		mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both binds finish asynchronously; the real seek bar attach and the playlist exchange
		// happen in the onServiceConnected callbacks.
		bindToAudioService();
		bindToAudioCache();
		registerAudioServiceReceiver();
		registerFileDownloaderReceiver();
		registerAudioCacheServiceReceiver();
		// Runs before the connection arrives, so on a fresh bind it only finds the seek bar and
		// returns; the connection callback attaches it again.
		attachSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mAudioCacheService != null) {
			// The cache is saved under the same file name selected in the cache connection,
			// directly when bound or through a SAVE_CACHE intent otherwise.
			mAudioCacheService.saveAudioCache("Podcast31495_cache.dat");
		} else {
        	Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
        	intent.putExtra("org.ralvetra.podcast.extra.FILENAME", "Podcast31495_cache.dat");
        	startService(intent);
		}

		// Unbinding and unregistering mirror onStart, so no receiver or connection outlives the
		// visible period.
		unbindFromAudioService();
		unbindFromAudioCache();
		unregisterAudioServiceReceiver();
		unregisterFileDownloaderReceiver();
		unregisterAudioCacheServiceReceiver();

		// Dropping the cached views makes later lookups find fresh ones; with mSeekBar null the
		// onEverySecond loop ends at its next run.
		mStatusView = null;
		mSeekBar = null;
		stopProgress();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private void startProgress() {
	}

	private void stopProgress() {
	}

	private SharedPreferences getPreferences() {
		// Opens the private preferences file named by PREFS_NAME.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean isServiceRunning(String className) {
		if ((className == null) || ("".equals(className))) {
			return false;
		}

	    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (className.equals(service.service.getClassName())) {
	            return true;
	        }
	    }

	    return false;
	}

	private SeekBar getSeekBar() {
		// Found lazily and cached until onStop clears it.
		if (mSeekBar == null) {
			mSeekBar = findViewById(R.id.seekbar);
		}
    	return mSeekBar;
	}

	/**
	 * Position in the seek bar's scale, or 0 when the layout has no seek bar; play requests send
	 * it as SEEK_TO.
	 */
	private int getSeekBarPosition() {
		if (getSeekBar() != null) {
    		return mSeekBar.getProgress();
    	}
    	return 0;
	}

	/**
	 * True when the playlist's own current track is on screen, whether or not any service is
	 * bound.
	 */
	private boolean isCurrentTrackInPlaylist() {
        return ((mPlaylist != null) && (mPlaylist.getCurrentTrack() == mTrack));
	}

	/**
	 * Only compares playlist ids with the service; it says nothing about which track the service
	 * is on.
	 */
	private boolean isSamePlaylist() {
		return (mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()));
	}

	/**
	 * Strictest check: service bound, same playlist, and the service's current track is the shown
	 * index.
	 */
	private boolean isCurrentTrackInService() {
		return (mService != null) && (mPlaylist != null) &&
			(mPlaylist.hasSameIds(mService.getPlaylist())) &&
			(mService.getCurrentTrack() == mTrack);
	}

	private void showTrack(int index) {

		if (mPlaylist != null) {
			// An index with no item changes nothing, not even mTrack; on success mTrack is set
			// first because every helper called below reads it.
			AudioItem showItem = mPlaylist.getItem(index);
	    	if (showItem != null) {
	    		mTrack = index;
	            String title = showItem.getTitle();  // ok if null
	            String description = showItem.getDescription();  // ok if null
	            String date = "";
	            // Dates are shown relative to now at minute resolution with abbreviated units;
	            // when DateHelper cannot parse the string, the raw string is shown.
	            if ((showItem.getDate() != null) && (showItem.getDate().length() > 0)) {
	            	Date itemDate = DateHelper.parseDate(showItem.getDate());
					Date now = new Date();
					if (itemDate != null) {
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// fallback
						date = showItem.getDate();
					}
	            }

				TextView titleView = findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

		    	TextView trackView = findViewById(R.id.track_text);
		    	StringBuilder trackText = new StringBuilder();
		       	// Shown one-based, e.g. index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
		       	if ((mTrack != -1) && (mPlaylist != null)) {
					trackText.append(getString(R.string.x_of_y, (mTrack + 1), mPlaylist.size()));
					if (trackView != null) {
						trackView.setText(trackText.toString());
						trackView.setVisibility(View.VISIBLE);
					}
		       	} else {
	        		if (trackView != null) {
	        			trackView.setVisibility(View.GONE);
	        		}
		       	}

		    	TextView dateView = findViewById(R.id.date_text);
		       	// An empty date hides the date view.
		       	if ((date != null)  && (date.length() > 0)) {
		    		if (dateView != null) {
		    			dateView.setText(date);
		    			dateView.setVisibility(View.VISIBLE);
		    		}
		       	} else {
	        		if (dateView != null) {
	        			dateView.setVisibility(View.GONE);
	        		}
		       	}
	        	TextView descriptionView = findViewById(R.id.description_text);
	        	if (descriptionView != null) {
		        	// A missing description shows the no_description text rather than leaving old
		        	// text in place.
		        	if (description != null) {
		        	   	descriptionView.setText(description);
		        	} else {
		        		descriptionView.setText(getString(R.string.no_description));
		        	}
	        	}
	        	StringBuilder artistText = new StringBuilder();
	        	TextView artistHeadingView = findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
	        	TextView artistTextView = findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
		    		if (artistHeadingView != null) {
		    			artistHeadingView.setVisibility(View.VISIBLE);
		    		}
	    			if (artistLine != null) {
	    				artistLine.setVisibility(View.VISIBLE);
	    			}
		    		if (artistTextView != null) {
		    			artistTextView.setText(artistText.toString());
		    			artistTextView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (artistHeadingView != null) {
		    			artistHeadingView.setVisibility(View.GONE);
		    		}
	    			if (artistLine != null) {
	    				artistLine.setVisibility(View.GONE);
	    			}
		    		if (artistTextView != null) {
		    			artistTextView.setVisibility(View.GONE);
		    		}
		    	}

				// Status and stored seek come from the cache and are skipped while it is unbound;
				// the cache connection repeats both once it binds.
				showStatusFor(showItem.getFile());
		        setSeekFromAudioCache(showItem.getFile());
		        // The duration is multiplied by 1000 for the seek bar max, so 90 becomes 90000,
		        // the scale of the positions later formatted with
		        // formatCounterStringFromMillisecs; a zero duration leaves the previous max and
		        // total label in place.
		        if ((showItem.getDuration() > 0)) {
		        	setTimeTotal(MathUtils.formatCounterString(showItem.getDuration()));

		        	if (getSeekBar() != null) {
			            mSeekBar.setMax(showItem.getDuration() * 1000);
		        	}
		        }

		        // Menus and controls are refreshed last so they reflect the new mTrack.
		        updateGotoPlayingTrackMenuItem();
		        updateDownloadMenuItems();
		        updateMediaControls();

				// Each shown track is reported under its title to both analytics services.
				AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "show_track", title);
				AnalyticsUtils.trackUserEvent("Podcast (" + ActionBarUtils.getActivityTitleFromIndex(this, mHomeActivityIndex, R.array.activity_000_titles) + ")", "Show Track", title, null);
	    	}
	  	}
    }

	/**
	 * Path or URL of the shown item, or empty when there is no playlist or no shown item.
	 */
	private String getCurrentFile() {
		return (mPlaylist != null && mPlaylist.getItem(mTrack) != null ? mPlaylist.getItem(mTrack).getFile() : "");
	}

	private boolean isCurrentFile(String file) {
		// A null or empty file never matches, so a broadcast without a file is ignored even when
		// getCurrentFile also returns empty.
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}

	private boolean isDownloading(String file) {
		// True only for an active DOWNLOADING status; a queued download or an unbound cache gives
		// false.
		if (mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(file);
			if (status == CacheItem.Status.DOWNLOADING) {
				return true;
			}
		}

		return false;
	}

	private boolean isDownloadingOrQueued(String file) {
		// Covers queued as well as running downloads, which decides whether Cancel is offered.
		if (mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(file);
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
				return true;
			}
		}

		return false;
	}

	private boolean canDownload(String file) {
		// Allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, e.g. NONE
		// or ERROR; always false while the cache is unbound.
		if (mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(file);
			if ((status != CacheItem.Status.QUEUED) &&
  				(status != CacheItem.Status.DOWNLOADING) &&
  				(status != CacheItem.Status.DOWNLOADED) &&
  				(status != CacheItem.Status.PLAYING)) {
				return true;
			}
		}

		return false;
	}

	private boolean canStream(String file) {
		// Allowed unless the file is already streaming, downloading, downloaded, playing or
		// paused; always false while the cache is unbound.
		if (mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(file);
			if ((status != CacheItem.Status.STREAMING) &&
  				(status != CacheItem.Status.DOWNLOADING) &&
  				(status != CacheItem.Status.DOWNLOADED) &&
  				(status != CacheItem.Status.PLAYING) &&
  				(status != CacheItem.Status.PAUSED)) {
				return true;
			}
		}
		return false;
	}

    private void attachSeekBar() {
        // Looked up again on every call so the listener attaches to the bar in the current layout;
        // without a bound service nothing more happens.
        mSeekBar = findViewById(R.id.seekbar);

        if ((mSeekBar == null) || (mService == null)) {
        	return;
        }

    	boolean isCurrentTrackInService = (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()) &&
    		(mService.getCurrentTrack() == mTrack);

    	// With the live service on this track the bar follows the service's duration and position;
    	// the once-a-second refresh starts only while it plays.
    	if (mService.isAlive() && isCurrentTrackInService) {
	        mSeekBar.setMax(mService.getDuration());

	       	int position = mService.getCurrentPosition();
	       	if (position > 0) {
	       		mSeekBar.setProgress(position);
		        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(position));
	       	} else {
	       		mSeekBar.setProgress(0);
		        setTimeCurrent(INITIAL_COUNTER_STRING);
	       	}

			int duration = mService.getDuration();
	       	if (duration > 0) {
				setTimeTotal(MathUtils.formatCounterStringFromMillisecs(duration));
	       	} else {
	    		setTimeTotal(INITIAL_COUNTER_STRING);
	       	}

	       	if (mService.isPlaying()) {
	            mSeekBar.postDelayed(onEverySecond, 1000);
	       	}
	    } else {
	    	// Otherwise the bar shows the position stored in the cache for the shown track, or
	    	// zero when the cache is unbound or holds none.
	    	int seekTo = -1;
	       	AudioItem playlistItem = null;

   		 	if (mPlaylist != null) {
		        playlistItem = mPlaylist.getItem(mTrack);
	       	}
	    	if ((mAudioCacheService != null) && (playlistItem != null)) {
	    		seekTo = mAudioCacheService.getSeek(playlistItem.getFile());
	    		if (seekTo > 0) {
	    			mSeekBar.setProgress(seekTo);
			       	setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(seekTo));
	    		} else {
		       		mSeekBar.setProgress(0);
			        setTimeCurrent(INITIAL_COUNTER_STRING);
	    		}
	        } else {
				mSeekBar.setProgress(0);
	    	}
	    }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        public void onStartTrackingTouch(SeekBar bar) {
	        }
	        // Only user drags are acted on. The refresh loop's own setProgress calls also arrive
	        // here with fromUser false and must not seek the player.
	        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        		if (fromUser && (mService != null)) {
        			boolean isCurrentTrackInService = (mPlaylist != null) &&
        				mPlaylist.hasSameIds(mService.getPlaylist()) &&
        				(mService.getCurrentTrack() == mTrack);
        			if (isCurrentTrackInService) {
    	    			mService.seekTo(progress);
			       	}
			       	setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));
    				if (mAudioCacheService != null) {
		        		mAudioCacheService.setSeek(getCurrentFile(), progress);
		        	}
        		}
	        }
	        public void onStopTrackingTouch(SeekBar bar) {
	        }
        });

        // Pause shows only when the service is playing the shown track; any other state shows
        // Play.
        updatePlayPauseMediaButtons(mService.isPlaying() && isCurrentTrackInService);
    }

    private static boolean isExternalStorageWriteable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	private static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	private void bindToAudioService() {
		// mBinding blocks a second bind request while one is pending; both flags are cleared only
		// by unbindFromAudioService.
		if (!mBound && !mBinding) {
			mBinding = true;
			Intent intent = new Intent("org.ralvetra.podcast.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	// The player type goes with the START intent so the service knows which player this
	    	// screen uses.
	    	intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
	    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindFromAudioService() {
    	// Unbinds only after a completed connection, then resets every binding field so the next
    	// onStart binds afresh.
    	if (mBound) {
			unbindService(mConnection);
			mBound = false;
			mBinding = false;
			mService = null;
		}
	}

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is local, so its binder is cast to LocalBinder to reach the instance
            // directly.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService)binder.getService();

            if (mService != null) {
	            mBound = true;

				// attach seek bar
				attachSeekBar();

				// With a playlist of our own, the two playlists are reconciled; without one, this
				// screen may adopt the service's.
				if (mPlaylist != null) {
		            Playlist servicePlaylist = mService.getPlaylist();
		            if (servicePlaylist != null && (servicePlaylist.size() != 0)) {
						// Same playlist id: the service's instance is adopted so both sides share
						// one current track.
						if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
					        mPlaylist = servicePlaylist;
					    } else {
					    	// A different playlist is replaced only when its player is not
					    	// preparing, playing or paused, so opening this screen does not
					    	// interrupt other playback.
					    	AudioService.State state = servicePlaylist.getPlayerState();
				    		if ((state != AudioService.State.Preparing) && (state != AudioService.State.Playing) && (state != AudioService.State.Paused)) {
								mService.setPlaylist(mPlaylist);
								mService.setPlayerType(mPlayerType);
							}
					    }
					} else {
						// An empty or missing service playlist is simply replaced with this one
						// and this player type.
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}

		        	// Redraws the options menu so the go-to-current-track item reflects the
		        	// service's playlist.
		        	supportInvalidateOptionsMenu();

		        	// If the shown track is paused in the service on the same file, the elapsed
		        	// time starts blinking to mark the pause.
		        	if ((mService != null) && (mPlaylist.getCurrentTrack() == mTrack) && (mService.mState == AudioService.State.Paused)) {
		        		AudioItem item = mPlaylist.getCurrentItem();
		        		if ((item != null) && item.hasSameFileAs(mService.getCurrentItem())) {
		        			startTimeBlink();
		        		}
		        	}
				} else {
					Playlist servicePlaylist = mService.getPlaylist();
		            if (servicePlaylist != null && (servicePlaylist.size() > 0)) {
		    			// The service's playlist is adopted only for the same player type and when
		    			// it names this activity class, or its playlist id appears in this class
		    			// name; its current track is then shown.
		    			if (mService.getPlayerType() == mPlayerType) {
		    				String myClassName = Podcast31495_Episode.this.getClass().getName();
		    				if (myClassName.equals(servicePlaylist.getActivityClassName()) || myClassName.contains(servicePlaylist.getPlaylistId())) {
			    				mPlaylist = servicePlaylist;
						        showTrack(mPlaylist.getCurrentTrack());
			    			}
		    			}
		            }
				}
	       }
    	}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so later calls take their unbound paths.
            mBound = false;
            mService = null;
        }
    };

	private void bindToAudioCache() {
		// Same guarded bind pattern as the audio service, using separate flags and connection.
		if (!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;
			Intent intent = new Intent("org.ralvetra.podcast.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindFromAudioCache() {
    	if (mBoundToCache) {
			unbindService(mAudioCacheConnection);
			mBoundToCache = false;
			mBindingToCache = false;
			mAudioCacheService = null;
		}
	}

	/**
	 * Cache binding flags; set and cleared exactly like mBound and mBinding.
	 */
	private boolean mBoundToCache = false;
    private boolean mBindingToCache = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

    	private static final String TAG = "mAudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService)binder.getService();

	        mBoundToCache = true;

	        if (mAudioCacheService != null) {
				// Selects this podcast's cache file; the same name is saved in onStop and matched
				// in LOADED broadcasts.
				mAudioCacheService.setCurrentAudioCache("Podcast31495_cache.dat");
				if (mPlaylist != null) {
		            AudioItem item = mPlaylist.getItem(mTrack);
		            if (item != null) {
            			// Refreshes the shown track's status now that the cache can report it.
            			showStatusFor(item.getFile());
            			boolean sameTrackInService = false;
            			if (mService != null) {
			    			boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
			    			if (samePlaylist && (mService.getCurrentTrack() == mTrack) && mService.isAlive()) {
			    				sameTrackInService = true;
			    			}
			    		}
		    			// When the live service is on this same track, attachSeekBar has already
		    			// taken the position from it. The cached seek is skipped so it does not
		    			// override that position.
		    			if (!sameTrackInService) {
			    			setSeekFromAudioCache(item.getFile());
	    			    }
            		}
		        	// Menu items are refreshed whenever the cache service is present, even without
		        	// a shown item.
		        	updateDownloadMenuItems();
        		}
	        }
    	}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };

	private void setSeekFromAudioCache() {
		// Uses the shown track's file.
		setSeekFromAudioCache(getCurrentFile());
	}

	private void setSeekFromAudioCache(String file) {
		if (mAudioCacheService != null) {
	   		// Only a positive stored position moves the bar and counter; zero or less leaves both
	   		// as they are.
	   		int seekTo = mAudioCacheService.getSeek(file);
	       	if (seekTo > 0) {
	       		if (getSeekBar() != null) {
	    			mSeekBar.setProgress(seekTo);
			       	setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(seekTo));
	    		}
	       	}
    	}
	}

	private void setStatusAndUpdateSeek(CacheItem.Status status) {
		// Stores the service's position for the shown file along with the status; while unbound,
		// position stays -1 and only the status is written.
		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			int position = -1;
			if (mService != null) {
				position = mService.getCurrentPosition();
			}
			if (position != -1) {
				mAudioCacheService.setSeekAndStatus(getCurrentFile(), position, status);
			} else {
				mAudioCacheService.setStatus(getCurrentFile(), status);
			}
		}
	}

	private void setStatusAndUpdateSeek(String file, CacheItem.Status status) {
		// A null file, an unbound cache or no playlist leaves the cache untouched.
		if ((file != null) && (mAudioCacheService != null) && (mPlaylist != null)) {
			int position = -1;
			// Only the position of this file is stored for it, not that of another the service plays.
			if ((mService != null) && file.equals(mService.getCurrentItem().getFile())) {
				position = mService.getCurrentPosition();
			}
			if (position != -1) {
				mAudioCacheService.setSeekAndStatus(file, position, status);
			} else {
				mAudioCacheService.setStatus(file, status);
			}
		}
	}

	private void statusToast(String message) {
		// Null or empty messages are ignored; one toast is created lazily and then reused.
		if ((message != null) && (message.length() > 0)) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	private CacheItem.Status getStatus(String file, CacheItem.Status defaultStatus) {
		// Falls back to defaultStatus when the cache reports NONE or is unbound, e.g. NONE with
		// default PLAYING gives PLAYING.
		CacheItem.Status status = CacheItem.Status.NONE;

		if (mAudioCacheService != null) {
			status = mAudioCacheService.getStatus(file);
		}

		if (status == CacheItem.Status.NONE) {
			status = defaultStatus;
		}

		return status;
	}

    private void showStatusFor(String file) {
		// Shows nothing new while the cache is unbound.
		if ((mAudioCacheService != null)) {
			showStatus(mAudioCacheService.getStatus(file));
		}
    }

    private void showStatus(CacheItem.Status status) {
		if (mStatusView == null) {
			mStatusView = findViewById(R.id.status_text);
		}
		if (mStatusView != null) {
			// STOPPED and READY clear the status text instead of naming the status.
			if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
				mStatusView.setText("");
			} else {
				mStatusView.setText(status.toString(this));
			}
		}
	}

	private class OnClickPlayListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the user's default mode.
			playCurrentTrack(mDefaultPlayMode);
			AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
			AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast31495", null);
		}
	}

	private class OnClickPauseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseCurrentTrack();
		}
	}

	private void playCurrentTrack(PlayMode playMode) {

		// Requires a loaded playlist and a valid mTrack; otherwise the click does nothing.
		if ((mPlaylist != null) && mPlaylist.isValidTrack(mTrack)) {
			if (mService != null) {
				// When bound, the service first receives this playlist, player type and cache use,
				// so the TRACK_INDEX sent below refers to the right list.
				mService.setPlaylist(mPlaylist);
				mService.setPlayerType(mPlayerType);
				mService.setUseAudioCache(true);
			}

			AudioItem item = mPlaylist.getItem(mTrack);
			if (item != null) {
				// Assets and external files play directly, starting from the seek bar position,
				// which is also stored in the cache.
				if (item.isAsset() || item.isExternal()) {
					Intent intent = new Intent("org.ralvetra.podcast.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", mTrack);
            		intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
					int seek = getSeekBarPosition();
					intent.putExtra("org.ralvetra.podcast.extra.SEEK_TO", seek);
					if (mAudioCacheService != null) {
						mAudioCacheService.setSeek(item.getFile(), seek);
					}
					showStatus(CacheItem.Status.PLAYING);
					startAndBindService(intent);
				} else if (!item.isShoutcast() && item.isStreaming()) {
					if (mAudioCacheService != null) {
						if (mAudioCacheService.isCached(item.getFile())) {
							Intent intent = new Intent("org.ralvetra.podcast.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", mTrack);
		            		intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
							int seek = getSeekBarPosition();
							intent.putExtra("org.ralvetra.podcast.extra.SEEK_TO", seek);
		        			mAudioCacheService.setSeek(item.getFile(), seek);

							// A cached file shows STREAMING only when the service is already on
							// this file from a remote source; otherwise PLAYING.
							if ((mService != null) && isCurrentFile(mService.getCurrentItem().getFile()) && mService.isRemoteDataSource()) {
								showStatus(CacheItem.Status.STREAMING);
							} else {
								showStatus(CacheItem.Status.PLAYING);
							}
							startAndBindService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("org.ralvetra.podcast.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", mTrack);
		            		intent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
							int seek = getSeekBarPosition();
							intent.putExtra("org.ralvetra.podcast.extra.SEEK_TO", seek);
		        			mAudioCacheService.setSeek(item.getFile(), seek);

							// Streaming shows PLAYING when the service is already on this file
							// from an external source, otherwise STREAMING.
							if ((mService != null) && isCurrentFile(mService.getCurrentItem().getFile()) && mService.isExternalDataSource()) {
								showStatus(CacheItem.Status.PLAYING);
							} else {
								showStatus(CacheItem.Status.STREAMING);
							}
							startAndBindService(intent);
						} else if (canDownload(item.getFile())) {
							String file = item.getFile();
							if ((file != null) && (file.length() > 0)) {
								if (FileUtils.isExternalStorageWriteable()) {
									mAudioCacheService.setSeek(item.getFile(), getSeekBarPosition());
									if (!mAudioCacheService.downloadAndAddToCache(file, false, true)) {
										Toast.makeText(Podcast31495_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast31495_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without the cache service a stream cannot be played, cached or
						// downloaded, so the user is told.
						Toast.makeText(Podcast31495_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pauseCurrentTrack() {
		// Acts only when the service is on the shown track; PAUSED is stored in the cache before
		// the PAUSE intent is sent.
		if ((mService != null) && (mPlaylist != null)) {
			if (mPlaylist.hasSameIds(mService.getPlaylist()) &&
				mService.getCurrentTrack() == mTrack) {
    			if (mAudioCacheService != null) {
    				mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
    			}
				Intent intent = new Intent("org.ralvetra.podcast.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void stopCurrentTrack() {
		if ((mService != null) && (mPlaylist != null)) {
			if (mPlaylist.hasSameIds(mService.getPlaylist()) && mService.getCurrentTrack() == mTrack) {
	       		if (mAudioCacheService != null) {
	       			mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.STOPPED);
	       		}
	       		Intent intent = new Intent("org.ralvetra.podcast.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    startService(intent);
			}
	    }
	}

    private final Runnable onEverySecond = new Runnable() {
		// Refresh loop on the seek bar's message queue; each run reschedules itself 1000 ms later
		// only while playing, so a pause, stop or dropped seek bar ends it.
		public void run() {
			if ((mSeekBar != null) && (mService != null) && (mService.isPlaying() || mService.isPaused())) {
			    boolean isCurrentTrackInService = (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()) &&
    				(mService.getCurrentTrack() == mTrack);

				if (isCurrentTrackInService) {
					int position = mService.getCurrentPosition();

					// A zero or negative position resets the bar and shows 0:00.
					if (position > 0) {
						mSeekBar.setProgress(position);
				        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(position));
					} else {
						mSeekBar.setProgress(0);
				        setTimeCurrent(INITIAL_COUNTER_STRING);
					}
				}

				if (mService.isPlaying()) {
					mSeekBar.postDelayed(onEverySecond, 1000);
				}
			}
		}
	};

	private void startAndBindService(Intent intent) {
		// The intent is started first so the service runs on its own, then bound if not yet bound;
		// when already bound the seek bar is reattached at once.
		startService(intent);
		if (!mBound) {
			mBinding = true;
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			attachSeekBar();
		}
	}

    /**
     * Registered only between onStart and onStop; every action except TRACK_CHANGED and ERROR is
     * matched against the shown track or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// STATE_CHANGED is applied only when it carries this player type and its item is the
			// file of the track shown here. Any other state resets the seek bar to the position
			// stored for this track, shows the play button and stops the blink. The STATE extra
			// must hold the name of an AudioService.State constant.
			if ("org.ralvetra.podcast.broadcast.STATE_CHANGED".equals(action)){
				String state = intent.getStringExtra("org.ralvetra.podcast.extra.STATE");

				int playerType = intent.getIntExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("org.ralvetra.podcast.extra.CURRENT_ITEM");
				if ((playerType == mPlayerType) && (mPlaylist != null) && (currentItem != null) &&
					(mPlaylist.getCurrentTrack() == mTrack) && currentItem.hasSameFileAs(mPlaylist.getCurrentItem())) {

					updateMediaControls(AudioService.State.valueOf(state));
					if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
						updateGotoPlayingTrackMenuItem();
					}
				} else {
					stopSeekBar();
					setSeekFromAudioCache();
					updatePlayPauseMediaButtons(false);
					stopTimeBlink();
				}
			} else if ("org.ralvetra.podcast.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only to the shown file; they move the bar and counter and
				// are stored in the cache as that file's seek.
				String file = intent.getStringExtra("org.ralvetra.podcast.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("org.ralvetra.podcast.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						mSeekBar.setProgress(position);
				        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(position));
					}

					if (mAudioCacheService != null) {
		        		mAudioCacheService.setSeek(file, position);
		        	}
		        }

			} else if("org.ralvetra.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for now-playing text

			} else if ("org.ralvetra.podcast.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change in the service moves this screen to the new index unless it is
				// already shown.
				int playerTrack = intent.getIntExtra("org.ralvetra.podcast.extra.TRACK_INDEX", -1);

				if (playerTrack != mTrack) {
					showTrack(playerTrack);
				}

			} else if ("org.ralvetra.podcast.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (mService != null) {
					showStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Toggled by the blinker on each run; it decides whether the next run shows or hides the
	 * elapsed time.
	 */
	private boolean blinkOn;

	/**
	 * Each run flips the elapsed-time label between visible and invisible, which makes it flash
	 * while paused.
	 */
	private Blink mBlinker = new Blink(500, new Runnable() {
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
	 * Registered only between onStart and onStop; except LOADED, every action applies only when
	 * its file extra equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.ralvetra.podcast.AudioCache.broadcast.LOADED".equals(action)) {

				// LOADED matters only for this podcast's cache file name.
				String fileName = intent.getStringExtra("org.ralvetra.podcast.extra.FILENAME");
				if ((fileName != null) && fileName.equals("Podcast31495_cache.dat")) {
					updateDownloadMenuItems();
				}

			} else if ("org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
	        	}

			} else if ("org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"org.ralvetra.podcast.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

	    		// A finished or already cached download hides the progress bar and refreshes the
	    		// menus.
	    		String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgressBar();
					updateDownloadMenuItems();
					// With AUTOPLAY the shown track is played through a PLAY intent; otherwise the
					// status becomes DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("org.ralvetra.podcast.extra.AUTOPLAY", false);
					if (autoplay) {
		            	Intent startIntent = new Intent("org.ralvetra.podcast.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        			showStatus(CacheItem.Status.PLAYING);
	        			setStatusAndUpdateSeek(fromUri, CacheItem.Status.PLAYING);
						startIntent.putExtra("org.ralvetra.podcast.extra.TRACK_INDEX", mTrack);
                		startIntent.putExtra("org.ralvetra.podcast.extra.PLAYER_TYPE", mPlayerType);
						startAndBindService(startIntent);
	        		} else {
		    			showStatus(CacheItem.Status.DOWNLOADED);
		    			setStatusAndUpdateSeek(fromUri, CacheItem.Status.DOWNLOADED);
		    		}
				}

			} else if ("org.ralvetra.podcast.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	    			// The deleted text stays for 4500 ms before the delayed runnable replaces it
	    			// with the service or cache status.
	    			setStatusText(context.getString(R.string.status_deleted));
					if (mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override public void run() {
								if (mService != null) {
									if (mService.isPlaying()) {
								    	showStatus(CacheItem.Status.PLAYING);
									} else if (mService.isPaused()) {
										showStatus(CacheItem.Status.PAUSED);
									} else if (mAudioCacheService != null) {
										showStatus(mAudioCacheService.getStatus(getCurrentFile()));
									}
								} else if (mAudioCacheService != null) {
									showStatus(mAudioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast31495_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    	}

		    } else if ("org.ralvetra.podcast.AudioCache.broadcast.CANCELLED".equals(action)) {

		    	String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	    			// A cancelled download shows CANCELLED and refreshes the menus.
	    			showStatus(CacheItem.Status.CANCELLED);
					updateDownloadMenuItems();
				}

			} else if ("org.ralvetra.podcast.AudioCache.broadcast.ERROR".equals(action)) {

				String file = intent.getStringExtra("org.ralvetra.podcast.extra.FILE");
	    		if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
	    			// A non-empty error message is shown in the status text; otherwise the generic
	    			// ERROR status is shown.
	    			String errorMessage = intent.getStringExtra("org.ralvetra.podcast.extra.ERROR_MESSAGE");
	    			if ((errorMessage != null) && (errorMessage.length() > 0)) {
	    				setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				showStatus(CacheItem.Status.ERROR);
	    			}
					updateDownloadMenuItems();
		    	}

		    } else if ("org.ralvetra.podcast.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

		    	String file = intent.getStringExtra("org.ralvetra.podcast.extra.FILE");
	    		if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
		    		String cacheItemStatus = intent.getStringExtra("org.ralvetra.podcast.extra.STATUS");
		    		if (cacheItemStatus != null) {
		    			// The STATUS extra must be the name of a CacheItem.Status constant for
		    			// valueOf to accept it.
		    			showStatus(CacheItem.Status.valueOf(cacheItemStatus));
						updateDownloadMenuItems();
		    		}
				}
			}
		}
	}

	private void setTimeCurrent(String timeText) {
    	// Found lazily; later calls reuse the cached label.
    	if (mTimeCurrent == null) {
    		mTimeCurrent = findViewById(R.id.time_current);
    	}

    	if (mTimeCurrent != null) {
	    	mTimeCurrent.setText(timeText);
    	}
    }

    private void setTimeTotal(String timeText) {
    	if (mTimeTotal == null) {
    		mTimeTotal = findViewById(R.id.time_total);
    	}

    	if (mTimeTotal != null) {
    		mTimeTotal.setText(timeText);
    	}
    }

    private void stopSeekBar() {
    	// Resets the bar to zero and the counter to 0:00, e.g. after a stop or a state change for
    	// another track.
    	if (mSeekBar == null) {
    		mSeekBar = findViewById(R.id.seekbar);
    	}
    	if (mSeekBar != null) {
    		mSeekBar.setProgress(0);
    	}
    	setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    private void updateDownloadMenuItems() {
    	// update the menu to show/hide download and cancel menu items correctly
    	boolean canDownload;
    	boolean isDownloading;
    	boolean isCached;
		// Each item is changed only when its visibility differs from the target, and the menu is
		// redrawn once at the end only if something changed.
		boolean invalidateOptionsMenu = false;

		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			String file = getCurrentFile();
			AudioItem item = mPlaylist.getItem(mTrack);
			// For an uncached stream, Download follows canDownload and Cancel shows only while
			// downloading.
			if ((item != null) && item.isStreaming() && !mAudioCacheService.isCached(file)) {
				if (mDownloadMenuItem != null) {
					canDownload = canDownload(file);
					boolean isVisible = mDownloadMenuItem.isVisible();
					boolean shouldBeVisible = (canDownload);
					if (isVisible != shouldBeVisible) {
						mDownloadMenuItem.setVisible(shouldBeVisible);
						invalidateOptionsMenu = true;
					}
				}

				if (mCancelDownloadMenuItem != null) {
					boolean isVisible = mCancelDownloadMenuItem.isVisible();
					isDownloading = isDownloading(file);
					boolean shouldBeVisible = isDownloading;
					if (isVisible != shouldBeVisible) {
						mCancelDownloadMenuItem.setVisible(shouldBeVisible);
						invalidateOptionsMenu = true;
					}
				}

				if (mDeleteMenuItem != null) {
					boolean isVisible = mDeleteMenuItem.isVisible();
					isCached = mAudioCacheService.isCached(getCurrentFile());
					boolean shouldBeVisible = isCached;
					if (isVisible != shouldBeVisible) {
						mDeleteMenuItem.setVisible(shouldBeVisible);
						invalidateOptionsMenu = true;
					}
				}
			} else {
	        	// Anything other than an uncached stream hides all three download items.
	        	if (mDownloadMenuItem != null) {
	        		if (mDownloadMenuItem.isVisible()) {
						mDownloadMenuItem.setVisible(false);
						invalidateOptionsMenu = true;
	        		}
				}
				if (mCancelDownloadMenuItem != null) {
	        		if (mCancelDownloadMenuItem.isVisible()) {
						mCancelDownloadMenuItem.setVisible(false);
						invalidateOptionsMenu = true;
	        		}
				}
				if (mDeleteMenuItem != null) {
	        		if (mDeleteMenuItem.isVisible()) {
						mDeleteMenuItem.setVisible(false);
						invalidateOptionsMenu = true;
	        		}
				}
			}
		} else {
        	if (mDownloadMenuItem != null) {
        		if (mDownloadMenuItem.isVisible()) {
					mDownloadMenuItem.setVisible(false);
					invalidateOptionsMenu = true;
        		}
			}
			if (mCancelDownloadMenuItem != null) {
        		if (mCancelDownloadMenuItem.isVisible()) {
					mCancelDownloadMenuItem.setVisible(false);
					invalidateOptionsMenu = true;
        		}
			}
			if (mDeleteMenuItem != null) {
        		if (mDeleteMenuItem.isVisible()) {
					mDeleteMenuItem.setVisible(false);
					invalidateOptionsMenu = true;
        		}
			}
		}

		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
    }

    private void updateGotoPlayingTrackMenuItem() {
    	if (mGotoCurrentTrackMenuItem != null) {
			boolean isVisible = mGotoCurrentTrackMenuItem.isVisible();
			// Visible when bound, a track is shown, the service holds this playlist and the
			// playlist's current track is not the shown one.
			boolean shouldBeVisible = (mService != null) && (mTrack != -1) && isSamePlaylist() && !isCurrentTrackInPlaylist();
		    if (isVisible != shouldBeVisible) {
		        mGotoCurrentTrackMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
		    }
		}

    }

    private void updateMediaControls() {
    	// Reads the state from the bound service; the overload below takes it from a broadcast.
    	if (mService != null) {
    		updatePlayPauseMediaButtons(mService.isPlaying());
    		AudioService.State state = mService.getState();
    		// Playing reattaches the seek bar and shows the cache status, defaulting to PLAYING;
    		// Paused starts the blink; Stopped resets the bar.
    		if (state == AudioService.State.Playing) {
    			attachSeekBar();
    			stopTimeBlink();
    			showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));
    		} else if (state == AudioService.State.Paused) {
    			startTimeBlink();
    			showStatus(CacheItem.Status.PAUSED);
    		} else if (state == AudioService.State.Stopped) {
    			stopSeekBar();
    			stopTimeBlink();
    			showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));
    		} else if (state == AudioService.State.Preparing) {
    			stopTimeBlink();
    			if (mPlaylist != null) {
    				AudioItem item = mPlaylist.getItem(mTrack);
    				// Buffering is shown only for streams that are not cached, or when the cache
    				// cannot be asked.
    				if ((item != null) && item.isStreaming() &&
    					((mAudioCacheService == null) || !mAudioCacheService.isCached(item.getFile()))) {
    					setStatusText(getString(R.string.buffering));
    				}
    			}
    		}
    	}
    }

    private void updateMediaControls(AudioService.State state) {
    	// Same handling as the no-argument version, driven by the state carried in a STATE_CHANGED
    	// broadcast.
    	updatePlayPauseMediaButtons(state == AudioService.State.Playing);
    	if (state == AudioService.State.Playing) {
    		attachSeekBar();
    		stopTimeBlink();
    		showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));
    	} else if (state == AudioService.State.Paused) {
    		startTimeBlink();
    		showStatus(CacheItem.Status.PAUSED);
    	} else if (state == AudioService.State.Stopped) {
    		stopSeekBar();
    		stopTimeBlink();
    		showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));
    	} else if (state == AudioService.State.Preparing) {
    		stopTimeBlink();
    		if (mPlaylist != null) {
    			AudioItem item = mPlaylist.getItem(mTrack);
    			if ((item != null) && item.isStreaming() &&
    				((mAudioCacheService == null) || !mAudioCacheService.isCached(item.getFile()))) {
    				setStatusText(getString(R.string.buffering));
    			}
    		}
    	}
    }

    private void updatePlayPauseMediaButtons(boolean playing) {
    	if (mPlayButton == null) {
    		mPlayButton = findViewById(R.id.play);
    	}
    	if (mPauseButton == null) {
    		mPauseButton = findViewById(R.id.pause);
    	}
    	if (mButtonBox == null) {
    		mButtonBox = findViewById(R.id.buttons);
    	}
    	if (mButtonBox != null) {
    		// Exactly one of Play and Pause is visible, and a tap on the button box performs
    		// whichever action is visible.
    		mButtonBox.setOnClickListener(playing ? mOnClickPause : mOnClickPlay);
    	}
    	if (mPlayButton != null) {
    		mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (mPauseButton != null) {
    		mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }

	private void startTimeBlink() {
		// The blinker is a field initialised at construction, so it is present here.
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Only stops the blink once the elapsed-time label has been found, and then leaves the
		// label visible.
		if ((mBlinker != null) && (mTimeCurrent != null)) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private Intent createShareIntent() {
	    String shareText = "";
    	if ((mPlaylist != null)) {
	    	AudioItem item = mPlaylist.getItem(mTrack);
	    	if (item != null) {
    			String title = item.getTitle();
    			StringBuilder shareBuilder = null;
    			String artist = item.getArtist();
    			String album = item.getAlbum();
    			String date = item.getDate();
    			boolean hasAlbum = (album != null) && (album.length() > 0);
    			boolean hasDate = (date != null) && (date.length() > 0);
    			boolean hasArtist = (artist != null) && (artist.length() > 0);
    			// Extra details go in parentheses after the title, e.g. title T with artist A and
    			// a parsed date D becomes "T (A, D)"; the file path or URL follows after a space.
    			if (hasArtist || hasAlbum || hasDate) {
    				shareBuilder = new StringBuilder();
    				shareBuilder.append(title).append(" (");
    				if (hasArtist) {
    					shareBuilder.append(artist);
    					if (hasAlbum) {
    						shareBuilder.append(", " + album);
    					}
    					if (hasDate) {
    						Date itemDate = DateHelper.parseDate(date);
    						if (itemDate != null) {
    							shareBuilder.append(", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
    						}
    					}
    				} else if (hasAlbum) {
    					shareBuilder.append(album);
    					if (hasDate) {
    						Date itemDate = DateHelper.parseDate(date);
    						if (itemDate != null) {
    							shareBuilder.append(", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
    						}
    					}
    				} else if (hasDate) {
    					Date itemDate = DateHelper.parseDate(date);
    					if (itemDate != null) {
							shareBuilder.append(DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
    				}
    				shareBuilder.append(")");
    				title = shareBuilder.toString();
    			}
		    	shareText = new StringBuilder().append(title).append(" ").append(item.getFile()).toString();
	    	}
    	} else {
    		// With no playlist loaded, the activity title is shared instead.
    		shareText = getTitle().toString();
    	}

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The assembled text is wrapped in the listening_to string and sent as plain text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
		return sendIntent;
    }

    /**
     * Registered only between onStart and onStop; every action applies only when FROM_URI equals
     * the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.ralvetra.podcast.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("org.ralvetra.podcast.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("org.ralvetra.podcast.extra.TOTAL_BYTES", 0);
					// A known total shows "x of y" and moves the progress bar; an unknown total
					// (0) shows only the downloaded size.
					if (totalBytes > 0) {
						setStatusText(MathUtils.getProgressSizeString(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						setDownloadProgress(MathUtils.safeLongToInt(progressBytes), MathUtils.safeLongToInt(totalBytes));
					} else {
						setStatusText(MathUtils.getSizeString(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
	        } else if ("org.ralvetra.podcast.FileDownloader.broadcast.CANCELLED".equals(action)) {

	        	String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	    			showStatus(CacheItem.Status.CANCELLED);
	    			hideDownloadProgressBar();
	    			updateDownloadMenuItems();
				}

			} else if ("org.ralvetra.podcast.FileDownloader.broadcast.ERROR".equals(action)) {

	        	String fromUri = intent.getStringExtra("org.ralvetra.podcast.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	    			String errorMessage = intent.getStringExtra("org.ralvetra.podcast.extra.ERROR_MESSAGE");
	    			if ((errorMessage != null) && (errorMessage.length() > 0)) {
	    				setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				showStatus(CacheItem.Status.ERROR);
	    			}
	    			hideDownloadProgressBar();
	    			updateDownloadMenuItems();
	        	}
	        }
		}
	}

	private void setStatusText(String text) {
		// Found lazily, like the time labels.
		if (mStatusView == null) {
			mStatusView = findViewById(R.id.status_text);
		}
		if (mStatusView != null) {
			mStatusView.setText(text);
		}
	}

	private void setDownloadProgress(int progress, int max) {
	    if (mProgressBar == null) {
	        mProgressBar = findViewById(R.id.download_progress);
	    }

		if (mProgressBar != null) {
	    	mProgressBar.setMax(max);
	        mProgressBar.setProgress(progress);
	        // The bar hides itself once progress reaches max, e.g. visible at 500 of 1000 and gone
	        // at 1000 of 1000.
	        mProgressBar.setVisibility((progress < max ? View.VISIBLE : View.GONE));
	    }
	}

	private void hideDownloadProgressBar() {
		if (mProgressBar == null) {
			mProgressBar = findViewById(R.id.download_progress);
		}

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void setMediaControlsBackgroundColor(int color) {
    	// -1 means no colour was supplied, and the backgrounds keep their current colour.
    	if (color != -1) {
    		mediaControlsBackgroundColor = color;

    		LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
    		if (musicControlsLayout != null) {
    			musicControlsLayout.setBackgroundColor(mediaControlsBackgroundColor);
    		}

    		LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
    		if (episodeHeaderLayout != null) {
    			episodeHeaderLayout.setBackgroundColor(mediaControlsBackgroundColor);
    		}
    	}
    }

	private void setMediaControlColors(int color) {
    	// -1 takes the toolbar theme's primary text colour; when the theme attribute resolves to
    	// 0, the previous colour is kept.
    	if (color == -1) {
    		// use the primary text color of the toolbar theme
    		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    		if (theme != 0) {
    			mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, theme));
    		}
    	} else {
    		mediaControlsColor = color;
    	}

    	ImageView playButton = findViewById(R.id.play);
    	if (playButton != null) {
    		// SRC_IN tints the button icons with the controls colour while keeping their shapes.
    		playButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pauseButton = findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView timeCurrentText = findViewById(R.id.time_current);
    	if (timeCurrentText != null) {
    		timeCurrentText.setTextColor(mediaControlsColor);
    	}
    	TextView statusText = findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setTextColor(mediaControlsColor);
    	}
    	TextView timeTotalText = findViewById(R.id.time_total);
    	if (timeTotalText != null) {
    		timeTotalText.setTextColor(mediaControlsColor);
    	}
    	TextView trackText = findViewById(R.id.track_text);
    	if (trackText != null) {
    		trackText.setTextColor(mediaControlsColor);
    	}
    	TextView dateText = findViewById(R.id.date_text);
    	if (dateText != null) {
    		dateText.setTextColor(mediaControlsColor);
    	}
    }

	private void registerFileDownloaderReceiver() {
		// The null check stops a second registration while one is active.
		if (mFileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("org.ralvetra.podcast.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("org.ralvetra.podcast.FileDownloader.broadcast.ERROR");
	    	// CATEGORY_DEFAULT is added to each filter, so only matching broadcasts reach the
	    	// receiver.
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);

	    	mFileDownloaderReceiver = new FileDownloaderReceiver();

	    	if (mFileDownloaderReceiver != null) {
		    	registerReceiver(mFileDownloaderReceiver, filter);
		    }
		}
	}

	private void unregisterFileDownloaderReceiver() {
		if (mFileDownloaderReceiver != null) {
			// Unregisters and clears the field so the next onStart registers a new receiver.
			unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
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

	private void unregisterAudioServiceReceiver() {
		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
	}

	private void registerAudioCacheServiceReceiver() {
		if (mAudioCacheServiceReceiver == null) {
			// Covers every cache action handled in AudioCacheServiceReceiver.onReceive.
			IntentFilter filter = new IntentFilter("org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.DELETED");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.ERROR");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.LOADED");
	    	filter.addAction("org.ralvetra.podcast.AudioCache.broadcast.DOWNLOADING");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);

	    	mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();

	    	if (mAudioCacheServiceReceiver != null) {
		    	registerReceiver(mAudioCacheServiceReceiver, filter);
		    }
		}
	}

	private void unregisterAudioCacheServiceReceiver() {
		if (mAudioCacheServiceReceiver != null) {
			unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}
	}

}
