/*
 * Stand-in for the media host that the Audio619524 track list names (http://media.mivorio.invalid),
 * which cannot be had here. It serves, from the audio files it holds (stubs/media): those files,
 * an RSS podcast feed made from the files of podcast/, a live stream at /live/stream, and the
 * stream's SHOUTcast 7.html status page. Runs and tests reach it through the JVM's
 * http.proxyHost and http.proxyPort, set by proxyHttp().
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaHost implements AutoCloseable {
    /**
     * The stream's bitrate in kbit/s: 8,000 one-byte samples a second.
     */
    private static final int STREAM_KBPS = 64;
    private static final long STREAM_LIMIT_MILLIS = 60000;
    private final File mediaDir;
    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final AtomicInteger uniqueListeners = new AtomicInteger();

    public MediaHost(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Points the JVM's HTTP at this host.
     */
    public void proxyHttp() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        File file = new File(mediaDir, path);
        if (path.equals("/podcast/feed.xml")) {
            send(exchange, "application/rss+xml", feed(host).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            String status = listeners.get() + ",1," + peakListeners.get() + ",32," + uniqueListeners.get() + "," + STREAM_KBPS
                    + ",Mivorio live";
            send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live/stream")) {
            stream(exchange);
        } else if (!path.contains("..") && file.isFile()) {
            send(exchange, "audio/wav", Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String feed(String host) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Mivorio podcast</title>");
        File[] episodes = new File(mediaDir, "podcast").listFiles();
        Arrays.sort(episodes);
        for (File episode : episodes) {
            String name = episode.getName();
            String title = name.substring(0, name.lastIndexOf('.'));
            feed.append("<item><title>").append(title).append("</title><description>The podcast's ").append(title)
                    .append("</description><enclosure url=\"").append(host).append("/podcast/").append(name)
                    .append("\" length=\"").append(episode.length()).append("\" type=\"audio/wav\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    /**
     * A live stream: the samples of audio/evening.wav over and over, until the listener leaves or
     * a minute has passed.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(mediaDir, "audio/evening.wav").toPath());
        byte[] samples = Arrays.copyOfRange(audio, 44, audio.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Mivorio live");
        exchange.sendResponseHeaders(200, 0);
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        uniqueListeners.incrementAndGet();
        long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, 44);
            while (System.currentTimeMillis() < end) {
                out.write(samples);
                out.flush();
                Thread.sleep(samples.length * 1000L / 8000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
        }
    }
}
