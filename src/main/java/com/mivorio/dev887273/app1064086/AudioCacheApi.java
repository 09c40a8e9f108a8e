package com.mivorio.dev887273.app1064086;

/**
 * The audio cache as the screens hold it: AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
