/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Progress is kept in a status value persisted to SharedPreferences, and results
 * go out as local broadcasts. A LOAD reads a file through Playlist.Loader, passes the result to
 * AudioService and stores it as the static current playlist. An EXPAND builds a larger playlist
 * from string-array resources through Playlist.Expander and can then save it, while a SAVE writes
 * the current playlist. EXPAND and SAVE therefore need an earlier successful LOAD, and CANCEL is
 * acted on in onStartCommand rather than in the queue.
 */
package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619524_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from main-thread callbacks, hence volatile; it always
	 * matches the value setStatus last persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by CANCEL and never reset here, so LOAD or EXPAND work handled afterwards by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance: set after a successful LOAD or EXPAND and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp; intents lacking this extra fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.LOAD", null, context, Audio619524_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio619524_PlaylistManager() {
		super("Audio619524_PlaylistManager");
	}
	
    /**
     * Returns null unless the file opens, is not cancelled or failed, and is fresh enough. For
     * example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge and
     * status becomes STALE. A timestamp in the future gives a negative age and is treated as stale
     * too.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if (loader != null) {
        	try {
				// Taken before open so that time spent opening does not add to the computed age.
				final long now = System.currentTimeMillis();
        		loader.open(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
	            		playlist = loader.read(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		
	            		// update the playlist in AudioService
	            		AudioService.onPlaylistLoaded(playlist);
					}
        		}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is caught ahead of its superclass IOException so a missing
        		// file is reported as NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return playlist;
	}
    
	/**
	 * Reads the persisted value, so other components can query state without an instance; gives
	 * UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
	public static String getActionPrefix() {
		return "com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/**
	 * A null playlist, a null or empty filename, or a write IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a successful write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist to write; because status is SAVING, onDestroy
			// leaves it alone.
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the preference before returning, so readStatus sees the new value right after
	 * this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is attached so receivers can tell which failure or cancellation
	 * ended the work; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so callers see busy during either step.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, which is safe because onCreate runs before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An open or read still in progress is marked cancelled, unless status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isOpening() || loader.isReading())) {
			loader.state = Playlist.Loader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME");
				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra
				// is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);	// defaults to 24 hours
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation outranks a loaded result. The playlist is then not made
					// current, though loadPlaylist has already handed it to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
		    			if (playlist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The playlist is set as current before the broadcast, so receivers
		    				// calling getCurrentPlaylist get the new one.
		    				Audio619524_PlaylistManager.setCurrentPlaylist(playlist);
		    				broadcastIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
		    				broadcastIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    			}
					}
					else {
						// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
						// the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
    		else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			final Playlist playlist = currentPlaylist;
    			if (playlist != null) {
			    	final String playlistId = playlist.id;
			    	// All four ids default to 0 and must name string-array resources for the
			    	// getStringArray calls below.
			    	final int filesResId = intent.getIntExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID", 0);
			    	final int titlesResId = intent.getIntExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	final String filename = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME");
			    	// A null filename passes the empty check; savePlaylist then rejects it and
			    	// reports ERROR_SAVING.
			    	final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] newFiles = resources.getStringArray(filesResId);
								final String[] newTitles = resources.getStringArray(titlesResId);
								final String[] newDescriptions = resources.getStringArray(descriptionsResId);
								final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist so the built
								// playlist keeps it alongside the added items.
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								newPlaylist = expander.addItems(newFiles, newTitles, newDescriptions, newTrackTypes).build();
			    			}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
					// The expander can be cancelled from onStartCommand or onDestroy while
					// building, so this check comes after build and drops a cancelled result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if (newPlaylist != null) {
						// AudioService learns of the expanded playlist before it becomes current
						// and is broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						
		    			// update the playlist in AudioService
		    			AudioService.onPlaylistExpanded(newPlaylist);
		    			if (newPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				Audio619524_PlaylistManager.setCurrentPlaylist(newPlaylist);
		    				broadcastIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    			}
						
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			}
    			else {
    				// Reached when EXPAND arrives before any successful LOAD.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.SAVE".equals(action)) {
    			// With no current playlist, savePlaylist ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME");
    			savePlaylist(currentPlaylist, filename);
    		}
            else if ("com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
    		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent handles queued intents one at a time, so CANCEL must act here on the main
        // thread to reach work already running. The intent is still passed to super afterwards,
        // and onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.Loader.LoadMode.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
