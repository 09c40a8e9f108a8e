package com.mivorio.dev887273.app1064086;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file, a live stream, or a podcast feed that a
 * playlist expander replaces with its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry, named in the screens' track-type arrays.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type that a track-type array entry names, in any case: "asset", "remote_file",
         * "live_stream" or "podcast_feed".
         */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether the uri is an http or https address, which can be shared.
     */
    public boolean isUrl() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the track is fetched from the network, so that it can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return !isAsset() && isUrl();
    }

    /**
     * The same track: the same uri and type.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
