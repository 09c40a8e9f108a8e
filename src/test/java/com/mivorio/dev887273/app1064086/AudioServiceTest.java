/*
 * Drives AudioService under Robolectric the way the app's screens do. Intents are started on the
 * service, the playlist is handed over through its binder, and the main looper is advanced so the
 * shadowed MediaPlayer can play. A media-info provider gives every data source a one-second length
 * and records each one opened, so a test can count how many times a player was prepared and from
 * which source. Broadcasts are collected by a ServiceHost under the action names declared here and
 * read back with last and all. Each test begins with loadedPlaylist cleared and a START intent.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is the app package plus a suffix, built by hand here,
     * so a name changed in the service must be changed here too.
     */
    private static final String PREFIX = "com.mivorio.dev887273.app1064086.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String STATE = PREFIX + "broadcast.STATE_CHANGED";
    private static final String TEXT = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String TRACK = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every data source the shadow player was asked to open, in order; a track that is opened
     * again appears a second time.
     */
    private final List<DataSource> opened = new ArrayList<>();
    /**
     * Sources that fail 100 ms after they start; a test adds to this before it plays.
     */
    private final Set<DataSource> broken = new HashSet<>();
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new ServiceHost(STATE, TEXT, POSITION, TRACK, ERROR);
        // loadedPlaylist is static, so it outlives a test; clearing it keeps a playlist from an
        // earlier test out of the next one.
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        // Every track lasts a second and prepares at once; a broken one fails 100 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (broken.contains(source)) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        send("START");
        // The service is started by intent first and only then reached through its binder, whose
        // service field yields the AudioService that later direct calls use.
        service = (AudioService) ((ServiceBinder) host.service(AudioService.class).onBind(new Intent())).service.get();
    }

    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] descriptions = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; ++i) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "remote_file";
        }
        return new Playlist.Expander(id, id).addItems(files, titles, descriptions, types).build();
    }

    private void send(String action) {
        // send("STOP") starts the service with PREFIX + "audio.action.STOP", then pumps the host
        // so the intent's effects are visible before the test asserts.
        context.startService(new Intent(PREFIX + "audio.action." + action, null, context, AudioService.class));
        host.pump();
    }

    // as the screens play a track: the playlist by the binder, then a PLAY intent
    private void play(Playlist playlist, int track) {
        service.setPlaylist(playlist);
        // retryCount is reset so retries spent by an earlier play in the same test do not carry
        // over.
        service.retryCount = 0;
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", 0));
        host.pump();
    }

    private void run(int ms) {
        // idleFor advances the main looper's clock, which moves the shadow player's position and
        // fires its completion or scheduled error; with one-second tracks, run(1000) plays exactly
        // one track to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    @Test
    public void playIntentStreamsTheTrackInTheForeground() {
        Playlist list = playlist("list", 3);
        play(list, 1);
        assertEquals(1, host.last(TRACK).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Track 1", host.last(TEXT).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // One play must broadcast exactly these two states, in this order; an extra or reordered
        // state fails the test.
        assertEquals(List.of("Preparing", "Playing"),
                host.all(STATE).stream().map(intent -> intent.getStringExtra(EXTRA + "STATE")).collect(Collectors.toList()));
        assertTrue(service.isPlaying() && service.isStreaming() && service.isPrepared());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals(1000, service.getDuration());
        assertEquals(List.of(DataSource.toDataSource("http://localhost/1.mp3")), opened);
        // Playing puts the service in the foreground, with the track title on its notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void playIntentPlaysTheCachedCopy() throws Exception {
        String uri = "http://localhost/0.mp3";
        // A 16-entry cache whose item for track 0 points at a real three-byte file and is marked
        // cached, registered under audio_cache.dat before the play.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        File file = new File(cache.getCacheDir(), "0.mp3");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.setItemPath(uri, file.getPath());
        cache.setItemCached(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        play(playlist("list", 1), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The local file path is opened instead of the URL, which is why isStreaming is false.
        assertEquals(List.of(DataSource.toDataSource(file.getPath())), opened);
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        Playlist list = playlist("list", 2);
        play(list, 0);
        // 400 ms are played before the pause so the resumed position can be checked against that
        // number.
        run(400);
        send("PAUSE");
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, list.playbackState);
        play(list, 0);
        assertTrue(service.isPlaying());
        // Resuming continues at 400 ms, and the source count stays at one, so the track was not
        // reopened.
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1, opened.size());
    }

    @Test
    public void stopIntentReleasesThePlayerAndLeavesTheForeground() {
        play(playlist("list", 2), 0);
        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After STOP no item is current, the position reads -1 and the now-playing text is cleared
        // to empty.
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", host.last(TEXT).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void seekToMovesAndBroadcastsThePosition() {
        play(playlist("list", 1), 0);
        // seekTo is called directly instead of by intent, so the host is pumped before the
        // POSITION broadcast is read.
        service.seekTo(300);
        host.pump();
        assertEquals(300, host.last(POSITION).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousIntentsPlayTheNeighbours() {
        Playlist list = playlist("list", 3);
        play(list, 1);
        send("NEXT");
        assertEquals(2, list.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        send("PREVIOUS");
        send("PREVIOUS");
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Four opens: track 1, then track 2 after NEXT, then tracks 1 and 0 after the two PREVIOUS
        // intents.
        assertEquals(4, opened.size());
        // a stopped service only moves the playlist's current track
        send("STOP");
        send("NEXT");
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // Rows are indexed by the repeat mode's ordinal: the first entry is where NEXT from the
        // last of three tracks lands, the second where PREVIOUS from track 0 lands. Ordinal 0
        // stays at both ends, ordinal 1 wraps only forward, and ordinal 2 wraps both ways.
        int[][] expected = {{2, 0}, {0, 0}, {0, 2}};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist list = playlist("list", 3);
            list.repeatMode = mode;
            play(list, 2);
            send("NEXT");
            assertEquals(mode + " next", expected[mode.ordinal()][0], list.getCurrentIndex());
            // The list is replayed from track 0, so PREVIOUS always starts from the first track,
            // wherever NEXT left it.
            play(list, 0);
            send("PREVIOUS");
            assertEquals(mode + " previous", expected[mode.ordinal()][1], list.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist list = playlist("list", 3);
        play(list, 1);
        // Track 1 ends after 1000 ms and track 2 starts; the next 1000 ms ends the last track,
        // which in the playlist's starting repeat mode stops the service.
        run(1000);
        assertEquals(2, list.getCurrentIndex());
        run(1000);
        assertTrue(service.isStopped());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(list, 2);
        run(1000);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Opens so far: track 1, track 2, track 2 played again, and track 2 repeated at its end,
        // four in all.
        assertEquals(4, opened.size());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Switching to ALL_TRACKS while track 2 plays makes the end of that last track wrap to
        // track 0.
        run(1000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheShuffledOrderThatWasSaved() throws Exception {
        Playlist saved = playlist("list", 6);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        // The shuffled playlist is written and read back, so the order checked is the one that
        // survives a save, not the one in memory.
        new Playlist.Loader(saved).write(context, "shuffled.json");
        Playlist.Loader loader = new Playlist.Loader();
        loader.open(context, "shuffled.json");
        Playlist list = loader.read(context);
        // The expected order comes from the raw file's "order" array. Each run(1000) must end the
        // current track and land on the next index in that array, and the end of the last one
        // stops the service.
        JSONArray order = new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath("shuffled.json").toPath())))
                .getJSONArray("order");
        play(list, order.getInt(0));
        for (int i = 1; i < order.length(); ++i) {
            run(1000);
            assertEquals(order.getInt(i), list.getCurrentIndex());
        }
        run(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void brokenStreamIsRetriedThreeTimesThenReported() {
        broken.add(DataSource.toDataSource("http://localhost/0.mp3"));
        play(playlist("list", 2), 0);
        // Each attempt fails 100 ms in, so within one second the first open and three retries all
        // happen: four opens and a retryCount of 3. The service then stops and reports the track
        // title in the formatted error string.
        run(1000);
        assertEquals(4, opened.size());
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.audio_service_unable_to_play, "Track 0"),
                host.last(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    private void sendLoaded(String id) {
        // The action is the "test.Manager." prefix given in the PLAY intent plus
        // broadcast.PLAYLIST_LOADED, with the playlist id as an extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("test.Manager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID", id));
        host.pump();
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() {
        // The service holds a playlist with another id, so a PLAY for "list" cannot be served from
        // it.
        service.setPlaylist(playlist("other", 1));
        AtomicInteger loads = new AtomicInteger();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loads.incrementAndGet();
            }
        }, new IntentFilter("test.LOAD"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent load = PendingIntent.getBroadcast(context, 0, new Intent("test.LOAD").setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        context.startService(new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", "list").putExtra(EXTRA + "TITLE", "Track 2")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "test.Manager.")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        // The service fires the load PendingIntent once and stays stopped until a loaded broadcast
        // arrives.
        host.await(() -> loads.get() == 1);
        assertTrue(service.isStopped());

        // an expansion's playlist takes the place of the kept copy, and is played
        AudioService.onPlaylistLoaded(playlist("list", 3));
        Playlist list = playlist("list", 4);
        AudioService.onPlaylistExpanded(list);
        sendLoaded("list");
        assertSame(list, service.getPlaylist());
        // The test expects index 2, where the four-track list holds "Track 2", the TITLE extra,
        // even though TRACK_INDEX was 0.
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
