/*
 * Drives the Audio618518 screen under Robolectric through its buttons, options menu, row context
 * menus and seek bar, then checks views, toasts, started intents, saved preferences and the
 * AudioService and AudioCacheService that a ServiceHost hands back. setUp gives each test a screen
 * that is already set up and a host that records the ringtone broadcast. The helpers click, pick
 * and playFirstRow call host.pump after acting, so queued work has run before the next assertion.
 * Conditions that hang on background work are polled with host.await instead of being checked
 * once. Tests that need a fresh start destroy the screen, make a new host and build the screen
 * again.
 */
package com.mivorio.dev887273.app1064086;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio618518 screen's jobs, as a user runs them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio618518Test {
    /**
     * Broadcast action that the host is told to record: the ringtone test waits for it, and the
     * declined test checks that host.last still returns null for it.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_SET";
    private ServiceHost host;
    /**
     * Kept so tests can drive the screen's lifecycle, for example pause, stop and restart it, or
     * destroy it before a fresh start.
     */
    private ActivityController<Audio618518> controller;
    private Audio618518 activity;

    @Before
    public void setUp() {
        // The host is made before the screen is built and is pumped once setup() returns, so work
        // queued while the screen starts has run before any test body.
        host = ServiceHost.forScreens(10000, RINGTONE_SET);
        controller = Robolectric.buildActivity(Audio618518.class).setup();
        activity = controller.get();
        // Without this pump, a test's first assertion could race the screen's own start-up work.
        host.pump();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no real window here. Measuring it and laying it out at 480 by 800 makes it
        // bind view holders, so findViewHolderForAdapterPosition returns a holder instead of null
        // for rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * The row's context menu entry of the group, or null, as Android builds the menu.
     */
    private MenuItem entry(int position, int group) {
        // ContextMenuBuilder is the framework's own menu class, so createContextMenu fills it the
        // way a long press would. The first item whose group id matches is returned; null means
        // the row does not offer that group.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Picks the row's context menu entry of the group, when it has one.
     */
    private boolean pick(int position, int group) {
        MenuItem item = entry(position, group);
        // A missing entry is reported as false, not as a failure, so tests can assert that a row's
        // menu leaves an action out in its current state.
        if (item == null) {
            return false;
        }
        activity.onContextItemSelected(item);
        host.pump();
        return true;
    }

    /**
     * Whether the user lets the app write system settings.
     */
    private void setCanWrite(boolean allowed) {
        // Writing system settings is an app op rather than a runtime permission, so the test sets
        // its mode directly. MODE_ERRORED stands for the user refusing.
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void playFirstRow() {
        row(0).performClick();
        // Waits for the service to report playing, then pumps so the screen's title, time and
        // button views catch up with the new track.
        host.await(() -> player().isPlaying());
        host.pump();
    }

    @Test
    public void opensWithItsTrackListAndNoTrack() {
        assertEquals("Audio 618518", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // Before anything plays, the title reads "No track" and only the play button shows.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPlayPauseSkipAndSeek() {
        playFirstRow();
        assertEquals("Morning", text(R.id.track_title));
        // The first track's length is shown as m:ss, so ten seconds reads "0:10".
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        host.await(() -> player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // the elapsed time blinks while paused
        View time = activity.findViewById(R.id.time_current);
        // The visibility before idling is kept and compared afterwards. The blink's phase when the
        // pause lands is not fixed, but after 500 ms on the main looper it must have flipped.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        host.await(() -> player().isPlaying());
        // Resuming stops the blink and leaves the elapsed time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        // Next and previous move through list order, Morning to Noon and back, and playback keeps
        // running across each step.
        host.await(() -> "Noon".equals(player().getNowPlayingText()) && player().isPlaying());
        click(R.id.prev);
        host.await(() -> "Morning".equals(player().getNowPlayingText()) && player().isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar listener is called directly with fromUser true, as a drag would call it.
        // The service moves to 4000 ms, and the elapsed label shows "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.pump();
        assertEquals(4000, player().getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWithAToast() {
        // The screen keeps its modes in this preferences file. Repeat cycles ONE_TRACK, then all
        // songs, then OFF over three taps, and each tap shows its own toast.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev887273.app1064086.AudioActivity", 0);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The options menu entries set a mode directly instead of cycling it. repeat_mode_all
        // reaches both the preferences and the service's repeat mode.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void optionsShareGoToAndStop() {
        // with nothing playing, the share text names the app
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playFirstRow();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Stop from the options menu leaves the service stopped and shows the play button again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.await(() -> player().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuSetsARingtoneAfterThePermissionSteps() {
        // Storage is granted up front, so only the write-settings step stands between group 1 on
        // the Noon row and the ringtone broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(false);
        assertTrue(pick(1, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // Accepting the explanation dialog opens the system write-settings screen with
        // startActivityForResult; the intent is kept so its result can be delivered.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        setCanWrite(true);
        // The op is allowed before the result arrives, so the screen goes on and sends the
        // broadcast carrying the row's title, "Noon".
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = host.await(RINGTONE_SET);
        assertEquals("Noon", set.getStringExtra("com.mivorio.dev887273.app1064086.SetRingtoneService.TITLE"));
    }

    @Test
    public void declinedPermissionStepsSetNothing() {
        setCanWrite(false);
        // Group 2 shows the same explanation dialog. Declining it must start no settings screen.
        assertTrue(pick(0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        setCanWrite(true);
        // With settings writable but storage never granted, the test answers the storage request
        // itself with request code 3 and refuses it. Neither a ringtone broadcast nor a started
        // service may follow.
        assertTrue(pick(0, 3));
        // the storage permission is asked for, and refused
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.pump();
        assertNull(host.last(RINGTONE_SET));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void rowMenuSharesTheRowAndShowsItsTrackInfo() {
        // Group 4 shares the row's own title, "Night", even though no track is playing.
        assertTrue(pick(2, 4));
        assertEquals("Listening to Night", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 6 loads the row's info in the background. showingTrackInfo turns true once the
        // dialog is up, and this track's artist line is hidden.
        assertTrue(pick(2, 6));
        host.await(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A high tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancellingTheTrackInfoProgressShowsNoInfo() {
        // The paused executor holds the AsyncTask's background work, so the progress dialog can be
        // cancelled before the load runs. runAll then lets the load finish, and the screen must
        // show no info and leave pendingTrackInfoItem null.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity.onContextItemSelected(entry(0, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.pump();
        background.runAll();
        host.pump();
        assertFalse(progress.isShowing());
        assertNull(activity.pendingTrackInfoItem);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rowMenuPlaybackEntriesFollowTheCurrentTrack() {
        // The Noon row offers no DOWNLOAD entry. PLAY is offered only while the row is not the
        // current track, so the second PLAY pick finds nothing.
        assertFalse(pick(1, AudioListAdapter.DOWNLOAD));
        assertTrue(pick(1, AudioListAdapter.PLAY));
        host.await(() -> player().isPlaying() && "Noon".equals(player().getNowPlayingText()));
        assertFalse(pick(1, AudioListAdapter.PLAY));

        assertTrue(pick(1, AudioListAdapter.PAUSE));
        host.await(() -> player().isPaused());
        assertTrue(pick(1, AudioListAdapter.RESUME));
        host.await(() -> player().isPlaying());
        // The position is moved to 5000 ms first, so RESTART visibly returns it to 0.
        player().seekTo(5000);
        assertTrue(pick(1, AudioListAdapter.RESTART));
        assertEquals(0, player().getCurrentPosition());
        assertTrue(pick(1, AudioListAdapter.STOP));
        host.await(() -> player().isStopped());
    }

    @Test
    public void cacheRecordsFollowPlaybackWhenTheCacheServiceConnects() {
        playFirstRow();
        // The cache service exists once playback has started.
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertNotNull(cache);
        // After the screen is paused, stopped and restarted, the record for morning.wav must read
        // PLAYING.
        controller.pause().stop();
        controller.restart();
        host.await(() -> cache.getCacheItem("morning.wav").state == CacheItem.CacheItemState.PLAYING);
    }

    @Test
    public void aFreshStartMendsTheRecordsOnceTheCacheFileIsLoaded() throws Exception {
        // The first screen is destroyed and a new host is made before the cache file is written,
        // so the next screen starts from that file.
        controller.pause().stop().destroy();
        host.pump();
        host = ServiceHost.forScreens(10000);
        AudioCacheMap records = new AudioCacheMap(16, null);
        File kept = new File(records.getCacheDir(), "noon.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[]{1});
        // Morning is marked cached at a path with no file, Noon has a real one-byte file, and
        // Night is left PLAYING. After the restart, Morning must not be cached, Noon must be, and
        // Night must read STOPPED.
        records.setItemPath("morning.wav", new File(records.getCacheDir(), "gone.wav").getPath());
        records.setItemCached("morning.wav", true);
        records.setItemPath("noon.wav", kept.getPath());
        records.setItemState("noon.wav", CacheItem.CacheItemState.DOWNLOADED);
        records.setItemState("night.wav", CacheItem.CacheItemState.PLAYING);
        try (FileOutputStream out = new FileOutputStream(activity.getFileStreamPath("audio_cache.dat"))) {
            records.writeTo(out);
        }

        activity = Robolectric.buildActivity(Audio618518.class).setup().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.await(() -> cache.isKnown("night.wav") && !cache.isCached("morning.wav") && cache.isCached("noon.wav")
                && cache.getCacheItem("night.wav").state == CacheItem.CacheItemState.STOPPED);
    }

    @Test
    public void aFreshStartWithShuffleOnPlaysInAnOrderMadeByShuffle() {
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.pump();
        host = ServiceHost.forScreens(10000);
        // Playlist's static Random is reached by reflection and seeded with 2. The reference
        // playlist and the new screen both draw the same sequence from it.
        Random random = ReflectionHelpers.getStaticField(Playlist.class, "random");
        random.setSeed(2);
        Playlist reference = new Playlist.Expander("id", "name").addItems(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        reference.setCurrentIndex(0);
        reference.shuffle();
        reference.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from index 0, two manual advances give the order the screen must follow.
        reference.next(Playlist.TrackAdvance.MANUAL);
        int second = reference.getCurrentIndex();
        reference.next(Playlist.TrackAdvance.MANUAL);
        List<Integer> expected = Arrays.asList(0, second, reference.getCurrentIndex());
        // If the seed gave plain list order, the test could not tell shuffle from sequence.
        assertNotEquals(Arrays.asList(0, 1, 2), expected);

        // Reseeded before the screen is built, so its playlist shuffles the same way. Shuffle is
        // on because the tap earlier in this test saved it.
        random.setSeed(2);
        activity = Robolectric.buildActivity(Audio618518.class).setup().get();
        host.pump();
        playFirstRow();
        click(R.id.next);
        host.await(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == expected.get(1));
        click(R.id.next);
        host.await(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == expected.get(2));
    }
}
