package com.mivorio.dev887273.app1064086;

/**
 * The cache record of one audio item: the name of its file in the cache directory, its size, whether
 * it is cached and its download or playback state.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public int size;
    public boolean cached;
    public CacheItemState state = CacheItemState.NONE;

    /**
     * The record of an unknown item: no file, not cached, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
