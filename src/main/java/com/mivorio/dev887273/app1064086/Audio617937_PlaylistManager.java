/*
 * Loads, expands and saves a playlist, one queued request at a time on the IntentService worker
 * thread. The current playlist lives in a static field that other classes reach through
 * getLoadedPlaylist and setLoadedPlaylist. onHandleIntent dispatches on the action string, and
 * each path records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so static helpers such as isLoading can read progress from any component. Results go out as
 * local broadcasts carrying filename, playlist id or status extras. An EXPAND request works on
 * whatever playlist was last loaded or set, and a SAVE request writes that same playlist, so one
 * of these must come first.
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

public class Audio617937_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance: an IntentService stops itself once
     * its queue is empty, and later instances still see this value.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because it is assigned on the worker thread and read or cancelled on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set to true on the main thread by a cancel request and read by the worker thread between
     * steps of a load or expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to preferences by setStatus and starts as UNKNOWN for each
     * new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio617937_PlaylistManager() {
        super("Audio617937_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
     * would default to one day, that is 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio617937_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader was cancelled or
     * failed. In the last two cases it sets no status, so the caller's LOADING remains. Example:
     * with a maximum of 86,400,000 ms and a file stamped 90,000,000 ms ago, the age exceeds the
     * limit and STALE is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // request rather than after the file is opened.
                long nowMilliseconds = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = nowMilliseconds - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMilliseconds > 0) {
                        if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Other services are told about the new playlist before onHandleIntent sends
                    // its own broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The preference file name is the action prefix
     * without its trailing dot, which must match putStatus. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The trailing dot matters: action and broadcast names are appended directly to it, and the
     * preference file name is formed by trimming it off.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev887273.app1064086.Audio617937.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from write ends up on that same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // This return is what keeps a successful save from reaching the error status
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field and the stored copy are updated together, so readStatus in other components
     * matches what this service reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // on this worker thread.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell which failure occurred from this extra, for example CANCELLED_LOADING
        // versus ERROR_SAVING.
        intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The send methods use this manager, so broadcasts can only be sent after onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save in progress complete
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isOpening() || loader.isReading())) {
                // The loader is cancelled by setting its state directly; a load that is opening or
                // reading then reports itself cancelled.
                loader.state = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
            final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
            final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than one day, or dated in the future, are
                // rejected as stale.
                long maxAgeMilliseconds = intent.getLongExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        60 * 60 * 24 * 1000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on success; a failed load
                            // leaves the previous one in place.
                            loadedPlaylist = playlist;

                            returnIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME",
                                    filename);
                            returnIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        // The status extra tells why loading failed, for example STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        returnIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS",
                                status.name());
                        returnIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once, so reassignments of the shared field during expansion
                // do not change the base used here.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String base_playlist_id = basePlaylist.id;

                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                // All four resource extras are needed: a missing one leaves 0, which is not a
                // valid resource id, and getStringArray then throws.
                int filesResID = intent.getIntExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME");
                // A null filename still passes this check, so the flag can be set, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(
                        "com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            expander.description = basePlaylist.description;
                            expander.artwork = basePlaylist.artwork;
                            expander.author = basePlaylist.author;
                            expander.title = basePlaylist.title;
                            expandedPlaylist = expander.addItems(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel that landed while the items were being built is reported even if build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, base_playlist_id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the base one, so later SAVE or EXPAND
                        // requests use it.
                        loadedPlaylist = expandedPlaylist;

                        returnIntent.putExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(returnIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers first see EXPANDED
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, base_playlist_id);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
                // loaded.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled immediately instead of waiting in the work queue
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
