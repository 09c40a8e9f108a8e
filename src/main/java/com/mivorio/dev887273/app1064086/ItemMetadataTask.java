/*
 * Fetches a stream server's status page and turns its comma-separated body into a TrackMetadata.
 * read() builds the page URL from the stream URL, cuts out the text between the body tags and
 * parses seven fields; a page that does not fit yields null, while a network failure throws.
 */
package com.mivorio.dev887273.app1064086;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's station status from the SHOUTcast 7.html page of its server, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A page of any other form is bad HTML, and an error.
 */
public class ItemMetadataTask extends TrackInfoTask<String> {

    public ItemMetadataTask(AudioItem item, TrackInfoListener listener) {
        super(item, listener);
    }

    @Override
    protected TrackMetadata read(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // SHOUTcast servers give the page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        String page;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        // The lowercased copy only locates the tags so they match in any case; the fields are cut
        // from the original page.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas of the song title inside the last field: "5,1,9,50,4,128,A,
        // B" gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerCapacity = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
