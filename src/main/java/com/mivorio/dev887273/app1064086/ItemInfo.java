package com.mivorio.dev887273.app1064086;

/**
 * The artist, album and year of a track.
 */
final class ItemInfo {
    String artist;
    String album;
    String year;
}
