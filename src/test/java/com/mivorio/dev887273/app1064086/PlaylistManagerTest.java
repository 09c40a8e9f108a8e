/*
 * Runs the same tests against five screen-specific manager services. Each is reached through a
 * class named after the screen plus _PlaylistManager, and through actions and broadcasts under
 * that screen's prefix, while all extras share one prefix. Setup writes a one-item base playlist
 * to base.json and starts a TestServer that the expand fetches from. A test loads the base,
 * expands it from the Audio619524 resource arrays, and then saves or cancels. Results are read
 * from the broadcasts, the files written, the status in the screen's shared preferences and
 * AudioService's static loadedPlaylist.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each playlist manager's load, expand, save and cancel, by its intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each parameter is a screen name, and the runner names each case after it.
        return Arrays.asList(new Object[][]{{"Audio617937"}, {"Audio618518"}, {"Audio618520"}, {"Audio619105"}, {"Audio619524"}});
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final String screen;
    private final String prefix;
    private TestServer server;
    private ServiceHost host;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Only actions and broadcasts carry the screen in their names; EXTRA does not, so extras
        // are read the same way for every manager.
        prefix = "com.mivorio.dev887273.app1064086." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.proxyHttp();
        host = new ServiceHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // One asset item, with a title set after build, so the test can check that the title
        // survives the expand and the save.
        Playlist base = new Playlist.Expander("base-id", "base").addItems(new String[]{"a.mp3"}, new String[]{"A"},
                new String[]{"An asset"}, new String[]{"asset"}).build();
        base.title = "Base title";
        new Playlist.Loader(base).write(context, "base.json");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) throws ClassNotFoundException {
        // The service class is looked up by name, so a screen without a matching class fails here
        // with ClassNotFoundException.
        return new Intent(prefix + "action." + name, null, context,
                Class.forName("com.mivorio.dev887273.app1064086." + screen + "_PlaylistManager"));
    }

    private void load(String fileName, long maxAge) throws Exception {
        context.startService(action("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent expandIntent() throws Exception {
        // Every manager expands from the Audio619524 arrays, names expanded.json as the output and
        // asks for a save afterwards, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619524_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619524_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619524_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619524_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void expand() throws Exception {
        context.startService(expandIntent());
    }

    private String storedStatus() {
        // Each manager keeps its status under STATUS in preferences named by its prefix without
        // the trailing dot.
        return context.getSharedPreferences("com.mivorio.dev887273.app1064086." + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void loadExpandAndSave() throws Exception {
        load("base.json", 0);
        assertEquals("base-id", host.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        expand();
        assertEquals("base-id", host.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // the playback service's kept copy of the playlist is the expanded one
        assertEquals(4, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "loadedPlaylist").size());
        assertEquals("expanded.json", host.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.Loader loader = new Playlist.Loader();
        loader.open(context, "expanded.json");
        Playlist expanded = loader.read(context);
        assertEquals("base-id", expanded.id);
        assertEquals("Base title", expanded.title);
        // The expanded list keeps the base's id and title, holds four items, and ends with a live
        // stream.
        assertEquals(4, expanded.size());
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals("http://media.mivorio.invalid/podcast/episode2.mp3", expanded.getUriAt(1));
        assertEquals("Evening", expanded.getItem(2).title);
        assertTrue(expanded.getItem(3).type.isLiveStream());

        context.startService(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        // The SAVE action produces the second PLAYLIST_SAVED, after the one the expand sent.
        host.await(() -> host.all(prefix + "broadcast.PLAYLIST_SAVED").size() == 2);
        assertTrue(context.getFileStreamPath("saved.json").exists());
        assertEquals("SAVED", storedStatus());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        load("base.json", 0);
        host.await(prefix + "broadcast.PLAYLIST_LOADED");
        // slowFeed holds the feed response until release is counted down, and waiting for the
        // first request ensures the expand is inside that fetch when CANCEL arrives.
        server.slowFeed = true;
        expand();
        host.await(() -> server.requests.get() == 1);

        context.startService(action("CANCEL"));
        host.pump();
        server.release.countDown();
        assertEquals("CANCELLED_EXPANDING", host.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand reports through ERROR with status CANCELLED_EXPANDING and never sends
        // PLAYLIST_EXPANDED.
        assertEquals(0, host.all(prefix + "broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void cancelBeforeAnExpandBeginsEndsItCancelledOnce() throws Exception {
        load("base.json", 0);
        host.await(prefix + "broadcast.PLAYLIST_LOADED");
        // the cancel lands after the expand has started, before its first cancel check
        Service manager = host.service(Class.forName(action("CANCEL").getComponent().getClassName()).asSubclass(Service.class));
        // Calling onStartCommand with CANCEL and then onHandleIntent with the expand, both on the
        // test thread, fixes this order without relying on the service's own worker.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent()));
        host.pump();
        // Exactly one ERROR, so the cancel is reported once, and the stored status matches the
        // broadcast.
        assertEquals(1, host.all(prefix + "broadcast.ERROR").size());
        assertEquals("CANCELLED_EXPANDING", host.last(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
