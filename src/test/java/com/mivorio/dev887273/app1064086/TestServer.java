package com.mivorio.dev887273.app1064086;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests: /track.mp3 is an audio file, /page.html an
 * HTML page, /slow.mp3 an audio file whose second half waits for release, /podcast/feed.xml a
 * podcast feed of two episodes, and anything else 404.
 */
final class TestServer implements AutoCloseable {
    /**
     * 100,000 bytes in a repeating pattern rather than zeros, so a shifted or truncated copy fails
     * a byte comparison; for example, byte 9 is 279 wrapped to 23.
     */
    static final byte[] AUDIO = new byte[100000];
    static {
        for (int i = 0; i < AUDIO.length; ++i) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    /**
     * A single countDown frees every handler waiting now or later, because the latch stays open
     * afterwards.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicInteger requests = new AtomicInteger();
    volatile String lastAccept;
    /**
     * When set, the feed waits for release before its body.
     */
    volatile boolean slowFeed;
    /**
     * When set, the feed answers 404.
     */
    volatile boolean feedMissing;
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Mivorio podcast</title>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://media.mivorio.invalid/podcast/episode1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://media.mivorio.invalid/podcast/episode2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url and proxyHttp read the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool means a handler blocked on release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Points the JVM's HTTP at this server, as the runs do for the media host's addresses.
     */
    void proxyHttp() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/track.mp3") || path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length of 100,000 is declared even for /slow.mp3, so a client that has
                // only the first 50,000 bytes sees the body as incomplete.
                exchange.sendResponseHeaders(200, AUDIO.length);
                int half = path.equals("/slow.mp3") ? AUDIO.length / 2 : AUDIO.length;
                out.write(AUDIO, 0, half);
                if (half < AUDIO.length) {
                    out.flush();
                    // Waits at most 20 seconds, then sends the rest whether or not release was
                    // counted down.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(AUDIO, half, AUDIO.length - half);
                }
            } else if (path.equals("/podcast/feed.xml") && !feedMissing) {
                byte[] feed = FEED.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                // Status and length go out before the wait, so with slowFeed the client gets
                // headers and then stalls on the body.
                exchange.sendResponseHeaders(200, feed.length);
                if (slowFeed) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(feed);
            } else if (path.equals("/page.html")) {
                byte[] page = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the response is left short.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Clearing the proxy properties stops later tests from sending HTTP through a server that
        // is gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Counting down before stop(0) frees any handler still blocked on the latch.
        release.countDown();
        server.stop(0);
    }
}
