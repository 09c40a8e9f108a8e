/*
 * Exercises AudioCacheService under Robolectric against a local TestServer: downloads started by
 * intent or by direct call, cancelling, deleting, refusing an HTML page, and saving, loading and
 * merging cache files in app storage. A ServiceHost records each AudioCache broadcast, so tests
 * can wait for one and read its extras, and statuses narrows the STATUS_CHANGE broadcasts down to
 * one key. bind starts the service with START and then binds, and readCacheFile reads a written
 * file back into an AudioCacheMap so the tests can check it. Tests count down server.release to
 * let a slow download finish after they have acted on it mid-way.
 */
package com.mivorio.dev887273.app1064086;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev887273.app1064086.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * The Robolectric application, used to start the service, register receivers and find file
     * paths.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceHost host;
    private String track;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        track = server.url("/track.mp3");
        host = new ServiceHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "CANCELLED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) {
        // Builds an explicit intent to AudioCacheService whose action is the prefix plus
        // "AudioCache.action." and the name.
        return new Intent(PREFIX + "AudioCache.action." + name, null, context, AudioCacheService.class);
    }

    /**
     * Starts the service by its START intent and binds to it, as the screens do.
     */
    private AudioCacheService bind() {
        context.startService(action("START"));
        host.pump();
        // onBind is called on the host's instance. The service the binder refers to is what a
        // bound screen would get back.
        ServiceBinder binder = (ServiceBinder) host.service(AudioCacheService.class).onBind(action("START"));
        return (AudioCacheService) binder.service.get();
    }

    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : host.all(BROADCAST + "STATUS_CHANGE")) {
            // Broadcasts are matched to a key by their extra.FILE value, so statuses of other
            // downloads are left out.
            if (key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                result.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return result;
    }

    private static AudioCacheMap readCacheFile(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        try (FileInputStream in = new FileInputStream(file)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadIntentCachesTheFileShowsProgressAndAutoplays() throws Exception {
        AudioCacheService service = bind();
        AtomicInteger played = new AtomicInteger();
        // The receiver plays the role of the player: the service is to fire the AUTOPLAY_INTENT
        // pending intent when the download ends. The package is set and the receiver is not
        // exported, so only this app can trigger it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                played.incrementAndGet();
            }
        }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY").setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        String slow = server.url("/slow.mp3");
        context.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", slow)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports half of the audio's bytes as progress, and
        // only then lets the server finish.
        host.await(() -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras
                .getInt(NotificationCompat.EXTRA_PROGRESS) == TestServer.AUDIO.length / 2);
        server.release.countDown();
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        host.await(() -> played.get() == 1);

        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(service.getItemPath(slow), path);
        assertTrue(path.startsWith(service.getCacheDir().getPath()));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getCacheItem(slow).cached);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(slow));
        assertEquals("audio/*", server.lastAccept);
        assertTrue(shadowOf(service).isForegroundStopped());

        // a file already in the cache is not fetched again
        context.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", slow));
        // The second request is answered from the cache with the same path: the server still
        // counts a single request, and the record moves to READY.
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        AudioCacheService service = bind();
        service.downloadFile(track);
        File file = new File(host.await(BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

        // The DELETED broadcast carries the removed path. The record stays known with state READY
        // but is no longer cached.
        context.startService(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", track));
        assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(track).state);
    }

    @Test
    public void deleteOfAMissingFileClearsTheRecordWithoutDeletedBroadcast() {
        AudioCacheService service = bind();
        service.downloadFile(track);
        File file = new File(host.await(BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The file is removed behind the service's back. deleteCached still returns true and
        // clears the record, but sends no DELETED broadcast.
        assertTrue(file.delete());

        assertTrue(service.deleteCached(track));
        host.pump();
        assertFalse(service.isCached(track));
        assertNull(host.last(BROADCAST + "DELETED"));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        AudioCacheService service = bind();
        String slow = server.url("/slow.mp3");
        service.downloadFile(slow);
        host.await(BROADCAST + "DOWNLOADING");

        // Cancelling while the download is running; the server is released afterwards so its side
        // can end. The record ends as CANCELLED and not cached.
        service.cancelDownload(slow);
        host.pump();
        server.release.countDown();
        host.await(() -> service.getCacheItem(slow).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(service.isCached(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadOfAQueuedKeyFetchesNothingForIt() {
        AudioCacheService service = bind();
        String slow = server.url("/slow.mp3");
        service.downloadFile(slow);
        host.await(BROADCAST + "DOWNLOADING");
        // The second key is queued behind the slow download and cancelled before it starts. Only
        // one request reaches the server, no file is made for it, and the slow download still
        // completes.
        service.downloadFile(track);
        service.cancelDownload(track);
        host.pump();
        server.release.countDown();

        host.await(() -> service.getCacheItem(track).state == CacheItem.CacheItemState.CANCELLED);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(slow).state);
        assertTrue(service.isCached(slow));
        assertFalse(new File(service.getItemPath(track)).exists());
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlPageIsRefusedAsAnError() {
        AudioCacheService service = bind();
        String page = server.url("/page.html");
        // The server answers with a text/html page. The ERROR broadcast names that type, and the
        // record ends in ERROR, not cached.
        service.downloadFile(page);

        Intent error = host.await(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertFalse(service.isCached(page));
    }

    @Test
    public void cacheFileIsSavedAndLoadedAgain() throws Exception {
        AudioCacheService service = bind();
        // a record made before the first cache file is set is kept in that file's map
        service.setItemCached("early", true);
        service.setCurrentFile("saved.dat");
        assertTrue(service.isCached("early"));
        // the file does not exist yet
        assertEquals("", host.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.FILE"));

        service.downloadFile(track);
        host.await(BROADCAST + "DOWNLOADED");
        // the last download to end saves the changed cache
        assertEquals("saved.dat", host.await(BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(readCacheFile(context.getFileStreamPath("saved.dat")).isCached(track));
        String path = service.getItemPath(track);

        // a new service finds the record in the file
        AudioCacheService.registerCache("saved.dat", null);
        // The first service is stopped so that bind creates a new instance, which must read the
        // record and its path back from saved.dat.
        host.stop(AudioCacheService.class);
        AudioCacheService second = bind();
        second.setCurrentFile("saved.dat");
        host.await(BROADCAST + "LOADED");
        assertTrue(second.isCached(track));
        assertEquals(path, second.getItemPath(track));
    }

    @Test
    public void saveCacheAndLoadCacheIntentsUseTheCurrentFile() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentFile("current.dat");
        host.await(BROADCAST + "ERROR");
        service.setItemCached("first", true);
        // SAVE_CACHE writes the current map to current.dat.
        context.startService(action("SAVE_CACHE"));
        host.await(BROADCAST + "SAVED");
        assertTrue(readCacheFile(context.getFileStreamPath("current.dat")).isCached("first"));

        // The file is replaced by one that holds only "second". After LOAD_CACHE both keys are
        // cached, so loading adds to the map instead of replacing it.
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setItemCached("second", true);
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("current.dat"))) {
            other.writeTo(out);
        }
        context.startService(action("LOAD_CACHE"));
        host.await(BROADCAST + "LOADED");
        assertTrue(service.isCached("second"));
        assertTrue(service.isCached("first"));
    }

    @Test
    public void mergeAndDeleteFileTakesInTheOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemCached("old", true);
        // The old file is written before the service starts. Merging it puts its records into the
        // current map, LOADED names the old file, and the file is deleted after the merge, which
        // is why its removal is awaited.
        File oldFile = context.getFileStreamPath("Audio618518_cache.dat");
        try (FileOutputStream out = new FileOutputStream(oldFile)) {
            old.writeTo(out);
        }
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        service.setItemCached("new", true);

        service.mergeAndDeleteFile("Audio618518_cache.dat");
        assertEquals("Audio618518_cache.dat", host.await(BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached("old"));
        assertTrue(service.isCached("new"));
        host.await(() -> !oldFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = bind();
        String slow = server.url("/slow.mp3");
        service.setCurrentFile("first.dat");
        service.downloadFile(slow);
        host.await(BROADCAST + "DOWNLOADING");

        // The current file changes while the download is still running. The finished record is
        // written to first.dat, where the download started, and the current map does not know the
        // key.
        service.setCurrentFile("second.dat");
        server.release.countDown();
        host.await(BROADCAST + "DOWNLOADED");
        host.await(() -> context.getFileStreamPath("first.dat").exists());

        assertFalse(service.isKnown(slow));
        AudioCacheMap first = readCacheFile(context.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(slow));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, first.getItemState(slow));
        assertTrue(new File(first.getItemPath(slow)).exists());
    }
}
