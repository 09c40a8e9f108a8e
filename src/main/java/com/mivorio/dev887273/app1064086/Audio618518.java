/*
 * An Android screen that lists an audio playlist in a RecyclerView above a play/pause/seek control
 * bar, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist at once from four resource arrays or asks
 * Audio618518_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, an adapter refresh and a hand-over to the
 * service. onStart binds both services and registers four receivers, and onStop undoes all of it
 * and cancels the cache sync, so service references and receivers are live only between those two
 * calls. Shuffle and repeat modes are stored in SharedPreferences and copied into both the
 * activity's and the service's playlist. The item context menu leads to ringtone setting behind a
 * two-step permission flow, sharing, cache downloads and a track-info dialog filled by background
 * metadata tasks.
 */
package com.mivorio.dev887273.app1064086;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio618518 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; only isParentReachable reads it.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not read yet; onCreate fills it once from AppInfo, and it is later passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi serviceRef;
	/**
	 * Holds the context-menu group of a pending sound request (1 ringtone, 2 notification, 3
	 * alarm), which also serves as the runtime-permission request code; -1 means nothing pending.
	 * Every end of the permission flow, whether granted, denied or cancelled, puts it back to -1.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position the pending sound request applies to; set and cleared together with
	 * pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;
	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; kept
	 * in the saved state so a recreated activity does not have to ask again.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are ready, in
	 * onServiceConnected or refreshAdapter, after which it is cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
	 * bindService is called. Together they keep onStart from binding twice and tell onStop whether
	 * unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These four flags gate the matching context-menu entries and their handlers; this class does
	 * not reassign them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private String statusText;

	/**
	 * The view fields below are found lazily by their setters; onStop nulls trackTitleView and
	 * seekBar so both are looked up again after the next start.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * onServiceConnected or refreshAdapter and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Records that the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean retainingInstance;

	/**
	 * The item whose info is being fetched. Listeners compare results against it by identity to
	 * drop stale ones, and it is saved as "GettingTrackInfo" so a recreated activity resumes the
	 * fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Text for the info dialog (id 2): written by showTrackInfo, read by onPrepareDialog, and
	 * carried through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * A uri equal to this value skips the live-stream metadata fetch in onPrepareDialog, and empty
	 * metadata is shown instead; see isNewTrackInfo.
	 */
	volatile String lastBadHtml;

	private MenuItem refreshMenuItem;

	private boolean shareMenuEnabled = true;

	/**
	 * Colours for the control bar: activeTint for buttons and text, inactiveTint for shuffle and
	 * repeat when those modes are off. Both are replaced by applyColors.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	private int swatchColor;

	/**
	 * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
	 * onStop unregisters it and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Runs when AudioService is bound. It first refreshes the control bar and resumes the paused
	 * blink, then reconciles playlists with the service, then runs any pending auto-play, then
	 * redraws the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes through the binder's service reference; the checks below handle a
			// null result.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService != null)
			{
				// A track of this playlist that is paused in the service blinks its current time,
				// the same way the Paused broadcast handles it.
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			// Adjust playlist to match service
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// There are three cases. If the service holds an equivalent playlist, the
					// activity adopts the service's instance so both share one object with one
					// current index, and rebinds the adapter to it. If the service has no playlist
					// or an empty one, it is given the activity's. If the service has a different
					// non-empty playlist, nothing is changed.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSame(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// No playlist loaded yet
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}

					// A specific track from the intent takes priority over the generic
					// play-first-track request; both flags are cleared here so refreshAdapter does
					// not start the track again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Runs after the playlist reconciliation, so the icons reflect the adopted playlist
			// where the preferences give no mode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * Runs when AudioCacheService is bound: it selects the shared cache record file, folds in the
	 * records from this activity's own file, then reconciles cache states against the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			// This must be called before mergeAndDeleteFile, so the merged records land in
			// "audio_cache.dat".
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.mergeAndDeleteFile("Audio618518_cache.dat");

			// A cache that is still loading is synced again when AudioCacheServiceReceiver hears
			// LOADED.
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceRef = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible; it is started while the
	 * track is paused and stopped through stopBlinking or onStop.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar along with playback. It reposts itself every 1000 ms only while the
	 * service reports playing, so pausing or stopping ends the chain. The chain also ends when
	 * seekBar has been nulled by onStop or the service reference is null. A position of -1
	 * (unknown) shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						final int UPDATE_INTERVAL = 1000;
						seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". A url item then gets " " plus its uri. An item with no
	 * title uses its uri alone. The result is always passed through the listening_to format, even
	 * when the inner text is empty.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";
					if (hasAlbum)
					{
						nowPlaying = nowPlaying + album;
						if (hasArtist)
						{
							nowPlaying = nowPlaying + ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying = nowPlaying + artist;
						if (hasYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}
				else
				{
					nowPlaying = title;
				}

				if (item.isUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void applyColors(int color)
	{
		// -1 asks for the toolbar theme's primary text colour; if the theme has no toolbar style,
		// activeTint keeps its previous value.
		if (color == -1)
		{
			int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle));
				activeTint = color;
			}
		}
		else
		{
			activeTint = color;
		}

		// inactiveTint starts as activeTint and is replaced by the toolbar theme's secondary text
		// colour when the theme has a toolbar style.
		inactiveTint = activeTint;
		int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle), activeTint);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeTint);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeTint);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case android.media.RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Guards run in this order: external storage mounted, playlist present, valid position, not a
	 * live stream, telephony present for ringtones. The work itself goes to SetRingtoneService,
	 * and its RINGTONE_SET or ERROR broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(Audio618518.this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Checked here as well as in onCreateItemContextMenu, because the
						// permission flow can call this method later.
						if (!hasTelephony() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio618518.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// The assets folder is passed along so the service can resolve
						// asset-relative uris.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
						intent.putExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio618518.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio618518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(Audio618518.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the list position; onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				int trackInfoMenuId = 6;
				menu.add(trackInfoMenuId, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			int ringtoneMenuId = 1;
			// The ringtone entry is offered only on devices with a phone type; notification and
			// alarm entries depend only on their flags.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(ringtoneMenuId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			int notificationMenuId = 2;
			if (notificationEnabled)
			{
				menu.add(notificationMenuId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			int alarmMenuId = 3;
			if (alarmEnabled)
			{
				menu.add(alarmMenuId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				int shareMenuId = 4;
				menu.add(shareMenuId, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions (no row) are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the control bar. Play hands the activity's playlist to the service before starting
	 * it. Prev/next go to the service only when it holds this playlist; otherwise they just move
	 * the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// The service always gets this activity's playlist here, so pressing play
						// after another screen played something switches playback to this list.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// isPlayingThisPlaylist also guarantees audioService is non-null for the
					// intent below.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio618518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:

					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio618518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
				{
					// Any mode other than SEQUENTIAL counts as on, so a tap always lands on one of
					// the two modes.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

				case R.id.indicator_repeat:
					// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
					// OFF, with a toast for each step.
					switch (getRepeatMode())
					{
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
					break;
			}
		}
	}

	private static String getEventName()
	{
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio618518_activity_title);

		// The control bar is inflated into the stub. NO_ID keeps the id from the inflated layout,
		// which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub audioView = (ViewStub)findViewById(R.id.music_controls);
		if (audioView != null)
		{
			audioView.setLayoutResource(R.layout.music_controls);
			audioView.setInflatedId(View.NO_ID);
			if (audioView.inflate() == null)
			{
				audioView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppInfo.getDefaultColor(this);
		}

		boolean restoringTrackInfo = false;
		// restoringTrackInfo turns true when the info dialog was showing or a fetch was pending;
		// it changes the playlist load age below.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Stays null when no fetch was pending.
			if ((pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Consumed later by onServiceConnected or refreshAdapter.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared so a recreated activity does not start the first track on its own.
		autoPlayPending = false;

		// When no manager job is running, decide now. Expandable playlists are loaded
		// asynchronously through the manager; fixed ones are built at once from the resource
		// arrays. When a job is already running, its broadcast will deliver the playlist instead.
		if (!Audio618518_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio618518_track_types, R.array.Audio618518_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A cached playlist file up to one day old (86400000 ms) is accepted; restoring
				// track info passes 0 instead.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// The name and owner identify this playlist, so isSame can later match it against
				// the service's copy.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio618518/playlist_1064086_887273_618518";

				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio618518_track_files, R.array.Audio618518_track_titles, R.array.Audio618518_track_descriptions, R.array.Audio618518_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh launch during a running job the flag is recomputed; after recreation the
			// saved value from above is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio618518_track_types, R.array.Audio618518_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress; if the menu does not exist yet, this
			// only sets startProgressPending.
			if (Audio618518_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			lastRotation = d.getRotation();
		}

		// -1 selects the theme colours; onToolbarSwatchReady can repaint later with a swatch text
		// colour.
		applyColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The preference is read on every start, so changes made on other screens apply on return.
		playerType = PodcastPreferences.getStreamType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev887273.app1064086.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound without its own in-flight flag, so only cacheBound guards it.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop nulls them, so every
		// start registers each one exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev887273.app1064086.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev887273.app1064086.AudioCache.broadcast.LOADED");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
		}

		// Refreshes the bar with the service reference held now; onServiceConnected calls it again
		// once the binding completes.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, a restart re-runs expansion when the manager's status is
		// EXPANDED, or reloads the saved file (up to one day old) when it is SAVED; other statuses
		// do nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio618518_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is not saved while the manager is itself saving or expanding.
		if (playlistExpandable && !Audio618518_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task reads this activity's service references, which are dropped below, so it
		// is cancelled first.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending, or one whose service disconnected, is unbound as well.
		if (serviceBound || serviceBinding)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// A paused track blinks again once the service connects on the next start.
		if (blinker != null)
		{
			// Blinking resumes when onServiceConnected finds the track still paused.
			blinker.stop();
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// A null seekBar ends the progressUpdater chain; a null trackTitleView lets updatePlayerUi
		// take the title from the service again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels the metadata fetch so no listener posts dialog work for a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The first fully visible row is stored on every pause and restored by refreshAdapter.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * When there is no service, or the service holds a different playlist, the bar is reset to
	 * idle and the list is redrawn. Otherwise it loads duration, position and title from the
	 * prepared service, starts progressUpdater if playing, and installs a seek listener.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when the view was just reset, no status
				// exists yet, or it shows no_track; text from an ERROR broadcast or a NOW_PLAYING
				// change is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int total = audioService.getDuration();
				if (total != -1)
				{
					setTotalTime(TimeFormatter.format(total));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Each call while playing posts another progressUpdater run.
				if (audioService.isPlaying())
				{
					final int UPDATE_INTERVAL = 1000;
					seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only when the service holds this playlist; the time label
			// follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// updatePlayButtons rechecks isPlayingThisPlaylist, so pause shows only for this
			// playlist.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is active and the
	 * service holds this playlist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		final boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			int playVisibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(playVisibility);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			int pauseVisibility = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * True whenever the service holds an equivalent playlist (isSame), including when it is paused
	 * or stopped, not only while audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Looks for the file inside the cache service's directory; false without a bound service or
	 * for a null or empty name.
	 */
	private boolean isCacheFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCacheDir(), filename).exists();
	}

	/**
	 * Below Android M no runtime grant exists for system settings, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * When no TelephonyManager is available the device is assumed to have telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch of -1 means none was found and the background stays; the text colour goes to
	 * applyColors, where -1 also means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int text)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyColors(text);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private SharedPreferences getPrefs()
	{
		// Persisted values from activity
		final String PREFS_ID = "com.mivorio.dev887273.app1064086.AudioActivity";
		// This file holds shuffle and repeat modes; the list position uses getPreferences, a
		// separate per-activity file.
		return getSharedPreferences(PREFS_ID, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		// loadShuffleMode returns a mode whenever preferences exist, because its default is
		// SEQUENTIAL, so these fallbacks apply only when getPrefs gives null.
		if (mode == null)
		{
			// Try to get mode from current playlist
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			// Try to get mode from current playlist
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		final String REPEAT_MODE_KEY = "REPEAT_MODE";
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, defaultName);
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the drawable already set and only switches to the active tint.
				case SHUFFLE:
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				// ALL_TRACKS uses the same drawable as OFF; the active tint applied last is what
				// tells them apart.
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int repeatColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(repeatColor);
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
	 * icon, persists the mode and shows msg if it is non-empty. Menu paths pass null, so they
	 * change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Update activity playlist
		if (playlist != null)
		{
			// Choosing SEQUENTIAL only sets the mode; no reordering back happens here.
			playlist.shuffleMode = shuffleMode;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					break;

				case SHUFFLE:
					playlist.shuffle();
					break;

				default:
					break;
			}
		}

		// Update service playlist
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					break;

				// The service's copy is reshuffled only when hasSameOrder reports that its order
				// differs from the activity's; with no activity playlist it is always reshuffled.
				case SHUFFLE:
					if (playlist != null)
					{
						// Only reshuffle if playlist sequence has changed
						if (!servicePlaylist.hasSameOrder(playlist))
						{
							servicePlaylist.shuffle();
						}
					}
					else
					{
						servicePlaylist.shuffle();
					}
					break;

				default:
					break;
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.commit();
			}
		}

		// Toast
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Update service playlist
		if (audioService != null)
		{
			// The service is told through its own setter rather than by writing to its playlist's
			// field as setShuffleMode does.
			audioService.setRepeatMode(repeatMode);
		}

		// Update activity playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Toast
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void showToast(String msg)
	{
		// Toast
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				// A single Toast is reused, so quick repeated taps replace its text instead of
				// queuing several toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio618518_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then restores the
	 * saved scroll position and runs pending auto-play. Auto-play starts a track only if the
	 * service is stopped, or paused on another playlist, so playback already running is never
	 * interrupted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618518);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((AudioListAdapter)adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Without both a playlist and a service nothing is consumed, and onServiceConnected
		// handles the pending auto-play later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				// autoPlayTrack is reset to -1 even when this condition blocks playback, so the
				// request is dropped rather than retried.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED (which triggers an
	 * expansion), through local broadcasts.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.LOAD", null, this, Audio618518_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio618518_playlist.json");
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Reads the row saved by saveListPosition under "listIndex", defaulting to 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example an empty list, and is
			// stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						// Playback state and current index are stored alongside the list position
						// in the same preferences file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a play intent for the
	 * index. The item is looked up through the adapter, so without an adapter or a valid item
	 * nothing starts.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulling the view lets updatePlayerUi take the new title from the service.
				trackTitleView = null;
				// When not yet bound, the play intent doubles as the bind intent and
				// onServiceConnected refreshes the bar; otherwise the bar is refreshed now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so it survives in the saved state
		// and is reapplied on recreation.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only acts when the time view is known; it leaves the view visible in case the blink stopped
	 * while hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.SAVE", null, this, Audio618518_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio618518_playlist.json");
		// The playlist is handed to the manager through a static slot, so it must be set before
		// the service starts and reads it.
		Audio618518_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell carrying the name, modes and owner, gives the manager the
	 * four resource array ids, and asks it to save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand()
	{
		// The application context keeps the intent independent of this activity instance.
		Intent intent = new Intent("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618518_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio618518/playlist_1064086_887273_618518";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio618518_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618518_track_files);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618518_track_titles);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618518_track_descriptions);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618518_track_types);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", "Audio618518_playlist.json");
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void showRefreshAction()
	{
		boolean progressStarted = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = true;
		}

		// If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		// replays it.
		startProgressPending = !progressStarted;
	}

	/**
	 * Collapses the progress action and drops any request still pending.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; otherwise it is removed and
		// refreshMenuItem is nulled so showRefreshAction cannot touch it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; any
	 * shuffle mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
			{
				saveListPosition();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.goto_current_track:
			{
				Toast.makeText(Audio618518.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// them after the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				String msg = "";
				// Share text prefers the service's now-playing text when it is prepared, skipping
				// the no_track placeholder, and appends the uri for url items.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl())
					{
						if (msg.length() > 0)
						{
							msg = msg + " ";
						}

						msg = msg + currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					// With no prepared service, the playlist's current item is formatted instead;
					// -1 means no current item and leaves the message empty.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						msg = formatNowPlaying(currentItem);
					}
				}

				// An empty message falls back to the app name, so the share intent always carries
				// text.
				if (msg.length() == 0)
				{
					String appName = AppInfo.getAppName(this, defaultColor);
					msg = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(intent);
				handled = true;
			}
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no position, so the item is left to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 first require permission to write system settings, then storage
		// permission, then call setAsSound. The group number is passed on as the permission
		// request code.
		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0)
							{
								String appName = AppInfo.getAppName(this, defaultColor);
								nowPlaying = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio618518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Remembers the item and opens the progress dialog (id 3); onPrepareDialog for that id
			// starts the metadata fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download-and-play builds a PendingIntent that plays this track in AudioService and
			// hands it to the cache service, so playback starts after the download finishes.
			// Without a bound cache service, the same request goes out as a DOWNLOAD intent.
			case AudioListAdapter.DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from RequestCodeGenerator.
						// PendingIntents that differ only in extras are otherwise treated as
						// equal, and with flags 0 an existing one would be returned with its old
						// extras.
						int requestCode = RequestCodeGenerator.next();
						String title = audioItem.title;
						Intent playTrackIntent = new Intent("com.mivorio.dev887273.app1064086.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TRACK_INDEX", itemId);
						playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);

						if (playlist != null)
						{
							playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_ID", playlist.id);
						}

						playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_MANAGER_PREFIX", Audio618518_PlaylistManager.getKeyPrefix());

						if (title != null && !title.isEmpty())
						{
							playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.TITLE", title);
						}

						// Pass load Intent
						Intent loadIntent = Audio618518_PlaylistManager.createLoadIntent(this, "Audio618518_playlist.json");
						// Carries a PendingIntent for the manager's load request for the same
						// playlist file.
						playTrackIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
						if (playTrackPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playTrackPendingIntent);
							}
							else
							{
								Intent cacheServiceIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
								startService(cacheServiceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;

			// Like download-and-play but without autoplay; live streams and non-downloadable items
			// are skipped.
			case AudioListAdapter.DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case AudioListAdapter.CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case AudioListAdapter.PLAY:
			case AudioListAdapter.RESUME:
			{
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case AudioListAdapter.PAUSE:
			{
				boolean pause = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
						if (isPlayingThisPlaylist)
						{
							boolean sameTrackIndex = playlist.isCurrentIndex(itemId);
							if (sameTrackIndex)
							{
								pause = true;
							}
						}
					}
				}

				if (pause)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case AudioListAdapter.STOP:
			{
				boolean stop = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
						if (isPlayingThisPlaylist)
						{
							boolean sameTrackIndex = playlist.isCurrentIndex(itemId);
							if (sameTrackIndex)
							{
								stop = true;
							}
						}
					}
				}

				if (stop)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case AudioListAdapter.RESTART:
			{
				boolean itemChanged = false;
				if (audioService != null && playlist != null)
				{
					// If the item is this playlist's current track in the service, playback seeks
					// back to 0. In both branches the cache record's size is reset to 0 when the
					// cache service is bound, and the list is redrawn.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
						}

						itemChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
						itemChanged = true;
					}

					if (itemChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes the cached copy directly through the bound service, or through a DELETE
			// intent otherwise.
			case AudioListAdapter.DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent cacheServiceIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", audioItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				break;

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every decoded group reports the item as handled, even when its guards stopped it from
		// doing anything.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it shows; otherwise the
		// last stored value is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records the pending request, then checks storage permission. If it is granted, the sound is
	 * set at once and the pending values are cleared. If a rationale is due, a dialog asks first
	 * and OK requests the permission. Otherwise the permission is requested directly. The grant
	 * result arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = position;

		int requestCode = pendingPermissionRequest;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio618518.this, permission))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int clickedButton)
					{
						switch (clickedButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest is read when OK is tapped, so it must
								// not change while the dialog shows.
								ActivityCompat.requestPermissions(Audio618518.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showChoiceDialog(message, dialogClickListener, cancelListener);
				return;
			}

			String permissions[] = {permission};
			ActivityCompat.requestPermissions(Audio618518.this, permissions, requestCode);
		}
		else
		{
			// Set ringtone
			switch (requestCode)
			{
				// These cases repeat the mapping in onRequestPermissionsResult, for the path where
				// permission was already held.
				case 1:
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen for this package's write-settings grant with request code 50;
	 * onActivityResult rechecks the grant and continues into requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int clickedButton)
			{
				switch (clickedButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev887273.app1064086"));
						startActivityForResult(permissionIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showChoiceDialog(message, dialogClickListener, cancelListener);
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Is permission granted?
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including denials and codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// The flow continues only when both pending values survived; a cancelled
					// dialog will have reset them to -1.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads the content ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Id 3 is an indeterminate progress dialog shown while metadata loads; id 2 is the info dialog
	 * built on trackInfoView. removeDialog throws a managed dialog away, so the next showDialog
	 * builds it again here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String msg = getString(R.string.getting_track_info);
				progressDialog.setMessage(msg);
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch and removes the dialog; nothing
				// happens if no task was started.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Id 2 fills the info dialog's title and five optional sections, hiding the heading, rule and
	 * text of any empty section. Id 3 starts the metadata fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// A missing title shows the track_has_no_title text instead of an
							// empty line.
							String text = trackInfoTitle;
							if (text == null || text.length() == 0)
							{
								text = getString(R.string.track_has_no_title);
							}

							titleText.setText(text);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
							}
							else
							{
								return;
							}

							// The scroll is posted so it runs after layout, once the description
							// has been measured; trackInfoScrollY comes from the saved state or is
							// 0 for a new dialog.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				if (pendingTrackInfoItem != null)
				{
					AudioItem item = pendingTrackInfoItem;
					// Live streams use ItemMetadataTask, unless the uri matches lastBadHtml, in
					// which case empty metadata is shown at once. Other items use
					// AssetMetadataTask for bundled assets or StreamMetadataTask otherwise.
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfo(item.uri))
						{
							pendingTrackInfoItem = item;
							// Listener callbacks may arrive off the main thread, so dialog and
							// toast work is posted to uiHandler.
							ItemMetadataTask metadataTask = new ItemMetadataTask(item, new TrackInfoListener()
							{
								@Override
								public void onCancelled()
								{
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}

								@Override
								public void onError(AudioItem item)
								{
									pendingTrackInfoItem = item;

									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Display error message
											removeDialog(3);
											String error = getString(R.string.could_not_download_file);
											Toast.makeText(Audio618518.this, error, Toast.LENGTH_LONG).show();
										}
									});
								}

								@Override
								public void onMetadataLoaded(AudioItem item, TrackMetadata metadata)
								{
									trackInfoTask = null;
									// The identity check drops a result for an item that is no
									// longer pending, for example after a cancel or a newer
									// request.
									if (pendingTrackInfoItem == item)
									{
										showTrackInfo(item, metadata);
									}
								}
							});
							trackInfoTask = metadataTask;

							metadataTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onCancelled()
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}

							@Override
							public void onError(AudioItem item)
							{
								pendingTrackInfoItem = item;

								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Display error message
										removeDialog(3);
										String error = getString(R.string.could_not_get_metadata);
										Toast.makeText(Audio618518.this, error, Toast.LENGTH_LONG).show();
									}
								});
							}

							@Override
							public void onMetadataLoaded(AudioItem item, TrackMetadata metadata)
							{
								trackInfoTask = null;
								if (pendingTrackInfoItem == item)
								{
									showTrackInfo(item, metadata);
								}
							}
						};

						// Asset items are opened from the APK's assets; a failure to open clears
						// the pending state and replaces the progress dialog with an error toast.
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(item, listener);
							trackInfoTask = assetTask;

							try
							{
								String filename = item.uri;
								// With assetsFolder "audio" and uri "a.mp3" the asset opened is
								// "audio/a.mp3"; a null or empty folder leaves the uri as is.
								String assetsPath = playlist.assetsFolder;
								if (assetsPath != null && !"".equals(assetsPath))
								{
									filename = assetsPath + "/" + filename;
								}

								AssetFileDescriptor fd = getAssets().openFd(filename);
								assetTask.execute(fd);
							}
							catch (IOException error)
							{
								error.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Display error message
											removeDialog(3);
											String error = getString(R.string.could_not_get_metadata);
											Toast.makeText(Audio618518.this, error, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(item, listener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else if (uiHandler != null)
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed on the next loop pass.
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});

					return;
				}
				else
				{
					return;
				}
				break;
		}
	}

	/**
	 * True for a non-null uri that differs from the last one recorded in lastBadHtml.
	 */
	private boolean isNewTrackInfo(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch at once. Then, on the main thread, it replaces the progress dialog
	 * with the info dialog, building the fields that onPrepareDialog reads.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");

					// TrackMetadata.empty() is compared by identity, so only that exact instance
					// counts as no metadata.
					boolean noMetadata = metadata == null || metadata == TrackMetadata.empty();
					if (!noMetadata)
					{
						if (metadata.getTitle().length() > 0)
						{
							// With metadata title "Now On Air", the dialog title becomes the item
							// title, a blank line, then "Now On Air".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The status section has five lines: online or offline, current listeners
						// out of capacity, peak listeners, maximum listeners and bitrate, joined
						// with the platform line separator.
						String online = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String shoutcast = online + lineSeparator;

						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerCapacity);
						shoutcast += currentListeners + lineSeparator;

						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += peakListeners + lineSeparator;

						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += maxListeners + lineSeparator;

						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcast += bitrate;

						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track-info request before its info is shown.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Removing rather than dismissing means the next showDialog(2) rebuilds the dialog and its
	 * trackInfoView.
	 */
	void hideTrackInfoDialog()
	{
		removeDialog(2);
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service, carrying over the service's
	 * current track and playback state. If the service holds an unrelated playlist, it returns
	 * without touching the service.
	 */
	private void applyServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginMerge();
				// When the service's playlist is not identical to the activity's, the current
				// track is located again in the new list. For example, if the service index is 3
				// but its item no longer sits at 3, indexOf and then indexOfUri find it, say at 5,
				// and the new list's cursor moves to 5.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so rows show the service's real state in the new
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service had no playlist, or after the merge above.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev887273.app1064086.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces the
	 * current one, and a missing file triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is swapped, because it compares the service against
				// the previous playlist.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				// Save shuffle and repeat modes from current playlist
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// Retrieve loaded playlist
				Playlist loaded = Audio618518_PlaylistManager.getCurrentPlaylist();
				// Without a loaded playlist, nothing changes.
				if (loaded == null)
				{
					return;
				}
				else
				{
					playlist = loaded;
				}

				playlist.repeatMode = currentRepeatMode;
				playlist.shuffleMode = currentShuffleMode;

				// applyServicePlaylist may already hand the playlist to the service; the
				// updateService branch below repeats the hand-over for a service that had none or
				// an equivalent one.
				applyServicePlaylist(playlist);

				refreshAdapter();

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

				// The loaded playlist, now carrying the current modes, is written back through the
				// manager.
				savePlaylist();

				if (updateService)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}

				updatePlayerUi();

				if (audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be used, so the playlist is built again from the resource
				// arrays.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				// Save shuffle and repeat modes from current playlist
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// Retrieve loaded playlist
				Playlist loaded = Audio618518_PlaylistManager.getCurrentPlaylist();
				// The expanded playlist is not saved here, because startPlaylistExpand asked the
				// manager to save after expanding.
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					applyServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The progress action is hidden even when no playlist arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stat = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS");
				if (stat != null)
				{
					// valueOf throws IllegalArgumentException for an unknown status name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch (status)
					{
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
	 * A LOADED broadcast means the cache records are ready, so cache states are reconciled again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.mivorio.dev887273.app1064086.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheSync();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask for the records as they are now, in place of one still running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		// activity is set before execute, because doInBackground reads the playlist and services
		// through it. The cancelled task stops at its next isCancelled check.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Mirrors service broadcasts into the control bar and the list, but only while the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are dropped before the action is
			// inspected.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev887273.app1064086.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.STATE");
				intent.getIntExtra("com.mivorio.dev887273.app1064086.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string, so the service must always
				// include a valid STATE extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					// updatePlayerUi reloads duration and position and restarts progressUpdater.
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// While preparing, the pause button shows and the bar resets, so the user can
					// cancel before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The seek bar may have been nulled by onStop, so it is looked up again.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// On stop the title is blanked, except when it already shows the no_track
						// placeholder.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so row icons follow the playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra moves the bar to 0.
					int position = intent.getIntExtra("com.mivorio.dev887273.app1064086.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a non-empty text is
				// replaced by "", unless the title already shows no_track. This matches the
				// Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev887273.app1064086.broadcast.ERROR".equals(action))
			{
				// Service errors are shown in the title line rather than as a toast.
				String msg = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with live playback, on a background
	 * thread. It returns whether any record changed so onPostExecute can redraw the list. It reads
	 * the activity's fields directly and relies on onStop cancelling it before those references
	 * are dropped.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be set before execute; startCacheSync does this.
		 */
		Audio618518 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When the cache cannot be kept, every cached record is marked uncached; when
				// downloads are not allowed, QUEUED items stay queued.
				final boolean cacheUsable = ConnectivityUtil.canKeepCache();
				final boolean downloadAllowed = ConnectivityUtil.canDownload();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for the current track when the service plays
					// another playlist, so no item counts as current.
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (activity.audioCacheService.isKnown(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// A record marked cached whose file is gone is marked uncached. A
							// record in DOWNLOADED state that is not yet marked cached is marked
							// cached if its file exists, or reset to NONE otherwise.
							if (cacheItem.cached)
							{
								boolean ok = cacheUsable && activity.isCacheFileExists(cacheItem.fileName);
								if (!ok)
								{
									activity.audioCacheService.setItemCached(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
							{
								boolean ok = cacheUsable && activity.isCacheFileExists(cacheItem.fileName);
								if (ok)
								{
									activity.audioCacheService.setItemCached(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.NONE);
								}

								changed = true;
							}

							// QUEUED downloads are restarted when downloading is allowed. PLAYING
							// or STREAMING records that are not the current track of this playlist
							// are set to STOPPED.
							CacheItem.CacheItemState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									// Restart queued downloads
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentTrack))
							{
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.STOPPED);
								changed = true;
							}
						}

						// The current track's record follows the service each pass: STREAMING or
						// PLAYING while playing, PAUSED while paused. Each such pass reports a
						// change.
						if (isPlayingThisPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.PLAYING);
								}

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the file checks run; no playback state is
					// touched.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;

						if (activity.audioCacheService.isKnown(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A cached record whose file still exists is skipped; otherwise it is
							// marked uncached.
							if (cacheItem.cached)
							{
								boolean ok = cacheUsable && activity.isCacheFileExists(cacheItem.fileName);
								if (ok)
								{
									continue;
								}

								activity.audioCacheService.setItemCached(fromUri, false);
							}
							else
							{
								// Only DOWNLOADED records are checked; any other state is left as
								// it is.
								if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
								{
									continue;
								}

								boolean ok = cacheUsable && activity.isCacheFileExists(cacheItem.fileName);
								if (ok)
								{
									activity.audioCacheService.setItemCached(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.NONE);
								}
							}

							// Reached only after a record was updated, since the unchanged cases
							// continue the loop above.
							changed = true;
						}
					}
				}
			}

			return changed;
		}
	}
}
