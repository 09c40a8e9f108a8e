/*
 * Runs playlist work (loading from a file, expanding with items from string-array resources,
 * saving to a file) as queued intents on the IntentService worker thread, one at a time. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in the static current field, which expand and save then read. Cancellation arrives through
 * onStartCommand on the main thread and is seen by the worker through the cancelled flag and the
 * loader and expander objects.
 */
package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio618520_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the action strings and the preferences file name; getActionPrefix returns this
	 * same text followed by "PlaylistManager.".
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev887273.app1064086.Audio618520.";
	// extras are keyed without the "Audio618520." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev887273.app1064086.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";

	private static final String ACTION_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared by saveStatus and the static readStatus, so any ContextWrapper in the app reads the
	 * status the service last wrote.
	 */
	private static final String PREF_FILE_NAME = PACKAGE_PREFIX + "PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, running on the main
	 * thread, can cancel the work the worker thread is doing.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Static, so it outlives each service instance; expand and save both start from it, and
	 * setCurrent and getCurrent let other code replace or read it.
	 */
	private static Playlist current;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	public Audio618520_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio618520_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} to load a playlist, but does not start the service.
	 * 
	 * @param context context in which the intent will be created, cannot be {@code null}
	 * @param filename name of the file that lists the audio items
	 * @return an intent that specifies an action, filename and maximum age
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio618520_PlaylistManager.ACTION_LOAD, null, context, Audio618520_PlaylistManager.class);
		intent.putExtra(Audio618520_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent never ends as STALE.
		intent.putExtra(Audio618520_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure. It sets NOT_FOUND, ERROR_LOADING or STALE, but leaves the
	 * status untouched when the loader reports cancelled or failed, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.Loader();
		if (loader == null)
		{
			return playlist;
		}
		
		try
		{
			// The time is taken before open(), so the file's age is measured from when loading
			// started.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if ((loader.isCancelled()) || (loader.hasFailed()))
			{
				return playlist;
			}
			
			long age = now - loader.timestamp;
			// The check applies only when maxAgeMillis is above 0. A timestamp in the future
			// (negative age) also counts as stale. Example: now 10000, timestamp 4000, max 5000
			// gives age 6000, which is over 5000, so the result is STALE and no playlist.
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the new playlist before onHandleIntent stores it in
			// current and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads what the service last committed, so a status such as LOADING stays in place until the
	 * next setStatus call. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS)))
		{
			// valueOf throws if the stored text is not a PlaylistStatus name; saveStatus only ever
			// writes status.name().
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev887273.app1064086.Audio618520.PlaylistManager.";
	}

	static void setCurrent(Playlist playlist)
	{
		current = playlist;
	}

	static Playlist getCurrent()
	{
		return current;
	}
	
	/**
	 * saves the playlist to the given file and broadcasts the result
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist (for example a SAVE before anything was
		// loaded), skips writing and goes straight to ERROR_SAVING.
		boolean invalid = (playlist == null) || (filename == null) || ("".equals(filename));
		
		if (!invalid)
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so that onDestroy sees it. onDestroy does not cancel it,
			// because the status is SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				invalid = true;
			}
		}
		
		if (invalid)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Sends the filename even when it is null or empty; broadcastError only adds it when
			// it is non-null.
			broadcastError(filename, null);
		}
	}

	/**
	 * sets the load status and stores it in the shared preferences
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is updated first, so a broadcast sent right after setStatus carries the new
		// status name.
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * broadcasts PLAYLIST_SAVED when the playlist has been saved
	 *
	 * @param filename
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes before returning, so a readStatus call that follows sees the new
				// value. The stored text is the enum name, which readStatus turns back with
				// valueOf.
				editor.commit();
			}
		}
	}

	/**
	 * broadcasts an error
	 * @param filename the name of the file when the error occurred, can be {@code null}
	 * @param playlistId the playlist id, can be {@code null}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is at call time, which is why every caller calls
		// setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * is the last known status expanding?
	 *
	 * @param context
	 * @return true if the current status is expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * is the last known status loading or expanding?
	 *
	 * @param context
	 * @return true if the current status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * is the last known status saving or expanding?
	 *
	 * @param context
	 * @return true if the current status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 * 
	 * Cancels a running or pending loader (unless saving) and expander.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left running. A loader that is opening or reading is stopped by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isOpening())))
		{
			loader.state = Playlist.Loader.LoadMode.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * handles the load, expand and save actions
	 * 
	 * @param intent the intent from {@link #startService(Intent)} or equivalent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		Playlist playlist;
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the maximum age defaults to 86400000 ms (24 hours).
			// createLoadIntent always sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation overrides the load result. Even a playlist that was read is dropped,
			// and the caller gets an error broadcast with CANCELLED_LOADING.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					current = playlist;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist original = current;
			if (original != null)
			{
				String playlistId = original.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename that is not "". A null
				// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the original's id and name and copies its title,
						// author, description and artwork. Only the items come from the four
						// resource arrays.
						expander = new Playlist.Expander(original.id, original.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = original.title;
							expander.author = original.author;
							expander.description = original.description;
							expander.artwork = original.artwork;
							playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after building because onStartCommand can cancel the expander from the
				// main thread while addItems is running. The id saved from the original is
				// reported.
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist before current is replaced by it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					current = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
				// SAVED or an ERROR with ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever current holds at this moment, which may be a loaded or an expanded
			// playlist.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(current, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The intent still goes to super and is queued,
	 * and onHandleIntent ignores it. stopSelf() asks the platform to stop the service, which leads
	 * to onDestroy.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.Loader.LoadMode.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
