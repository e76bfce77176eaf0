package com.rennodor.analoglib.client.audio.nativeaudio.pipeline;

/**
 * One block of decoded audio: 16-bit interleaved stereo samples at 44100 Hz.
 */
public class DecodedChunk {
    public final long chunkIndex;
    public final short[] samples;
    /** Where the chunk lies in the track, in ms. */
    public final long timeOffsetMs;

    public DecodedChunk(long chunkIndex, short[] samples, long timeOffsetMs) {
        this.chunkIndex = chunkIndex;
        this.samples = samples;
        this.timeOffsetMs = timeOffsetMs;
    }
}
