/*
 * Tests, under Robolectric, how Playlist orders tracks when shuffled and how the playlist manager
 * service reports load and expand failures through local broadcasts. Every test starts from the
 * three-track playlist that threeTracks builds. The service tests create a ServiceHost before
 * starting any intent, so its receiver is registered before the first broadcast, and then wait on
 * that host for the broadcasts. Action and extra names are PREFIX or EXTRA joined to a suffix, so
 * they must match the keys that the service reads and writes.
 */
package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that playback and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.mivorio.dev887273.app1064086.Audio618518.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev887273.app1064086.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the playlist from four parallel arrays, one entry per track: file, title, an empty
     * description and the type "asset". Each call gives a new playlist in its unshuffled order, so
     * the last assertion of the shuffle test can compare against a fresh one.
     */
    private static Playlist threeTracks() {
        return new Playlist.Expander("id", "name").addItems(new String[]{"a.mp3", "b.mp3", "c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachTrackOnce() {
        Playlist playlist = threeTracks();
        // The current index is set before shuffling so the test can check that shuffle leaves the
        // current track at index 1.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        // Marks each index that getCurrentIndex reports; index 1 counts as played because playback
        // starts there.
        boolean[] played = new boolean[3];
        played[1] = true;
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        played[playlist.getCurrentIndex()] = true;
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        played[playlist.getCurrentIndex()] = true;
        // Two manual steps must reach indices 0 and 2, so each of the three tracks is visited
        // once.
        assertTrue(played[0] && played[2]);
        // Past the last track an automatic advance returns false instead of wrapping around.
        assertFalse(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertFalse(playlist.hasSameOrder(threeTracks()));
    }

    @Test
    public void staleAndMissingPlaylistFilesAreNotLoaded() throws Exception {
        ServiceHost host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        new Playlist.Loader(threeTracks()).write(context, "old.json");
        // Sleeping 20 ms makes the written file older than the 10 ms maximum age passed below, so
        // the load must report STALE.
        Thread.sleep(20);
        context.startService(new Intent(PREFIX + "action.LOAD", null, context, Audio618518_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        context.startService(Audio618518_PlaylistManager.createLoadIntent(context, "missing.json"));
        // Waiting for a second broadcast is needed because the STALE broadcast is already
        // recorded, and await(action) would return at once.
        host.await(() -> host.all(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").size() == 2);
        assertEquals("NOT_FOUND", host.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio618518_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpand() throws Exception {
        try (TestServer server = new TestServer()) {
            // Sends the track list's remote addresses to this server, which answers the feed with
            // 404 once feedMissing is set.
            server.proxyHttp();
            server.feedMissing = true;
            ServiceHost host = new ServiceHost(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_EXPANDED");
            Audio618518_PlaylistManager.setCurrentPlaylist(threeTracks());
            context.startService(new Intent(PREFIX + "action.EXPAND", null, context, Audio618518_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619524_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619524_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619524_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619524_track_types));
            assertEquals("ERROR_EXPANDING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
            // By the time the ERROR broadcast arrives, no expanded broadcast may have been sent.
            assertEquals(0, host.all(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
        }
    }
}
