package com.mivorio.dev887273.app1064086;

/**
 * How the player takes remote audio.
 */
public enum StreamType {
    STREAM
}
