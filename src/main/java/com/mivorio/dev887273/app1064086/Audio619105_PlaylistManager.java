package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An IntentService that loads, expands and saves playlists.
 * <p>
 * Broadcasts notifications of results to action
 * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_EXPANDED}, {@link #BROADCAST_PLAYLIST_SAVED} or
 * {@link #BROADCAST_PLAYLIST_ERROR}.
 * <p>
 * Example use:
 * </p>
 * <p>
 * Start loading of a playlist asynchronously:
 * </p>
 * <p>
 * 
 * <pre>
 * {@code Intent playlistManagerLoadIntent =
 *   Audio619105_PlaylistManager.createLoadIntent(this, filename);
 * startService(playlistManagerLoadIntent);}
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * Overrides {@link #onHandleIntent(Intent)} to perform I/O operations to
 * initially load a new {@link Playlist}, or to expand the current playlist and
 * optionally save it to file.
 * </p>
 * 
 * @see #BROADCAST_PLAYLIST_LOADED
 * @see #BROADCAST_PLAYLIST_NOT_LOADED
 * @see #BROADCAST_PLAYLIST_EXPANDED
 * @see #BROADCAST_PLAYLIST_SAVED
 * @see #BROADCAST_PLAYLIST_ERROR
 */

public class Audio619105_PlaylistManager extends IntentService
{

	/** Broadcast action implying success when a Playlist is loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast action implying failure to load a Playlist. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action implying success when a Playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action implying success when a Playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast action implying failure to load, expand or save a Playlist. */
	private static final String BROADCAST_PLAYLIST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Extras for ACTION_EXPAND: resource ids of four string arrays handed to
	 * Playlist.Expander.addItems. An absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_LOAD =
			getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
			getPackagePrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is kept in these preferences as well as in the field, so readStatus can answer
	 * callers that hold no reference to the running service.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev887273.app1064086.Audio619105.PlaylistManager";

	public static String getPackagePrefix()
	{
		return "com.mivorio.dev887273.app1064086.Audio619105.PlaylistManager.";
	}

	/**
	 * Shared by every instance and by static callers. It stays null until a load or expand
	 * succeeds or setCurrentPlaylist is called; ACTION_EXPAND and ACTION_SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;

	static Intent createLoadIntent(
			Context context,
			String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio619105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no staleness limit in loadPlaylist. Without this extra, onHandleIntent would
		// fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Asynchronously load, expand or save, or cancel a playlist load, expand or
	 * save operation.
	 * 
	 */
	public Audio619105_PlaylistManager()
	{
		super("Audio619105_PlaylistManager");
	}

	/**
	 * Handle the playlist processing intents delivered for the various actions.
	 * 
	 * @param intent
	 *            the Intent, not guaranteed to have a non-null action string.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
			
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// One day, or 86,400,000 ms, applies only when the extra is missing.
            	final long maxAgeMillisec =
            			intent.getLongExtra(
            					EXTRA_MAX_AGE_MILLISECS, 
            					TimeUnit.DAYS.toMillis(1));
                if (filename != null && !(""  .equals(filename)))
                {
                	Playlist result = 
                    		loadPlaylist(filename, maxAgeMillisec);
                	// A cancel can arrive while loadPlaylist runs. It is checked before the
                	// result, so any playlist built after the cancel is dropped and reported as
                	// CANCELLED_LOADING.
                	if (cancelled ||
                		(loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled()))
                    {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendErrorBroadcast(filename, null);
                    }
                	else if (result != null)
					{
						broadcastPlaylistLoaded(filename, result);
					}							
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells which
						// one.
						broadcastPlaylistNotLoaded(filename);
					}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			sendErrorBroadcast(filename, null);
                }
            }            
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist builtInPlaylist = 
            			Audio619105_PlaylistManager.getCurrentPlaylist();
            	// Expanding requires an earlier successful load or a setCurrentPlaylist call.
            	if (builtInPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            		return;
            	}
            	// Captured here so every error broadcast below can name the playlist.
            	String playlistId = builtInPlaylist.id;
            	final int filesResourceId =
            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResourceId =
            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResourceId =
            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResourceId = 
            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String outputFilename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test. If saving was requested, savePlaylist then
            	// reports ERROR_SAVING instead of writing.
            	final boolean doSave =
            			!("".equals(outputFilename)) &&
            			intent.getBooleanExtra(
            					EXTRA_SAVE_AFTER_EXPANDING, 
            					false);
            	Playlist result = null;
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, builtInPlaylist.id);
            		return;
            	}
            	else if (builtInPlaylist != null)
            	{
            		Resources resources = getResources();
            		if (resources != null)
            		{
            			// Kept in the field, not a local, so a cancel or onDestroy can reach it
            			// while addItems and build run.
            			expander = 
            					new Playlist.Expander(
            							builtInPlaylist.id,
            							builtInPlaylist.name); 
            			if (expander != null)
            			{
            				// All four ids must name existing arrays. Resources.getStringArray
            				// throws Resources.NotFoundException for an unknown id, including the
            				// default 0.
            				final String[] filenames =
            						resources.getStringArray(
            								filesResourceId);
            				final String[] titles =
            						resources.getStringArray(
            								titlesResourceId);
            				final String[] descriptions =
            						resources.getStringArray(
            								descriptionsResourceId);
            				final String[] types =
            						resources.getStringArray(
            								typesResourceId);
            				// Carried over from the current playlist so the expanded result keeps
            				// the same title, author, description and artwork.
            				expander.title = builtInPlaylist.title;
            				expander.author = builtInPlaylist.author;
            				expander.description = builtInPlaylist.description;
            				expander.artwork = builtInPlaylist.artwork;

            				result =
            						expander.
            							addItems(
            									filenames,
            									titles,
            									descriptions,
            									types).
            							build();
            			}
            		}
            	}
            	
            	// Cancellation wins over a result, because cancel() may land while build() is
            	// running.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, playlistId);
            	}
            	else if (result != null)
            	{
            		// Status is committed before the broadcast, so a receiver that calls
            		// readStatus already sees EXPANDED.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(result);
            		
            		broadcastPlaylistExpanded(result);

            		// Save only by explicit request
            		if (doSave)
            		{
            			// This runs after the EXPANDED broadcast. A failed save sends its own
            			// error broadcast and does not undo the expansion.
            			savePlaylist(result, outputFilename);
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	final String outputFilename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or a null or empty filename ends as ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(getCurrentPlaylist(), outputFilename);
                
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

	/**
	 * This runs on the main thread before the intent is queued. That lets ACTION_CANCEL reach a
	 * job that is running now instead of waiting behind it. The intent is still passed on to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = 
				intent != null ? intent.getAction() : null;
		// Cancellable commands
		if (intent != null && ACTION_CANCEL.equals(action))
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
			// stopSelf leads to onDestroy, which flags any loader or expander that is still running
			// a second time.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 
	 * @param filename
	 *            a reference to a resource in assets/ or a file name
	 * @param maxAgeMillisec
	 *            how old a playlist file can be before considered stale;
	 *            zero or less means no limit
	 * @return loaded Playlist or null if could not open.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisec)
	{
		Playlist result = null;
		
    	// Stored in the field so onStartCommand can mark it CANCELLED during open.
    	loader = new Playlist.Loader();
        if (loader != null)
        {
			try
			{
				// The time is read before open, so the time spent opening does not count
				// toward the age.
				final long now =
						System.currentTimeMillis();
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
                {
				
					final long age = now - loader.timestamp;
					
					// Example: with a limit of 86,400,000 and a file modified 25 h ago, age is
					// 90,000,000, so the file is STALE. A negative age, meaning a modification
					// time in the future, is also STALE. Both cases return null.
					if (maxAgeMillisec > 0L && (age < 0 || age > maxAgeMillisec))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
                }
			}
			catch (FileNotFoundException e)
			{
				// Returns null, so the caller broadcasts NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				// Caller can decide how to deal with this
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String outputFilename)
	{
		if (playlistToSave == null ||
			outputFilename == null ||
			"".equals(outputFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(outputFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load. onDestroy does not cancel a loader while
			// status is SAVING.
			loader =
					new Playlist.Loader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFilename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(outputFilename, null);
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager =
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // A load still in progress is stopped. A save is left to finish.
        if (status != PlaylistStatus.SAVING &&
        	loader != null && (loader.isOpening() || loader.isReading()))
        {
	        // Stop a load that is still in progress; a save is left to finish.
	        loader.state = Playlist.Loader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	private void broadcastPlaylistLoaded(
			String filename,
			Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * The filename and id extras are added only when non-null. Receivers must handle either one
	 * being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						PREFS_NAME,
						MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(
					prefs.
						getString(
								STATUS_KEY, 
								PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private static final String STATUS_KEY =
			"STATUS";

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = 
					prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit rather than apply writes synchronously, so the new value is stored before
				// any broadcast that follows it.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			   playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus ==  PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

}
