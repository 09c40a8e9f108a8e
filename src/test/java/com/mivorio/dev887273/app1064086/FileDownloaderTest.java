/*
 * Runs FileDownloader against a local TestServer and checks the outcome through five collected
 * broadcasts: downloading, progress, downloaded, error and cancelled. Each test starts downloads
 * by intent, with a source URL from the server and a target in the cache directory. It then waits
 * on a broadcast or a predicate before checking files and the server's counters. The cases cover
 * the Accept header, a directory target, not overwriting, refused MIME types, HTTP errors, and
 * cancelling one download while another waits behind it.
 */
package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File target = new File(context.getCacheDir(), "track.mp3");
    private TestServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new ServiceHost(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Each download starts from these two extras; callers add others, and a later EXTRA_TO_PATH
     * replaces this one.
     */
    private Intent download(String path) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
    }

    @Test
    public void downloadsTheUriToThePathWithProgress() throws Exception {
        context.startService(download("/track.mp3").putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*"));

        Intent downloaded = host.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", server.lastAccept);
        assertEquals(target.getAbsolutePath(), host.last(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Intent progress = host.last(FileDownloader.BROADCAST_PROGRESS);
        // The last progress broadcast covers the whole body, so progress bytes and total bytes
        // both equal the length of TestServer.AUDIO.
        assertEquals(TestServer.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(TestServer.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        // a directory target gets the file named by the URI
        assertTrue(target.delete());
        // With the cache directory as EXTRA_TO_PATH, the file name comes from the URI's last
        // segment, so the result is again the cache's track.mp3.
        context.startService(download("/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, context.getCacheDir().getPath()));
        // A predicate is awaited because the first DOWNLOADED broadcast is already recorded.
        host.await(() -> host.all(FileDownloader.BROADCAST_DOWNLOADED).size() == 2);
        assertEquals(target.getAbsolutePath(), host.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void keepsAnExistingFileWhenNotToOverwrite() throws Exception {
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        context.startService(download("/track.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));

        host.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // With EXTRA_OVERWRITE false and the file present, the server gets no request and no
        // DOWNLOADING broadcast is sent, yet DOWNLOADED is still broadcast.
        assertEquals(0, server.requests.get());
        assertNull(host.last(FileDownloader.BROADCAST_DOWNLOADING));
    }

    @Test
    public void refusesAnUnacceptableMimeTypeAndAnHttpError() {
        context.startService(download("/page.html").putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html"))));
        Intent error = host.await(FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));

        context.startService(download("/missing.mp3"));
        // Errors accumulate, so each later case waits for the count to grow instead of for the
        // first error.
        host.await(() -> host.all(FileDownloader.BROADCAST_ERROR).size() == 2);
        assertTrue(host.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        // an intent with no extras is refused too
        context.startService(new Intent(context, FileDownloader.class));
        host.await(() -> host.all(FileDownloader.BROADCAST_ERROR).size() == 3);
        assertNull(host.last(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() {
        context.startService(download("/slow.mp3"));
        // Waiting for the first progress broadcast makes sure the slow download is running before
        // any cancel arrives; the server holds it until release is counted down.
        host.await(FileDownloader.BROADCAST_PROGRESS);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        // an empty URI cancels nothing; no extras cancels what runs
        context.startService(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, ""));
        context.startService(cancel);
        File next = new File(context.getCacheDir(), "next.mp3");
        // Queued behind the cancelled download, with its own target, so the two results can be
        // told apart.
        context.startService(download("/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, next.getPath()));
        host.pump();
        server.release.countDown();

        // the download queued after the cancelled one still runs
        assertEquals(next.getAbsolutePath(), host.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Exactly one cancel took effect, and the cancelled download left neither its target nor
        // its .part file behind.
        assertEquals(1, host.all(FileDownloader.BROADCAST_CANCELLED).size());
        assertNull(host.last(FileDownloader.BROADCAST_ERROR));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
