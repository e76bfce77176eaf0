package com.rennodor.analoglib.api;

/**
 * Interface for applying custom effects to audio PCM data.
 */
@FunctionalInterface
public interface IAudioFilter {
	/**
	 * Processes normalized float audio samples.
	 * @param samples The float audio buffer to modify.
	 * @param channels The number of audio channels.
	 * @param sampleRate The sample rate of the audio in Hz.
	 */
	void process(float[] samples, int channels, int sampleRate);
}
