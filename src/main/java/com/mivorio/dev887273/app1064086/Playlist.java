package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current track, and the modes that decide which track
 * comes next. In shuffle mode the tracks play in a shuffled order, which keeps the list itself
 * as it is.
 */
public class Playlist {

    public enum PlaylistType {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the player moves on: MANUAL at the user's request, AUTOMATIC at the end of a track.
     */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    private static final Random random = new Random();
    /**
     * The folder of the app's assets that holds its audio files.
     */
    private static final String ASSETS_FOLDER = "audio";

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String assetsFolder;
    public String ownerClassName;
    private final List<AudioItem> items;
    /**
     * The shuffled play order: positions in items.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Whether order was shuffled; a list in SHUFFLE mode whose order never was shuffles it first.
     */
    private boolean shuffled;
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any index is taken; one that names no item leaves the playlist with no current item.
     */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order and returns whether there is one. At the end of
     * the order, ALL_TRACKS starts again from its first track, and so does a MANUAL advance under
     * ONE_TRACK; OFF stops there. An AUTOMATIC advance under ONE_TRACK stays on the current track.
     */
    public synchronized boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order and returns whether there is one. Before the
     * first track, only ALL_TRACKS goes round to the last.
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Makes a new shuffled play order that starts with the current track.
     */
    public synchronized void shuffle() {
        Collections.shuffle(order, random);
        shuffled = true;
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * The same playlist, maybe in another version: the same id.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isIdentical(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            if (!getItem(i).isSameAs(playlist.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before a screen hands the player's place over from one version of a playlist to
     * another. A playlist keeps its place in its own instance, so nothing needs preparing.
     */
    public static void beginMerge() {
    }

    /**
     * Whether the track-type array names a podcast feed, whose episodes only an expander can
     * fetch. Both arrays must have the same length.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    private static List<AudioItem> items(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; ++i) {
            result.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromName(types[i])));
        }
        return result;
    }

    /**
     * Builds a playlist from a screen's resource arrays.
     */
    public static class Builder {
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            items.addAll(items(context.getResources().getStringArray(filesId), context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId), context.getResources().getStringArray(typesId)));
            return this;
        }

        /**
         * The playlist's id is the class name of the screen that owns it, so that the lists it
         * builds, loads and expands carry one id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.assetsFolder = ASSETS_FOLDER;
            return playlist;
        }
    }

    /**
     * Builds a new version of a playlist from the resource arrays, fetching the episodes of each
     * podcast feed over HTTP. It can be cancelled from another thread while it runs.
     */
    public static class Expander {
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Adds the entries of the arrays, a podcast feed as the episodes it lists. A feed that
         * cannot be fetched or read fails the expansion.
         */
        public Expander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (AudioItem entry : items(files, titles, descriptions, types)) {
                    if (cancelled) {
                        break;
                    }
                    if (entry.type == AudioItem.TrackType.PODCAST_FEED) {
                        items.addAll(fetchEpisodes(entry.uri));
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.assetsFolder = ASSETS_FOLDER;
            return playlist;
        }

        private static List<AudioItem> fetchEpisodes(String feedUri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + feedUri);
                }
                List<AudioItem> episodes = new ArrayList<>();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE_FILE);
                        } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                            if (episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
                return episodes;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist file of the app's files directory, in the app's own JSON, with
     * the time it was written. Its state can be set to CANCELLED from another thread.
     */
    public static class Loader {
        public enum LoadMode {
            IDLE, OPENING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        public volatile LoadMode state = LoadMode.IDLE;
        /**
         * When the opened file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isOpening() {
            return state == LoadMode.OPENING;
        }

        public boolean isReading() {
            return state == LoadMode.READING;
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadMode.FAILED;
        }

        private boolean enter(LoadMode mode) {
            synchronized (this) {
                if (state == LoadMode.CANCELLED) {
                    return false;
                }
                state = mode;
                return true;
            }
        }

        private void leave(LoadMode mode) {
            synchronized (this) {
                if (state != LoadMode.CANCELLED) {
                    state = mode;
                }
            }
        }

        /**
         * Opens the file and takes its timestamp. Throws FileNotFoundException for a missing file.
         */
        public void open(Context context, String fileName) throws IOException {
            if (!enter(LoadMode.OPENING)) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                leave(LoadMode.IDLE);
            } catch (FileNotFoundException e) {
                leave(LoadMode.FAILED);
                throw e;
            } catch (JSONException e) {
                leave(LoadMode.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * The playlist of the opened file, or null when nothing is open or the load is cancelled.
         */
        public Playlist read(Context context) throws IOException {
            if (json == null || !enter(LoadMode.READING)) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("title"), object.optString("description"),
                            object.getString("uri"), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist");
                    item.album = object.optString("album");
                    item.year = object.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null), items);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.assetsFolder = json.optString("assetsFolder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.type = PlaylistType.valueOf(json.getString("type"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                if (order.length() == items.size()) {
                    result.order.clear();
                    for (int i = 0; i < order.length(); ++i) {
                        result.order.add(order.getInt(i));
                    }
                    result.shuffled = json.optBoolean("shuffled");
                }
                leave(LoadMode.DONE);
                return isCancelled() ? null : result;
            } catch (JSONException | IllegalArgumentException e) {
                leave(LoadMode.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the loader's playlist to the file, stamped with the time now.
         */
        public void write(Context context, String fileName) throws IOException {
            if (!enter(LoadMode.WRITING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject object = new JSONObject();
                synchronized (playlist) {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        items.put(new JSONObject().put("title", item.title).put("description", item.description)
                                .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                                .put("album", item.album).put("year", item.year));
                    }
                    object.put("timestamp", System.currentTimeMillis()).put("id", playlist.id).put("name", playlist.name)
                            .put("title", playlist.title).put("author", playlist.author)
                            .put("description", playlist.description).put("artwork", playlist.artwork)
                            .put("assetsFolder", playlist.assetsFolder).put("ownerClassName", playlist.ownerClassName)
                            .put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name())
                            .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                            .put("order", new JSONArray(playlist.order)).put("shuffled", playlist.shuffled).put("items", items);
                }
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                leave(LoadMode.DONE);
            } catch (JSONException e) {
                leave(LoadMode.FAILED);
                throw new IOException(e);
            }
        }
    }
}
