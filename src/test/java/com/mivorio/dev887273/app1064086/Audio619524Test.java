/*
 * Runs the Audio619524 screen under Robolectric while a MediaHost serves files from stubs/media
 * through an HTTP proxy and a ServiceHost records the playlist manager's and the cache's
 * broadcasts. open builds the screen and waits for four rows, which the manager supplies either by
 * expanding the playlist or by loading its saved JSON file. The tests check those broadcasts,
 * streamed against cached playback, station info for the live row, and how cache records are
 * mended on start. tearDown clears http.proxyHost and closes the media host, so later tests in the
 * same JVM do not send HTTP through a closed host.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mediahost.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio619524 screen's jobs, with its list going through its playlist manager and the
 * stand-in media host serving its addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio619524Test {
    /**
     * Prefixes of the broadcast actions; the full actions are made at setup by appending each
     * event name.
     */
    private static final String MANAGER = "com.mivorio.dev887273.app1064086.Audio619524.PlaylistManager.broadcast.";
    private static final String CACHE = "com.mivorio.dev887273.app1064086.AudioCache.broadcast.";
    private static final String EVENING = "http://media.mivorio.invalid/audio/evening.wav";
    private MediaHost media;
    private ServiceHost host;
    private Audio619524 activity;

    @Before
    public void setUp() throws Exception {
        media = new MediaHost(new File("stubs/media"));
        media.proxyHttp();
        host = ServiceHost.forScreens(10000, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", CACHE + "DOWNLOADED", CACHE + "DELETED");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        media.close();
    }

    private ActivityController<Audio619524> open() {
        ActivityController<Audio619524> controller = Robolectric.buildActivity(Audio619524.class).setup();
        activity = controller.get();
        // The wait also covers the adapter being null, since the list can have none until the
        // manager answers.
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        return controller;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private boolean pick(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.pump();
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensItsListThroughThePlaylistManagerAndLoadsItNextTime() {
        ActivityController<Audio619524> first = open();
        // On the first open there is no saved file, so the manager reports NOT_LOADED and expands
        // the list.
        assertNotNull(host.last(MANAGER + "PLAYLIST_NOT_LOADED"));
        assertEquals("episode1", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // The wait for the JSON file keeps the screen alive until the manager has saved it. The
        // second open can then report PLAYLIST_LOADED.
        host.await(() -> activity.getFileStreamPath("Audio619524_playlist.json").exists());
        first.pause().stop().destroy();

        open();
        assertNotNull(host.last(MANAGER + "PLAYLIST_LOADED"));
        assertEquals("Mivorio live", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aPlaylistFileOlderThanADayIsExpandedAgain() throws Exception {
        Playlist old = new Playlist.Expander(Audio619524.class.getName(), "old").addItems(new String[]{EVENING},
                new String[]{"Old"}, new String[]{""}, new String[]{"remote_file"}).build();
        new Playlist.Loader(old).write(RuntimeEnvironment.getApplication(), "Audio619524_playlist.json");
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("Audio619524_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 86460000 ms is one day plus one minute (86,400,000 + 60,000). Writing that timestamp
        // into the saved JSON makes the file too old, and the manager reports NOT_LOADED with
        // status STALE.
        long dayAndAMinuteAgo = System.currentTimeMillis() - 86460000L;
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndAMinuteAgo)
                .getBytes(StandardCharsets.UTF_8));

        open();
        assertEquals("STALE", host.last(MANAGER + "PLAYLIST_NOT_LOADED")
                .getStringExtra("com.mivorio.dev887273.app1064086.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheProgressAction() {
        open();
        // Waiting for the first save keeps the initial expansion apart from the one that refresh
        // starts.
        host.await(() -> host.all(MANAGER + "PLAYLIST_SAVED").size() == 1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While a refresh runs, the refresh item shows its expanded action view. It collapses when
        // the second PLAYLIST_EXPANDED arrives, and the list again has four rows.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> host.all(MANAGER + "PLAYLIST_EXPANDED").size() == 2);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRemoteTrackIsStreamedOrDownloadedThenPlayedAndDeleted() {
        open();
        // The Evening row is played by streaming it, without a cached file.
        row(2).performClick();
        host.await(() -> player().isPlaying());
        assertTrue(player().isStreaming());
        assertEquals("Evening", player().getNowPlayingText());

        // DOWNLOAD_AND_PLAY fetches episode2 into the cache and then plays it from the file, so
        // streaming is false and the cached path exists.
        assertTrue(pick(1, AudioListAdapter.DOWNLOAD_AND_PLAY));
        host.await(() -> player().isPlaying() && "episode2".equals(player().getNowPlayingText()));
        assertFalse(player().isStreaming());
        String episode = "http://media.mivorio.invalid/podcast/episode2.wav";
        File cached = new File(cache().getItemPath(episode));
        assertTrue(cached.exists());

        // DELETE_DOWNLOAD removes both the file and the cached flag once the DELETED broadcast has
        // come.
        assertTrue(pick(1, AudioListAdapter.DELETE_DOWNLOAD));
        host.await(CACHE + "DELETED");
        assertFalse(cached.exists());
        assertFalse(cache().isCached(episode));
    }

    @Test
    public void aLiveStreamIsDescribedByItsStationPage() {
        open();
        // The live row offers no download. Group 6 shows its info, with a station line built from
        // its station page.
        assertFalse(pick(3, AudioListAdapter.DOWNLOAD));
        assertTrue(pick(3, 6));
        host.await(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Mivorio live"));
        String station = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.startsWith("Station online"));
        assertTrue(station, station.endsWith("64 kbit/s"));
    }

    @Test
    public void aStationPageThatCannotBeReadIsNotFetchedAgain() throws Exception {
        // With TestServer taking the proxy, the page fetched for the live row is one the screen
        // rejects, and lastBadHtml holds the stream's address.
        try (TestServer server = new TestServer()) {
            server.proxyHttp();
            open();
            assertTrue(pick(3, 6));
            host.await(() -> activity.lastBadHtml != null);
            assertEquals("http://media.mivorio.invalid/live/stream", activity.lastBadHtml);
            assertFalse(activity.showingTrackInfo);

            // Picking the info again must not fetch the page again: the request count stays the
            // same, and the dialog shows an empty station line.
            int requests = server.requests.get();
            assertTrue(pick(3, 6));
            host.await(() -> activity.showingTrackInfo);
            assertEquals(requests, server.requests.get());
            assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString());
        }
    }

    @Test
    public void aDownloadDeletedBehindTheAppsBackIsNotCachedAfterAFreshStart() throws Exception {
        String episode = "http://media.mivorio.invalid/podcast/episode2.wav";
        AudioCacheMap records = new AudioCacheMap(16, null);
        // The record claims episode2 is cached and DOWNLOADED, but its path names a file that does
        // not exist. After a fresh start, the record must still be known but no longer cached.
        records.setItemPath(episode, new File(records.getCacheDir(), "gone.wav").getPath());
        records.setItemCached(episode, true);
        records.setItemState(episode, CacheItem.CacheItemState.DOWNLOADED);
        try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat"))) {
            records.writeTo(out);
        }

        open();
        host.await(() -> cache().isKnown(episode) && !cache().isCached(episode));
    }
}
