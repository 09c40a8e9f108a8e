package com.mivorio.dev887273.app1064086;

/**
 * Told when the state of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.CacheItemState newState);
}
