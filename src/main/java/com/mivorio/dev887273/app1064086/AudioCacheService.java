/*
 * Keeps an in-memory map of audio cache items, keyed by source URI and tied to a named cache file,
 * and drives separate downloader, saver, loader and updater services through local broadcasts.
 * Calls such as enqueueDownload start the FileDownloader; its broadcasts return to
 * FileDownloaderReceiver, which updates item states, the progress notification, the set of pending
 * keys and a count of active downloads. When that count falls to zero the map is saved if it
 * changed and the foreground notification is removed. Changing the cache file saves the current
 * map, then loads the new one, and the loader's LOADED broadcast installs the result. Maps are
 * shared with the other components through a static registry keyed by file name, and every
 * receiver must be registered in onCreate before any result can be handled.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background Service for initiating download, and monitoring progress of audio
 * files which are intended to be cached.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide map from cache file name to its AudioCacheMap, shared by all service instances.
     * It is created lazily by registerCache, and a ConcurrentHashMap is used so lookups from other
     * components need no extra locking. startSaver registers a map here and then passes only the
     * file name to the saver, so findCache is how that map is reached by name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Package-visible accessor for the capacity passed to every AudioCacheMap this class creates:
     * the field initializer, onCreate and switchCurrentFile.
     */
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }
    /**
     * Turns a map's delete outcome into a local broadcast: DELETED with key and path on success,
     * otherwise an ERROR broadcast whose message names the path. It is attached to each map that
     * becomes current and detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run before onCreate, so this map exists but has no status listener yet.
     * onCreate attaches statusCallback and replaces the map only if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Empty means no cache file has been chosen. setCurrentFile treats that case specially,
     * copying the existing entries into the new file's map instead of saving them first.
     */
    private String currentFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond timestamps compared by hasChanges. lastChangeTime is set by statusCallback and
     * after loads and merges; lastSaveTime only when the saver reports SAVED. Example: a change at
     * 1000 and a SAVED at 1500 give no changes, and a further change at 2000 gives changes again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of a file whose load should follow the current save. The saver receiver starts it after
     * SAVED, ERROR or CANCELLED, and startLoader or the LOADED handler clear it when they handle
     * that name.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in progress. startSaver drops a second request for the same name, and the
     * saver receiver accepts only results carrying this name, then resets it to empty so the same
     * file can be saved again.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, used like savingFileName: startLoader skips a duplicate start,
     * and the loader receiver matches results against it. Merge loads started by
     * mergeAndDeleteFile do not set it.
     */
    private String loadingFileName;
    /**
     * Optional outside listener. statusCallback forwards each change to it after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusListener statusListener;
    /**
     * Status listener installed on the current map. Each reported change stamps lastChangeTime,
     * which makes hasChanges true until the next completed save, then broadcasts the new state and
     * finally forwards it to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheItemState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(cacheKey, newState);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, newState);
            }
        }
    };
    /**
     * Counts downloads started with the foreground notification. The terminal handlers decrement
     * it and clamp it at zero; reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys queued or reported downloading and not yet finished. The set is reset to null whenever
     * it becomes empty, which is why isPending and the removal code check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call adds one to activeDownloads. All calls use the same notification id, so repeated
     * starts update one notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification once and reuses it, so the progress handler can change text and
     * progress on the same builder. The "audio_cache" channel id must match the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name. The name need not be currentFileName; the
     * SAVE_CACHE command can pass another name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }
    
    /**
     * Stores a persistent flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name, for example "notfound_a.cache" for "a.cache". mergeAndDeleteFile reads it
     * back through isNotFound so it does not retry a file that was already merged or found
     * missing. apply() writes asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the stored not-found flag. It is false for null or empty names and for names that
     * were never marked.
     */
    private static boolean isNotFound(Context context, String cacheFileName) {
        boolean notFound = false;
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        return notFound;
    }

    /**
     * Creates the ArraySet on first use. A key added by enqueueDownload and again by a DOWNLOADING
     * broadcast is held once, because sets ignore duplicates.
     */
    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles the downloader's broadcasts. A broadcast concerns this service when its cache file
     * name equals currentFileName or when the current map knows the key. DOWNLOADED results for
     * other files are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was enqueued while the current file was active;
            // enqueueDownload stamps that name into the request.
            boolean currentCacheFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            // The DOWNLOADING test is a separate if. Its action matches none of the later else-if
            // branches, so only this block runs for it.
            if ("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheFile || currentCache.isKnown(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH");
                        // The state change reaches statusCallback and sends STATUS_CHANGE before
                        // the DOWNLOADING broadcast below.
                        currentCache.setItemState(key, CacheItem.CacheItemState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheFile || currentCache.isKnown(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH");
                        // The cached flag is set before the state change, so a listener reacting
                        // to DOWNLOADED already finds the item cached.
                        currentCache.setItemCached(key, true);
                        currentCache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the AUTOPLAY flag is set
                        // and an intent was supplied. A PendingIntent that has since been
                        // cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT");
                            if (null != playIntent) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // couldn't execute intent - ignore
                                }
                            }
                        }
                        // Evaluated before the key leaves the pending set, because isPending would
                        // return false afterwards.
                        boolean decrementDownloads = currentCacheFile || isPending(key);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementDownloads) {
                            // The count is clamped at zero so extra terminal broadcasts cannot
                            // drive it negative. The last finishing download saves unsaved changes
                            // and removes the notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!currentCacheFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // The new Intent is explicitly addressed to AudioCacheUpdater with the
                            // SET_DOWNLOADED action. The original extras are copied first, then
                            // file name, key and path are written over them.
                            // startForegroundService obliges the updater to call startForeground
                            // soon after starting on Android O and later.
                            Intent updaterIntent = new Intent("com.mivorio.dev887273.app1064086.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev887273.app1064086.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev887273.app1064086.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev887273.app1064086.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheFile || currentCache.isKnown(key)) {
                        // Both byte counts default to 0 when absent. The notification text is the
                        // last path segment: "/x/cache/song.mp3" gives "song.mp3". Backslash is
                        // tried only when there is no slash, and a path with neither separator is
                        // used whole.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev887273.app1064086.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev887273.app1064086.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH");
                        if (null != path) {
                            fileName = path;
                            int separatorIndex = fileName.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = fileName.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                fileName = fileName.substring(separatorIndex + 1);
                            }
                        }
                        // A determinate progress bar, with max and current taken from the
                        // downloader. Notifying with the foreground notification's id updates that
                        // same notification in place.
                        getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = getNotificationBuilder().build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheFile || currentCache.isKnown(key)) {
                        // The CANCELLED state is recorded for any relevant key, but the pending
                        // set and counter change only for downloads of the current file or keys
                        // this service marked pending.
                        currentCache.setItemState(key, CacheItem.CacheItemState.CANCELLED);
                        if (currentCacheFile || isPending(key)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheFile || currentCache.isKnown(key)) {
                        currentCache.setItemState(key, CacheItem.CacheItemState.ERROR);
                        // A non-empty downloader message is sent on in the FILE extra of an ERROR
                        // broadcast. Without one, broadcastError sends the ERROR action with an
                        // empty FILE. Counter handling then matches the CANCELLED branch.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentCacheFile || isPending(key)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only with a non-empty name, a non-null map, and no save of that same name already
     * running. The map is registered under the name before the saver starts, and savingFileName is
     * set first so the saver's result broadcast can be matched.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Uses the same duplicate guard as startSaver, based on loadingFileName. The loader is a plain
     * started service. Starting the load consumes a matching pendingFileName so the saver receiver
     * does not start it again.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * With an empty currentFileName, startSaver's guard makes this a no-op even when there are
     * changes.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Handles results for downloads that were routed to another cache file. Only keys still
     * pending change the pending set and the counter. SAVED also broadcasts DOWNLOADED to clients,
     * while CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT");
                        if (null != playIntent) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // couldn't execute intent - ignore
                            }
                        }
                    }
                    // isPending being true guarantees pendingDownloads is non-null, so the removal
                    // below needs no null check.
                    boolean decrementDownloads = isPending(key);
                    if (decrementDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // Both branches broadcast DOWNLOADED; only a pending key also counts
                        // toward ending the foreground state.
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the save named in savingFileName; results for any other name are
     * ignored. Each accepted outcome clears savingFileName and then starts a waiting load, if any.
     * Only SAVED stamps lastSaveTime, so after ERROR or CANCELLED hasChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED result either completes a merge started by
     * mergeAndDeleteFile or installs the map for the current file. Errors from merge loads are not
     * reported, and FILE_NOT_FOUND for a merge marks the file so it is not tried again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.MERGE_AND_DELETE", false)) {
                        boolean merge = false;
                        // A merge into the current file itself is skipped, and nothing happens
                        // unless the loaded map is registered under the merged file's name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = findCache(fileName);
                            if (null != cache) {
                                merge = true;
                                // The loaded map takes over as current, so it needs this service's
                                // listeners. The old current map's entries are merged into it
                                // unless the two are the same object.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusCallback;
                                if (cache != currentCache && null != currentCache) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // The merged map is registered under the current file's name, not
                                // the merged file's name, because it now represents the current
                                // file.
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously through
                                // FileDeleteTask, and its result is discarded.
                                final File cacheFileToDelete = getFileStreamPath(fileName);
                                String cachePath = cacheFileToDelete.getAbsolutePath();
                                if (cacheFileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.ResultListener() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    // the outcome of deleting the merged cache file is not used
                                                }
                                            });
                                    deleteTask.execute(cachePath);
                                }
                                // Marking the file and removing its registry entry means later
                                // mergeAndDeleteFile calls for this name return early and
                                // findCache no longer returns the merged map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (null != cacheRegistry) {
                                    cacheRegistry.remove(fileName);
                                }
                            }
                        }
                        // The merge changes entries without a status change of its own, so
                        // lastChangeTime is stamped directly to make the merged map count as
                        // unsaved.
                        if (merge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a load of the current file is installed. switchCurrentFile with
                        // copyCurrent finds the map registered under the name and makes it
                        // current, merging the previous map into it only when they are different
                        // objects. lastChangeTime is stamped so the result is saved later.
                        if (fileName.equals(currentFileName)) {
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.MERGE_AND_DELETE", false) &&
                        (fileName != null && fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * An empty name is ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values with a NullPointerException.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (null == cacheRegistry) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (null != cacheRegistry) {
                if (null != cache) {
                    cacheRegistry.put(cacheFileName, cache);
                } else {
                    cacheRegistry.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for an unknown
     * name.
     */
    public static AudioCacheMap findCache(String cacheFileName) {
        AudioCacheMap result = null;
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (null != cacheRegistry) {
                result = cacheRegistry.get(cacheFileName);
            }
        }
        return result;
    }

    /**
     * With no registered map, a new map, holding the current map's entries when copyCurrent is
     * set, is registered under fileName before the loader starts. The LOADED handler later finds
     * it through findCache. currentFileName is set last, after currentCache is in place.
     */
    private void switchCurrentFile(String fileName, boolean copyCurrent) {
        AudioCacheMap cache = findCache(fileName);
        if (null == cache) {
            // The old map is kept in a local so its entries can still be copied after the field
            // points at the new map.
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (copyCurrent && null != previous) {
                currentCache.mergeFrom(previous);
            }
            // statusCallback is attached only after the copy has been made.
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            if (copyCurrent && null != currentCache && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Registers the current map under its name before saving. setCurrentFile calls this before
     * switchCurrentFile so the old map is saved under the old name while currentFileName still
     * holds it.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    ////////////////////////
    // AudioCacheApi Implementation

    /**
     * Sets the cache file whose map is used by the service.  If this is already the
     * current file no action is performed.  The current map is saved first when a
     * current file is set.  If no map is registered for the new file, a new map is
     * created and the file is loaded into it.
     *
     * @param fileName the file name from which to load the current file.
     */
    public final void setCurrentFile(String fileName) {
        // Example: with currentFileName empty and fileName "a", the existing entries move into
        // "a"'s map with no save. With current "a" and fileName "b", "a" is saved, then "b" is
        // switched to without copying. When currentCache is null, as after onDestroy, the switch
        // happens without a save or copy.
        if (fileName.length() > 0) {
            if (null != currentCache) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (null == currentFileName || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Sets the size of the specified item.
     *
     * @param key  key whose size is to be updated.
     * @param size size to be associated with the key
     */
    public final void setItemSize(String key, int size) {
        // Like the setters and getters that follow, this is a no-op once onDestroy has cleared
        // currentCache.
        if (null != currentCache) {
            currentCache.setItemSize(key, size);
        }
    }

    /**
     * Sets the state of the key.
     *
     * @param key   key whose state is to be set
     * @param state new state of the specified key.
     */
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (null != currentCache) {
            currentCache.setItemState(key, state);
        }
    }

    /**
     * Sets the size and state of the specified item.
     *
     * @param key   key whose size is to be updated.
     * @param size  size to be associated with the key.
     * @param state new state to be associated with the key.
     */
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        if (null != currentCache) {
            currentCache.setItemSizeAndState(key, size, state);
        }
    }

    /**
     * Sets whether the specified item is cached.
     *
     * @param key    key whose flag is to be updated.
     * @param cached specifies whether the item is cached
     */
    public final void setItemCached(String key, boolean cached) {
        if (null != currentCache) {
            currentCache.setItemCached(key, cached);
        }
    }

    /**
     * Enqueues a file download and updates the state of a specified item to queued.
     * If the file is already in the cache and overwrite is not set, the item is marked
     * ready and an Intent indicating that the file is already in the cache is broadcast.
     *
     * @param key       key of item to download
     * @param overwrite if set to true, then the download is performed even if the file already exists
     * @param autoplay if true then the autoplayIntent should be executed once downloaded
     * @param autoplayIntent an Intent to be executed when the download completes, as long as autoplay is set to TRUE
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true without queuing it again. The foreground
        // notification is started only for a download that is queued.
        if (isPending(key)) {
            return true;
        }
        if (null != currentCache && key != null && key.length() > 0) {
            // A download is needed when overwrite is set, when the item is not cached, or when its
            // recorded file is missing from storage, for example a cached item whose file was
            // deleted outside the app. Short-circuiting means getItemPath is read here only for
            // cached items.
            if (overwrite || !currentCache.isCached(key) || !(new File(currentCache.getItemPath(key))).exists()) {
                // When there is no connection the method falls through to return false, leaving
                // the item's state unchanged.
                if (ConnectivityUtil.isConnected()) {
                    currentCache.setItemState(key, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created first, then a fresh item path is recorded in
                    // the map, so the TO_PATH extra below reads back the new path.
                    new File(currentCache.getCacheDir()).mkdirs();
                    String path = currentCache.createItemPath(key);
                    currentCache.setItemPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH", currentCache.getItemPath(key));
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", autoplay);
                    // Stamps the file this download belongs to. If the current file changes before
                    // the download finishes, the receivers see a different name and route the
                    // result to AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != autoplayIntent) {
                        intent.putExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev887273.app1064086.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev887273.app1064086.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The foreground notification is started and counted before the downloader
                    // starts, and the key is marked pending afterwards. From then on a repeat
                    // enqueueDownload for the same key returns early.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("").build());
                    startService(intent);
                    addPendingDownload(key);
                    return true;
                }
            } else {
                // An item already cached with its file present is not downloaded: it is set READY,
                // clients get ALREADY_IN_CACHE, and the counter is untouched.
                currentCache.setItemState(key, CacheItem.CacheItemState.READY);
                String path = currentCache.getItemPath(key);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        return false;
    }

    /**
     * Enqueues a file download without overwriting or autoplay.
     *
     * @param key key of item to download
     */
    public final boolean downloadFile(String key) {
        // Same result as enqueueDownload: true when queued, already pending or already cached,
        // false otherwise.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Cancels queued or in-progress downloads.
     *
     * @param key key to download
     */
    public final void cancelDownload(String key) {
        // A cancel request is sent only for QUEUED or DOWNLOADING items. The pending set and
        // counter are updated later, when the downloader's CANCELLED broadcast arrives.
        if (null != currentCache && key != null && key.length() > 0) {
            CacheItem.CacheItemState state = currentCache.getItemState(key);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev887273.app1064086.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev887273.app1064086.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev887273.app1064086.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of the item, marks the item as not cached and ready,
     * and, if the file existed, broadcasts an Intent indicating that the file
     * has been deleted.
     *
     * @param key key of item to delete
     */
    public final boolean deleteCached(final String key) {
        // Returns false without a connection or when the item is not cached. A cached item returns
        // true even when its path is empty, in which case nothing changes. The asynchronous
        // callback acts on whatever map is current when deletion finishes. A missing file is
        // marked uncached without a DELETED broadcast.
        if (null != currentCache && key != null && key.length() > 0) {
            if (ConnectivityUtil.isConnected()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getItemPath(key);
                    if (null != path && path.length() > 0) {
                        final File existingFile = new File(path);
                        if (existingFile.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.ResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                currentCache.setItemCached(key, false);
                                                currentCache.setItemState(key, CacheItem.CacheItemState.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            deleteTask.execute(path);
                        } else {
                            currentCache.setItemCached(key, false);
                            currentCache.setItemState(key, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the cache map for the specified file into the current cache, and deletes
     * the physical cache file.
     *
     * @param cacheFileName the name of the cache to merge into the current cache.
     */
    public final void mergeAndDeleteFile(String cacheFileName) {
        // Names marked by markNotFound and the current file are skipped. The loader is started
        // directly rather than through startLoader, so loadingFileName is untouched and the result
        // goes to the MERGE_AND_DELETE branches of the loader receiver.
        if (cacheFileName.length() > 0 && !isNotFound(this, cacheFileName)) {
            if (!cacheFileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", cacheFileName);
                loaderIntent.putExtra("com.mivorio.dev887273.app1064086.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Gets details of a specific cache item.
     *
     * @param key key to look up
     * @return a CacheItem instance with the details of the item
     */
    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in when there is no current map, so callers always receive an
        // item.
        if (null != currentCache) {
            return currentCache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns a value indicated whether a specified key in the cache.
     *
     * @param key key to look up
     * @return TRUE if the item is known, FALSE otherwise.
     */
    public final boolean isKnown(String key) {
        if (null != currentCache) {
            return currentCache.isKnown(key);
        }
        return false;
    }

    /**
     * Returns a value indicated whether a specified key in the cache.
     *
     * @param key key to look up
     * @return TRUE if the item is cached, FALSE otherwise.
     */
    public final boolean isCached(String key) {
        if (null != currentCache) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Gets the path of a specified cache item.
     *
     * @param key key to look up
     * @return the path associated with the specified key.
     */
    public final String getItemPath(String key) {
        if (null != currentCache) {
            return currentCache.getItemPath(key);
        }
        return "";
    }

    /**
     * Gets the file name within the cache of a specified cache item.
     *
     * @param key key to look up
     * @return the file name within the cache associated with the specified key.
     */
    public final String getItemFileName(String key) {
        if (null != currentCache) {
            return currentCache.getItemFileName(key);
        }
        return "";
    }

    /**
     * Returns a value indicating whether a specified file is pending download, i.e. enqueued
     * but not yet downloaded.
     *
     * @param key the key to test
     * @return TRUE if the specified key has been enqueued for download but not yet downloaded, FALSE otherwise.
     */
    final boolean isPending(String key) {
        // False for a null key or when nothing is pending, since the set is null when empty.
        return null != pendingDownloads && key != null && pendingDownloads.contains(key);
    }

    /**
     * Gets the current cache path
     */
    public final File getCacheDir() {
        // Overrides Context.getCacheDir, so any code calling getCacheDir on this service gets the
        // current map's directory. The app's standard cache directory is used only when there is
        // no map.
        if (null != currentCache) {
            return new File(currentCache.getCacheDir());
        }
        return super.getCacheDir();
    }

    /////////////////////////////////
    // Broadcast helpers

    void broadcastSaved(String cacheFileName) {
        // Like every helper below, this sends through LocalBroadcastManager, so delivery stays
        // inside the app's process, and adds CATEGORY_DEFAULT to the intent.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatus(String key, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by enum name, so receivers can rebuild it with CacheItemState.valueOf.
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty because this error is not tied to a key.
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloader error in FileDownloaderReceiver, which carries its message in
        // FILE, this form puts the key in FILE and the text in ERROR_MESSAGE.
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev887273.app1064086.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev887273.app1064086.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Constructor
     */
    public AudioCacheService() {
        // The field initializers have already run, so currentCache and the two listeners exist
        // here. These assignments only reset the remaining fields.
        statusListener = null;
        activeDownloads = 0;
        notificationBuilder = null;
        notificationManager = null;
    }

    /**
     * @see Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        ServiceBinder binder = new ServiceBinder(this);
        return binder;
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
     * none of them works before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The id must match the one used
        // by getNotificationBuilder. Low importance, hidden on the lock screen, with no badge,
        // lights or vibration, keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or placeholder map with a fresh one before statusCallback is
        // attached, so state changes are stamped and broadcast from this point on.
        if (null == currentCache || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusCallback;
        // Each receiver is created and registered only if its field is null, so a second onCreate
        // on the same instance cannot register it twice. onDestroy unregisters them and nulls the
        // fields.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev887273.app1064086.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFileName starts as an empty string, so the first save of any name passes
                // startSaver's guard.
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, then unsaved changes are saved. This happens before
        // currentCache is cleared, because startSaver needs the map; the registry keeps it
        // reachable for the saver afterwards.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (null != currentCache) {
            // The map can outlive this service through the static registry, so its listeners are
            // detached to stop it calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to the
        // current file when no name is given. SAVE_CACHE with ONLY_IF_CHANGED saves only when
        // hasChanges is true. SET_ITEM does nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.START")) {
            // nothing - just ensure the service is running
        } else if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            startLoader(cacheFileName);
        } else if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev887273.app1064086.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev887273.app1064086.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * @see android.app.Service#onTaskRemoved(Intent)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * @see Service#onUnbind(Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;  // allow onRebind
    }
}
