package com.mivorio.dev887273.app1064086;

/**
 * What a track says of itself: its title, and for a live stream the station's status, listeners and
 * bitrate.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int listenerCapacity;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    public TrackMetadata(String title) {
        this.title = title == null ? "" : title;
    }

    /**
     * The metadata of a track that has none; the screens know it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
