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

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Every
 * status change is also stored in shared preferences, so other components can read it through the
 * static getStatus helpers. Cancel requests are acted on in onStartCommand rather than in the
 * queue.
 */
public class Audio618518_PlaylistManager extends IntentService {

    /**
     * An intent action to load a playlist file.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.LOAD";

    /**
     * An intent action to expand a playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.EXPAND";

    /**
     * An intent action to save a playlist to file.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.SAVE";

    /**
     * An intent action to cancel any running playlist operation.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.action.CANCEL";

    /**
     * Extra information relating to the playlist file name (String).
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILENAME";

    /**
     * Extra information relating to the playlist id (String).
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra information relating to the maximum age of a stored playlist in
     * milliseconds (long).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra information relating to the current playlist status (String).
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS";

    /**
     * Extra information identifying the files array resource to expand a
     * playlist with (int).
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra information identifying the titles array resource to expand a
     * playlist with (int).
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra information identifying the descriptions array resource to expand
     * a playlist with (int).
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra information identifying the track types array resource to expand
     * a playlist with (int).
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra information relating to whether the expanded playlist should be
     * saved after expanding (boolean).
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A broadcast action relating to a playlist being loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast action relating to a playlist failing to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast action relating to a playlist being expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast action relating to a playlist being saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast action relating to any failure of a playlist operation.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.broadcast.ERROR";

    /**
     * The loader for the current load or save operation or {@code null} if no
     * operation has been started.
     */
    private volatile Playlist.Loader loader;

    /**
     * The expander instance for the current expand operation or {@code null}
     * if no operation has been started.
     */
    private volatile Playlist.Expander expander;

    /**
     * The current playlist or {@code null} if one hasn't yet been loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it must stay
     * volatile. In this code it is only ever set to true.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast report it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio618518_PlaylistManager() {
        super("Audio618518_PlaylistManager");
    }

    /**
     * Utility method to create an Intent to load a playlist
     *
     * @param context the context in which the Intent will be used
     * @param fileName the file name of the playlist to access
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {

        // The explicit component makes sure only this service receives the request.
        final Intent result = new Intent(ACTION_LOAD, null,
                context, Audio618518_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, fileName);

        // 0 msecs disables the maximum age check
        result.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );

        return result;

    }

    /**
     * Loads the named playlist file.
     *
     * @param fileName the file name of the playlist file to load
     * @param maxAgeInMilliseconds the maximum permissible age for the
     * playlist to avoid being treated as stale. Set to {@code 0} or a
     * negative number to disable the age check
     * @return the playlist or {@code null} if the playlist couldn't be loaded
     * or was stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {

        // Returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader reports
        // cancellation or failure without throwing, it also returns null and leaves the status as
        // the caller set it (LOADING).
        Playlist result = null;

        // Replacing the field lets onStartCommand and onDestroy cancel this particular load.
        this.loader = new Playlist.Loader();

        if (this.loader != null) {
            try {

                // Open the playlist file.
                final long requestTimeMs = System.currentTimeMillis();
                this.loader.open(this, fileName);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Example: with a 24-hour limit (86,400,000 ms), a file stamped 25 hours
                    // before the request has an age of 90,000,000 ms and is stale. A negative age,
                    // meaning a timestamp later than the request, is also treated as stale.
                    final long ageMillis = requestTimeMs - this.loader.timestamp;

                    // Make sure we've not exceeded the maximum age of the
                    // file.
                    if (
                            maxAgeInMilliseconds > 0
                            && (
                                    ageMillis < 0
                                    || ageMillis > maxAgeInMilliseconds
                            )

                    ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;

    }

    /**
     * Retrieves the currently stored status for the playlist manager.
     *
     * @param context the context used to read the stored status
     * @see getCurrentPlaylist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored name matches no PlaylistStatus constant, for
        // example after a constant is renamed. The preferences file name must match the one used
        // in putStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (settings != null && settings.contains("STATUS")) {
            final String s = settings.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            );
            result = PlaylistStatus.valueOf(s);
        }

        return result;

    }

    /**
     * Gets the prefix shared by the Playlist Manager's actions and
     * broadcasts.
     *
     * @see getStatus
     * @see getCurrentPlaylist
     */
    public static String getKeyPrefix() {
        // Matches the start of the action and broadcast strings only. The EXTRA_ keys begin with a
        // different prefix.
        return "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param p the current playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves a playlist to file.
     *
     * @param playlist the playlist to save
     * @param fileName the file to save it to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
        // without touching any file.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader. While the status is SAVING, onDestroy leaves this loader
            // running.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the current playlist manager status and stores it in the
     * shared preferences.
     *
     * @param status the current playlist manager status
     * @see getStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the value is persisted, so a broadcastError call made right
        // after this sees the new status.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcasts the fact that a playlist has been saved.
     *
     * @param fileName the name of the playlist file that has been saved
     */
    private void broadcastPlaylistSaved(String fileName) {

        final Intent localIntent = new Intent();

        localIntent
                .setAction(BROADCAST_PLAYLIST_SAVED);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, fileName);

        // broadcastManager is assigned in onCreate, so this must not be called before the service
        // has been created. Delivery stays within the app process.
        this.broadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Stores a status value for the Playlist Manager.
     *
     * @param key the key of the status value
     * @param value the status value
     * @see getStatus
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = this.getSharedPreferences(
                "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on this worker thread. Once setStatus returns,
                // getStatus called from another component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a general error.
     *
     * @param fileName the name of the playlist file being processed when the
     * error occurred (if applicable)
     * @param playlistId a unique id for the playlist that the error is related
     * to (if applicable)
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent localIntent = new Intent();

        localIntent
                .setAction(BROADCAST_ERROR);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Return the current playlist manager status
        localIntent.putExtra(EXTRA_STATUS, this.status.name());

        // and also the playlist file name and playlist id, if appropriate
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Gets the current playlist managed by the
     * {@link Audio618518_PlaylistManager}.
     *
     * @return the current playlist or {@code null} if one has not yet been
     * loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist manager status indicates that an
     * expansion process is in progress which affects the current playlist.
     *
     * @param context the context used to read the stored status
     * @return {@code true} if a playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, which stays as last written even after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager status indicates that a
     * loading or expansion process is in progress which affects the current
     * playlist.
     *
     * @param context the context used to read the stored status
     * @return {@code true} if a playlist load or expansion is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager status indicates that a
     * save or expansion process is in progress which affects the current
     * playlist.
     *
     * @param context the context used to read the stored status
     * @return {@code true} if a playlist save or expansion is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Only an opening or reading load is cancelled here; a write in progress is allowed to
        // finish. An expander that is still pending or running is cancelled as well.
        if (
                this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isOpening() || this.loader.isReading())
        ) {
            this.loader.state = Playlist.Loader.LoadMode.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // The file name is required. A null or empty name gives ERROR_LOADING and an error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {

                final long maxAge;

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME
                );

                // Defaults to 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
                // absent. createLoadIntent always sends 0, which turns the age check off.
                maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L
                );

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {

                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // A cancel from any source discards the result, even a successfully loaded
                    // playlist. currentPlaylist is then left unchanged.
                    if (
                            !cancelled
                            && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())

                    ) {

                        if (playlist != null) {
                            if (playlist != null) {

                                final Intent localIntent = new Intent();

                                localIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);

                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // gets the playlist named in this broadcast.
                                currentPlaylist = playlist;

                                localIntent.putExtra(
                                        EXTRA_FILENAME,
                                        fileName
                                );

                                localIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id
                                );

                                this.broadcastManager.sendBroadcast(localIntent);

                            }
                        }
                        else {
                            // Broadcasts the result of the playlist manager's
                            // work.

                            final Intent localIntent = new Intent();

                            localIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Return the playlist manager status
                            localIntent.putExtra(EXTRA_STATUS, status.name());

                            // and also the playlist file name
                            localIntent.putExtra(EXTRA_FILENAME, fileName);

                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // Expanding requires a current playlist. Without one the result is ERROR_EXPANDING
                // with an error broadcast that carries no id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Audio618518_PlaylistManager
                        .currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;
                    // All four resource ids default to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException unless each extra is
                    // supplied.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );
                    final String saveFileName = intent.getStringExtra(
                            EXTRA_FILENAME
                    );
                    // An empty file name turns saving off. A null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                    );

                    final Playlist expandedPlaylist;

                    // A cancel that arrives before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {

                        final Resources res = this.getResources();

                        if (res != null) {

                            this.expander = new Playlist.Expander(
                                    playlist.id,
                                    playlist.name
                            );

                            if (this.expander != null) {

                                final String[] files = res.getStringArray(
                                        filesResId
                                );
                                final String[] titles = res.getStringArray(
                                        titlesResId
                                );
                                final String[] descriptions = res
                                        .getStringArray(
                                                descriptionsResId
                                        );
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesResId
                                );

                                // The expanded playlist takes its title, author, description and
                                // artwork from the current playlist. Its id and name are passed to
                                // the constructor.
                                this.expander.title = playlist.title;
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;

                                expandedPlaylist = this.expander.addItems(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();

                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Cancellation takes priority even if build() returned a playlist, and
                    // currentPlaylist is then left unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            final Intent localIntent = new Intent();

                            localIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );

                            this.broadcastManager.sendBroadcast(localIntent);

                        }

                        // Runs after the EXPANDED broadcast, so the status goes on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when the request is handled. If nothing is current,
                // savePlaylist reports ERROR_SAVING.
                final String saveFileName = intent.getStringExtra(
                        EXTRA_FILENAME
                );

                savePlaylist(currentPlaylist, saveFileName);

            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread as soon as a request is delivered, so a cancel reaches the active
     * loader or expander while the worker thread is still busy with earlier work. The cancel
     * intent is still passed on to super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.LoadMode.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Called without a start id, so the service stops even if other requests are still
                // queued.
                this.stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

}
