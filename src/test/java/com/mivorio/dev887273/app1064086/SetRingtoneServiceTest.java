/*
 * Tests the ringtone service. A cached remote track is copied into the external ringtones folder,
 * entered in the media store and made the default sound. A live stream or an uncached track
 * instead gives an ERROR broadcast, and no default is set. setUp creates the ServiceHost before it
 * registers the cache under "audio_cache.dat", because the host's constructor clears the
 * registered caches. It then writes AUDIO to a file in the cache folder and maps TRACK to that
 * file without marking it cached. Only the first test sets the cached flag, so the same setup
 * gives the not-cached error in the second test.
 */
package com.mivorio.dev887273.app1064086;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev887273.app1064086.SetRingtoneService.";
    private static final String TRACK = "http://example.com/music/bells.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioCacheMap cache = new AudioCacheMap(16, null);
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        File cached = new File(cache.getCacheDir(), "1_bells.mp3");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), TestServer.AUDIO);
        // Gives TRACK a path but leaves it unmarked as cached, which is the state the not-cached
        // error case relies on.
        cache.setItemPath(TRACK, cached.getPath());
        AudioCacheService.registerCache("audio_cache.dat", cache);
    }

    /**
     * Starts the service as the screen's setAsSound does.
     */
    private void setAsSound(AudioItem item, int type) {
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    @Test
    public void copiesACachedTrackToTheRingtonesAndMakesItTheDefault() throws Exception {
        cache.setItemCached(TRACK, true);
        // The copy is expected to be the first row of external audio, id 1, in this test's media
        // store.
        Uri record = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);

        setAsSound(new AudioItem("Bells", "", TRACK, AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals("Bells", host.await(PREFIX + "RINGTONE_SET").getStringExtra(PREFIX + "TITLE"));
        assertEquals(record, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        File copy;
        // Reads the DATA column to find where the service wrote the copy on disk.
        try (Cursor cursor = context.getContentResolver().query(record, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            copy = new File(cursor.getString(0));
        }
        // The copy must lie directly in the external storage's ringtones folder, and its bytes
        // must equal AUDIO.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(copy.toPath()));
        // Checks the row's title and MIME type. With TYPE_RINGTONE it must be flagged as a
        // ringtone and not as an alarm, and IS_PENDING 0 means the row was finished.
        try (Cursor cursor = context.getContentResolver().query(record, new String[] { MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Bells", cursor.getString(0));
            assertEquals("audio/mpeg", cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
            assertEquals(0, cursor.getInt(3));
            assertEquals(0, cursor.getInt(4));
        }
        assertNull(host.last(PREFIX + "ERROR"));
    }

    @Test
    public void aLiveStreamOrATrackNotInTheCacheIsAnError() {
        // A live stream with the notification type must fail with the live-stream message and
        // carry the item's title.
        setAsSound(new AudioItem("Radio", "", "http://example.com/live", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_NOTIFICATION);
        Intent error = host.await(PREFIX + "ERROR");
        assertEquals("Radio", error.getStringExtra(PREFIX + "TITLE"));
        assertEquals(context.getString(R.string.set_ringtone_error_live_stream), error.getStringExtra(PREFIX + "ERROR_MESSAGE"));

        setAsSound(new AudioItem("Bells", "", TRACK, AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
        // The earlier error is already recorded, so the test waits for the count of ERROR
        // broadcasts to reach two.
        host.await(() -> host.all(PREFIX + "ERROR").size() == 2);
        assertEquals(context.getString(R.string.set_ringtone_error_not_cached),
                host.last(PREFIX + "ERROR").getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertNull(host.last(PREFIX + "RINGTONE_SET"));
        // Neither failure may leave a default alarm sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
