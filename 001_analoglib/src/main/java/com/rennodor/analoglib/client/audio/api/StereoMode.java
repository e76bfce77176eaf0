package com.rennodor.analoglib.client.audio.api;

/**
 * How a stream's stereo audio is rendered through OpenAL.
 */
public enum StereoMode {
    /** Two mono sources, one per channel, placed as a pair of virtual speakers in the world. */
    VIRTUAL_SPATIAL,
    /** Both channels mixed down to mono and played on each side. */
    MONO_STEREO,
    /** Stereo played straight to the listener, through direct channels where OpenAL offers them. */
    DIRECT_STEREO
}
