package com.rennodor.analoglib.util;

/**
 * Utility for converting between PCM sample representations.
 */
public final class AudioSampleConverter {

    private AudioSampleConverter() {}

    /**
     * Normalises an array of signed 16-bit PCM shorts to float samples
     * in the {@code [-1.0, +1.0]} range.
     *
     * @param pcm short-interleaved PCM data
     * @return a newly allocated float array of the same length, or an empty array for {@code null}
     */
    public static float[] toNormalizedFloat(short[] pcm) {
        // Null input gives an empty array, not an exception.
        if (pcm == null) return new float[0];
        float[] samples = new float[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997.
            samples[i] = pcm[i] / 32768.0f;
        }
        return samples;
    }

    /**
     * Normalises an array of signed 16-bit PCM shorts into an existing float
     * buffer.  Avoids allocation when the caller manages a reusable buffer.
     * Only the overlapping length of both arrays is converted.
     *
     * @param pcm    short-interleaved PCM data
     * @param output pre-allocated float buffer
     */
    public static void toNormalizedFloat(short[] pcm, float[] output) {
        // Extra elements in the longer array are ignored; a null array throws.
        int length = Math.min(pcm.length, output.length);
        for (int i = 0; i < length; i++) {
            output[i] = pcm[i] / 32768.0f;
        }
    }

    /**
     * Converts float samples in the {@code [-1.0, +1.0]} range to signed
     * 16-bit PCM shorts.  Values outside the range are clamped.
     *
     * @param samples float samples
     * @param output  pre-allocated short buffer
     */
    public static void fromNormalizedFloatClamped(float[] samples, short[] output) {
        int length = Math.min(samples.length, output.length);
        for (int i = 0; i < length; i++) {
            float clamped = Math.max(-1.0f, Math.min(1.0f, samples[i]));
            // The scale is 32767, not 32768, so 1.0 becomes 32767 and -1.0 becomes -32767; -32768
            // is never produced here.
            output[i] = (short) Math.round(clamped * Short.MAX_VALUE);
        }
    }

    /**
     * Clamps a value to the signed 16-bit range.
     * Useful after integer audio processing that may overflow.
     *
     * @param value an integer value that may exceed ±32 767
     * @return the clamped short value
     */
    public static short clampToShort(int value) {
        // Clamps before the cast; a plain cast would wrap, so 40000 would become -25536 instead of
        // 32767.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    /**
     * Clamps a float to the signed 16-bit range and rounds to nearest integer.
     *
     * @param value a scaled float value
     * @return the clamped short value
     */
    public static short clampToShort(float value) {
        // Rounds before clamping, so 32767.4 becomes 32767 and -40000.0 becomes -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
