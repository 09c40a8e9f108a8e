/*
 * An activity that lists a playlist of audio tracks and drives their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onCreate builds
 * the playlist from resource arrays or asks Audio619524_PlaylistManager to load or expand one.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes each
 * of those steps. Player, playlist-manager and cache broadcasts flow into the shared fields
 * playlist, audioService and audioCacheService, and from there into the controls, the RecyclerView
 * adapter and the background CacheSyncTask. Either service field can be null until its connection
 * fires, so nearly every path checks for null first.
 */
package com.mivorio.dev887273.app1064086;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio619524 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {

 	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 until onCreate resolves the default colour; used for the app label in share text.
	 */
	int defaultColor = -1;

	private static boolean sEnabled = true;

	/**
	 * One ThemeHelper is created in the static initializer and shared by every instance of this
	 * activity; isParentReachable is the only method here that asks it anything.
	 */
	private static MivorioActivity.ThemeHelper sharedHelper;
	static {
		sharedHelper = new MivorioActivity.ThemeHelper();
	}

	/**
	 * Handles the player's local broadcasts. Every action is dropped unless the service holds a
	 * playlist that isSame as this activity's, so broadcasts about another screen's playlist leave
	 * these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.mivorio.dev887273.app1064086.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.STATE");
				intent.getIntExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState name; a missing or unknown
				// name throws instead of falling to the default branch.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops, a track title is cleared, but the no_track message
						// stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused, the current time blinks. Preparing, Stopped and Playing end
					// the blink through stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows so that each row's play, pause or stop look
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value drives the bar's progress and the formatted current
					// time, so both move together; a missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev887273.app1064086.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text is blanked while the
				// service is stopped and a real title is on screen, which matches the Stopped
				// branch above. The registered TRACK_CHANGED action matches none of these branches
				// and has no effect.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * When the cache service broadcasts that its data has loaded, the cached flags and item states
	 * are checked again against the playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev887273.app1064086.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask for the records and the playlist as they are now, in place of one
	 * still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task is static and holds no implicit outer reference, so the activity has to be set
		// before execute; doInBackground reads its playlist and both service fields.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Handles Audio619524_PlaylistManager results. LOADED and EXPANDED replace the playlist field
	 * and hand the new list to the service. NOT_LOADED falls back to expanding from resources, and
	 * an expansion error only stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: after the swap, isSame would
				// compare the service against the new list. True when the service has no playlist
				// yet or holds this one.
				boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				// The modes are read before the swap as well, because when no saved preference is
				// available getEffective*Mode falls back to the current playlist's own fields.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio619524_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Only the LOADED branch saves here; the EXPAND request already asks the
					// manager to save after expanding.
					savePlaylist();
					startCacheSync();

					if (playingPlaylist) {
						// playingPlaylist implies audioService is non-null. retryCount is reset
						// each time the service is handed a playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					// The new list may arrive while the track is paused, so the current time
					// blinks again.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio619524_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					startCacheSync();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh progress ends whether or not a playlist arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// valueOf needs the extra to be an exact PlaylistStatus name. Only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts, but onReceive is empty, so
	 * those broadcasts change nothing on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback state, one playlist row at a time. It runs off the UI thread, and its Boolean
	 * result reports whether any record was changed.
	 */
	final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio619524 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheUpdated = false;
			// Without a playlist or a bound cache service the task does nothing and returns false,
			// so onPostExecute skips the redraw.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtil.canKeepCache();
				boolean autoDownload = ConnectivityUtil.canDownload();
				// With a player bound, the loop also corrects PLAYING, STREAMING and PAUSED
				// states. Without one (the else branch), only the cached flag and DOWNLOADED state
				// are reconciled.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service is on another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// cancel(true) from startCacheSync or onStop ends the loop at the next
						// row; rows already visited keep their updates.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached record whose file is gone, or whose storage
								// canKeepCache rejects, loses its cached flag. A DOWNLOADED record
								// is promoted to cached when its file exists and is reset to NONE
								// when it does not. For example, DOWNLOADED with file "a.mp3"
								// present under the cache dir becomes cached.
								if (cacheItem.cached) {
									boolean stillExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (!stillExists) {
										activity.audioCacheService.setItemCached(uri, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean stillExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (stillExists) {
										activity.audioCacheService.setItemCached(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									cacheUpdated = true;
								}
								// This reads the state from the CacheItem fetched above, before
								// any setItemState call in this pass.
								CacheItem.CacheItemState state = cacheItem.state;
								// Auto-download starts only for queued items that are remote and
								// not live streams, and only when canDownload allows it.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
									if (!isCurrentPlaylist || !playingItem) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
							// This runs whether or not the cache service knows the uri: the
							// service's current row gets STREAMING or PLAYING while playing and
							// PAUSED while paused, and a stopped service changes nothing.
							if (isCurrentPlaylist && playingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
									}
									cacheUpdated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean stillExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (!stillExists) {
										activity.audioCacheService.setItemCached(uri, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean stillExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (stillExists) {
										activity.audioCacheService.setItemCached(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									cacheUpdated = true;
								}
							}
						}
					}
				}
			}
			// True if any set call above ran in this pass, including one that merely confirmed a
			// cached file.
			return cacheUpdated;
		}

		@Override
		protected void onPostExecute(Boolean cacheUpdated) {
			// Runs on the UI thread. A cancelled task, or a pass that changed nothing, leaves the
			// list as it is.
			if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
	 * shows each non-empty one, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * The item whose info dialog 3 is fetching; null when no fetch is pending. It is saved as
	 * "GettingTrackInfo", and its presence after a restore makes onCreate load the playlist with a
	 * zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
    /**
     * Set to a live stream's uri when its metadata fetch fails. isNewBadHtml then returns false
     * for that uri, so the next request shows empty metadata instead of fetching again. It is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
     * onSaveInstanceState reads the scroll position only while it is set.
     */
    boolean showingTrackInfo;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private Toast toast = null;

	/**
	 * Starting values until applyToolbarColors runs. activeTint colours the play controls and
	 * texts; inactiveTint colours shuffle and repeat while they are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	private int toolbarColor;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Mirrors the text last given to the track title, even when the view was not found. Several
	 * branches compare it with the no_track string to decide whether a title is on screen.
	 */
	private String statusText;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is created.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	private MenuItem refreshMenuItem;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio619524_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. With a title: the title, then any of album, artist and
	 * year in brackets, then the uri for URL items. Without a title, the uri alone is used. For
	 * example, title T, album A, no artist, year Y on a URL item U gives "T (A, Y) U". The result
	 * is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
			else {
				nowPlaying = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying += " (";
					if (haveAlbum) {
						nowPlaying += album;
						if (haveArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (haveYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (haveArtist) {
						nowPlaying += artist;
						if (haveYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (audioItem.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Polls the service once a second while it is playing. It reposts itself only while isPlaying
	 * is true, so a pause or stop ends the loop; updatePlayerControls starts it. A position of -1
	 * shows 0:00, and the SeekBar clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
	 * the connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean playerBound = false, bindRequested= false;
	private ServiceConnection playerConnection = new  android.content.ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderObj) {
			// The binder carries the service object. This only works because AudioService runs in
			// the same process and returns a ServiceBinder.
			ServiceBinder binder = (ServiceBinder)binderObj;
			audioService = (AudioService)binder.service.get();
			playerBound = true;
			updatePlayerControls();

			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a non-empty playlist that isSame as this one, its
			// object replaces the local one, so both share a single instance and the adapter shows
			// it. If the service holds a different non-empty list, nothing is handed over. If it
			// has none, or an empty one, the local list is given to it.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					boolean isCurrent = playlist.isSame(serviceList);
					if (isCurrent) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((AudioListAdapter)adapter).setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// The AutoPlayTrack index from the intent takes priority over playFirstTrack. Each
				// request is consumed here once, so refreshPlaylistAdapter will not replay it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack) {
					playTrackAt(0);
					playFirstTrack = false;
				}
			}
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			playerBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new  android.content.ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderObj) {
			ServiceBinder binder = (ServiceBinder)binderObj;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;

			// The current cache file is set before the older per-activity file is merged into it
			// and deleted.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio619524_cache.dat");
			// A cache still loading, or a playlist not handed on yet, starts the task again later.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceRef = null;
		}
	};

	private AudioCacheApi serviceRef;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private StreamType streamType = StreamType.STREAM;
	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread; task callbacks post dialog
	 * work through it so that work runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Hold the ringtone type (1, 2 or 3) and row across permission dialogs and the system settings
	 * screen. -1 means no request is pending, and every outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * When set, track 0 starts once both the service and the playlist are ready. onCreate clears
	 * it, and the code that starts playback clears it again.
	 */
	private boolean playFirstTrack;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both service and playlist consumes
	 * it.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio619524_activity_title);

		// With View.NO_ID, the inflated controls keep the id from their own layout instead of
		// taking one from the stub.
		ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (audioControlsStub  != null) {
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			audioControlsStub.setInflatedId(View.NO_ID);
			View audioControlsView = audioControlsStub.inflate();
			if (audioControlsView == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility. The other buttons are only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getDefaultColor(this);
		}

		boolean restoringTrackInfo = false;
		// These keys match the ones written in onSaveInstanceState. A saved pending item means a
		// track-info fetch was still under way when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;
		// When the manager is not busy, an expandable playlist is loaded from its saved JSON with
		// a one-day max age (86400000 ms = 24 × 60 × 60 × 1000). The age is 0 while track info is
		// shown or being restored. A non-expandable playlist is built synchronously from the four
		// resource arrays.
		if (!Audio619524_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio619524_track_types, R.array.Audio619524_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio619524/playlist_1064086_887273_619524";
				Playlist.Builder loadedBuilder = builder.fromResources(this,
						R.array.Audio619524_track_files, R.array.Audio619524_track_titles,
						R.array.Audio619524_track_descriptions, R.array.Audio619524_track_types);
				loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				loadedBuilder.shuffleMode = getEffectiveShuffleMode();
				loadedBuilder.repeatMode = getEffectiveRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// While the manager is still loading, the playlist arrives later through
			// PlaylistManagerReceiver. Expandability is recomputed only on a fresh start, because
			// after recreation the restored flags already hold it.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio619524_track_types, R.array.Audio619524_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio619524_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies swatch
		// colours.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change under way; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player with the START action and player type 0, binds the cache service, and
	 * registers each receiver only when its field is null. onStop unregisters them and nulls the
	 * fields, so every start registers each receiver exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev887273.app1064086.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev887273.app1064086.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev887273.app1064086.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev887273.app1064086.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		// Before the service connects, audioService may be null and the controls show the idle
		// state; onServiceConnected refreshes them.
		updatePlayerControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On return to an expandable playlist, the manager's saved status decides what to do: EXPANDED
	 * expands again from resources, SAVED reloads the JSON with the one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
			PlaylistStatus status = Audio619524_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistIsExpandable && !Audio619524_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending, or one whose service disconnected, is unbound as well.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		// A paused track blinks again once the service connects on the next start.
		if (blinker != null) {
			blinker.stop();
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These views are looked up again lazily on the next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
    public void onDestroy() {
		// Cancelling here keeps a late metadata callback from posting dialog work for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// -1 means no muted swatch colour, and the controls bar keeps its background.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(vibrantColor);
	}

	/**
	 * -1 means no swatch color, so the toolbar theme's foreground is used. Opaque white
	 * (0xFFFFFFFF) equals -1 and takes the same path. With no toolbar theme, activeTint keeps its
	 * previous value.
	 */
	private void applyToolbarColors(int vibrantColor) {
		if (vibrantColor == -1) {
			int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				vibrantColor = activeTint = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle));
			}
		}
		else {
			activeTint = vibrantColor;
		}
		// The inactive tint defaults to the active one. The shuffle and repeat indicators use it
		// for their off state.
		inactiveTint = activeTint;
		// The secondary colour comes from the same toolbar style, using activeTint when the style
		// gives none.
		int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle), activeTint);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeTint);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTint);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown on the toolbar when enabled and removed from the menu otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Without the refresh action the item is removed and its field cleared. Otherwise the
		// field is kept so that showRefreshAction and hideRefreshAction can expand and collapse
		// it, and a progress request made earlier is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the effective modes. Any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = submenu.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = submenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch (item.getItemId()) {
			// The scroll position is saved first so the list can return to it when the expanded
			// playlist is shown.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text (plus the uri of a URL
				// item) when a track is prepared. Otherwise it comes from the playlist's selected
				// item, and, failing both, from the app name.
				String musicShareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						musicShareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (musicShareText.length() > 0) {
							musicShareText += " ";
						}
						musicShareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					musicShareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (musicShareText.length() == 0) {
					musicShareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, musicShareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				String errorMessage = getString(R.string.no_current_track);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
			// for them; the repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // Audio track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // Spinning "Getting Track Info..." progress dialog, can be cancelled
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch, forgets the pending
						// item and discards the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, shoutcast, description) is shown only when its
			// text is non-empty; otherwise its heading, line and text are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							? getString(R.string.track_has_no_title) : trackInfoTitle;
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout, once the description's
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			// Starts the fetch for the pending item. Live streams use ItemMetadataTask unless this
			// uri failed last time. Assets open a file descriptor under the playlist's assets
			// folder, and other items use StreamMetadataTask. Each listener clears the task field
			// before showing the result.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onCancelled() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
							@Override
							public void onMetadataLoaded(AudioItem item, TrackMetadata metadata) {
								trackInfoTask = null;
								showTrackInfo(item, metadata);
							}
                            @Override
                            public void onError(AudioItem item) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Remembering the failed uri makes isNewBadHtml return false for
                                // it, so the next request for the same stream shows empty metadata
                                // without fetching.
                                lastBadHtml = item.uri;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
						};
						ItemMetadataTask task = new ItemMetadataTask(item, listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					final AudioItem refItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onCancelled() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
						@Override
						public void onMetadataLoaded(AudioItem item, TrackMetadata metadata) {
							trackInfoTask = null;
							showTrackInfo(refItem, metadata);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(item, listener);
						trackInfoTask = task;
						try {
							String audioPath = item.uri;
							String audioFolder = playlist.assetsFolder;
							// For example, assets folder "music" and uri "a.mp3" open
							// "music/a.mp3"; with a null or empty folder the uri is used as is.
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioPath = audioFolder + "/" + audioPath;
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(audioPath);
							task.execute(assetDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(refItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						StreamMetadataTask task = new StreamMetadataTask(item, listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item, for instance after the fetch ended, the progress dialog is
				// removed in a posted task rather than inside this prepare call.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
    
    /**
     * True for any non-null uri other than the last one that failed.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

	/**
	 * Ends the pending track-info request before its info is shown.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void hideTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

    /**
     * Clears the pending fetch at once, then does all dialog work on the UI thread. The title gets
     * the metadata title appended after two line separators: item "T" with metadata "M" gives "T",
     * blank line, "M". Artist, album and year are emptied, and the description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackInfoTitle = item.title;
					String lineSeparator = System.getProperty("line.separator");
					// Empty metadata is detected by identity with the shared TrackMetadata.empty()
					// value; only real metadata builds the shoutcast block.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getTitle();
						}
						// The shoutcast block lists status, current listeners against capacity,
						// peak, max and bitrate, one per line; a non-zero online value selects the
						// online string.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.listenerCapacity) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service and starts it at the playlist's
				// selected index, or at index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go through the service.
			// Otherwise only the local selection moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio619524.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio619524.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
			// new mode.
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
				// track info) and the item id carries the row position, which
				// onContextItemSelected reads back through getItemId.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Offered only when hasTelephony reports true.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// The ringtone, notification and alarm actions first need WRITE_SETTINGS. When it
				// is granted they go straight to the storage-permission step, and otherwise the
				// settings screen is offered first.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String musicShareText = buildNowPlayingText(audioItem);
								if (musicShareText.length() == 0) {
									musicShareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, musicShareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is stored before showDialog(3), because onPrepareDialog
							// reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case AudioListAdapter.DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Every PendingIntent takes a fresh request code. Extras play no
								// part in PendingIntent matching, so reusing a code for the same
								// AudioService intent would bring back an earlier one with another
								// row's extras.
								final int downloadRequestCode = RequestCodeGenerator.next();
								String audioUri = audioItem.uri;
								String title = audioItem.title;
								Intent downloadIntent = new Intent(
										"com.mivorio.dev887273.app1064086.audio.action.PLAY", null,
										this, AudioService.class);
								downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", position);
								downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_ID", playlist.id);
								}
								downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_MANAGER_PREFIX",
										Audio619524_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TITLE", title);
								}
								Intent loadIntent = Audio619524_PlaylistManager.createLoadIntent(this, "Audio619524_playlist.json");
								downloadIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, downloadIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service queues the download with the play
									// intent. Otherwise the cache service is started with a
									// DOWNLOAD intent carrying the uri and the same play intent.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(audioUri, false, true, pendingIntent);
									}
									else {
										Intent startIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioUri);
										startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", true);
										startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(startIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case AudioListAdapter.DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent startIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", false);
									startService(startIntent);
								}
								else {
									audioCacheService.downloadFile(audioItem.uri);
								}
							}
						}
					}
					break;
				}
				case AudioListAdapter.CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case AudioListAdapter.PLAY:
				case AudioListAdapter.RESUME:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case AudioListAdapter.PAUSE: {
					if (audioService != null) {
						boolean currentPlaylist = (playlist != null)
								&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (currentPlaylist) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				}
				case AudioListAdapter.STOP: {
					if (audioService != null) {
						boolean currentPlaylist = (playlist != null)
								&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (currentPlaylist) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				}
				case AudioListAdapter.RESTART: {
					if (audioService != null && playlist != null) {
						boolean itemChanged = false;
						// For the row the service is on, the track also seeks to 0. Either way the
						// cached item's size is reset to 0 when the cache service is bound, and
						// the rows are redrawn.
						if (playlist.isSame(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String audioUri = playlist.getUriAt(position);
								audioCacheService.setItemSize(audioUri, 0);
							}
							itemChanged = true;
						}
						else if (audioCacheService != null) {
							String audioUri = playlist.getUriAt(position);
							audioCacheService.setItemSize(audioUri, 0);
							itemChanged = true;
						}
						if (itemChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case AudioListAdapter.DELETE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every listed group reports the item as handled, even when a guard stopped the
			// action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The selection moves even when nothing can be played. Playback starts only when the
			// adapter has an item at that position and a service is bound.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", position);
			startService(playIntent);
			// The title view is looked up again on its next use.
			trackTitleView = null;
			// If the connection has dropped, the play intent is also used to rebind;
			// onServiceConnected then updates the controls, so the method returns early.
			if (!playerBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	/**
	 * Keeps the service on the same track while its playlist object is replaced. Every caller
	 * assigns playlist = newPlaylist first, so the isIdentical check below compares against the new
	 * list as well.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginMerge();
				// Unless the service already holds this very list, it must hold one that isSame as
				// the new list. Otherwise the method returns without handing anything over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if the item there is still its current item.
					// Otherwise the current item is searched for in the new list, first as an item
					// and then by uri. For example, a current item found at 5 in the new list
					// selects index 5; an index of -1 changes nothing.
					if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes over the service's playback state so its rows show the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks for the file in the service's cache dir.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDir(), fileName).exists();
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 WRITE_SETTINGS is granted at install time, so the check counts it as
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
		// as absent.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsRingtone(int position, int type) {
		// Checks in order: external storage, playlist, a valid index, not a live stream, and, for
		// ringtones only, hasTelephony. Each failure shows a toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				boolean hasValidIndex = playlist.isValidIndex(position);
				if (hasValidIndex) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The actual change is left to SetRingtoneService, which receives the item,
					// the assets folder and the RingtoneManager type.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
					setRingtoneIntent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int stringRes;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			default:
				// The callers shown pass only the three RingtoneManager types; anything else
				// throws here.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringRes);
	}

	// type is the request code: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void requestRingtonePermission(int type, int position) {
		// Stores the request so a permission callback can finish it. If storage permission is
		// held, the action runs at once and the pending state is cleared. Otherwise the type
		// doubles as the permission request code, with a rationale dialog first when the platform
		// asks for one.
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio619524.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
						);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int type, int position) {
		// Opens the system WRITE_SETTINGS screen for this package with request code 50, and
		// onActivityResult continues from there. Declining or cancelling clears the pending
		// request.
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev887273.app1064086"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener whenPressed,
								   DialogInterface.OnCancelListener whenCanceled) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, whenPressed)
				.setNegativeButton(android.R.string.cancel, whenPressed)
				.setOnCancelListener(whenCanceled)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone types used in requestRingtonePermission. The
		// pending state is cleared after every result, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen: if the permission is now held, the pending request
		// moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();

			if (canWriteSettings) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON no older than maxAge milliseconds;
		// PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome.
		Intent intent = new Intent(
				"com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.LOAD", null,
				this, Audio619524_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio619524_playlist.json");
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio619524_PlaylistManager.class);
		// The manager's current playlist is seeded with a list holding only the name, type, modes
		// and owner, and the intent carries the resource arrays to expand and asks for a save
		// afterwards.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio619524/playlist_1064086_887273_619524";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio619524_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio619524_track_files);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio619524_track_titles);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio619524_track_descriptions);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio619524_track_types);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio619524_playlist.json");
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void showRefreshAction() {
		// Without the menu item yet, the request is kept in startProgressWhenActionReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls hand it the new playlist object.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio619524));
		}
		else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter)adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A pending track plays only if the service is stopped, or paused on another playlist.
			// The index is consumed either way, so a busy service is not interrupted later.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!playFirstTrack) return;
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
			}
			playFirstTrack = false;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev887273.app1064086.AudioActivity", MODE_PRIVATE);
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			// With no stored value the default SEQUENTIAL is used, so the playlist and service
			// fallbacks in getEffectiveShuffleMode run only when the preferences object is null.
			String savedMode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			// The default OFF applies when nothing is stored; a stored name that is not a
			// RepeatMode makes valueOf throw.
			String savedMode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local list. The service's list is reshuffled only
			// when there is no local list or hasSameOrder reports a different order. Turning it
			// off changes only the mode fields.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		// The service gets the mode through its setter and the local playlist through its field;
		// both are then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace the message instead of queueing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				// SHUFFLE keeps the current drawable and takes the active tint; other modes restore
				// the shuffle icon in the inactive tint.
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends with
					// activeTint on the plain repeat icon.
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private boolean configChanging;

	@Override
	protected boolean isParentReachable() {
		return (sharedHelper.isParentReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void restoreListPosition() {
		// Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 when no row is fully visible, along
			// with the playlist's playback state name and selected index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's playlist isSame as this one, whether the service is playing,
		// paused or stopped.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Blinking stops only when the time view has been found, and the view is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayerControls() {
		// The seek bar is looked up on every call. With the service on this playlist and prepared,
		// the bar's maximum is the duration, and a position or duration of -1 shows "0:00". The
		// title is filled in only when no real title is shown yet, and the progress loop starts
		// while playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String timeText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int dur = audioService.getDuration();
					if (dur != -1) {
						timeText = TimeFormatter.format(dur);
					}
					else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. User drags seek the service only while it
				// holds this playlist, but the time text always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.SAVE", null,
				this, Audio619524_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio619524_playlist.json");
		// The playlist is passed to the manager through its static current playlist before the
		// SAVE action starts.
		Audio619524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
