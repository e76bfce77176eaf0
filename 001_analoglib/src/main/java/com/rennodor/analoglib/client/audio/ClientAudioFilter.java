package com.rennodor.analoglib.client.audio;

import com.rennodor.analoglib.api.IAudioFilter;
import com.rennodor.analoglib.util.AudioSampleConverter;

import java.util.Random;

/**
 * Radio degradation of one stream, as heard on a weak AM signal: the higher the degradation
 * factor (0 to 1), the lower the cutoff of a low-pass filter (5000 Hz falling to 500 Hz), the
 * more static is mixed in and the quieter the signal.
 * Distance becomes the factor by one rule: as with AM ground waves, a lower frequency carries
 * farther, and a signal of frequency f (kHz) reaches 1,000,000 / f blocks; the factor is the
 * distance over that reach, at most 1 (at 1000 kHz, 0 at the signal and 1 from 1000 blocks on).
 * Filter and noise state carry on from one buffer to the next, so a buffer split in two gives
 * the same result as a whole one.
 */
public class ClientAudioFilter implements IAudioFilter {
	/** Sample rate assumed for 16-bit buffers, the one CommonAudioProcessor tells its filters. */
	static final int PCM_SAMPLE_RATE = 48000;

	/** Last low-pass output of each channel. */
	private float[] lowPass = new float[1];
	/** Static source; a fixed seed makes a fresh filter repeat the same static. */
	private final Random noise = new Random(1);

	// Emitter settings, written by the game thread and read by the streamer's thread.
	private volatile float degradationFactor;
	private volatile float clientStrength = 1.0f;
	private volatile boolean clientEnabled = true;

	/**
	 * Degrades a 16-bit mono buffer in place by the listener's distance from the signal.
	 * @param audio The buffer to modify
	 * @param distance Distance between listener and signal in blocks
	 * @param frequency Radio frequency in kHz
	 * @param filterThreshold Factors at or below this leave the buffer unchanged
	 */
	public void apply(short[] audio, double distance, int frequency, float filterThreshold) {
		float factor = (float) Math.min(1.0, distance * frequency / 1_000_000.0);
		applyAMDegraded(audio, factor, filterThreshold, true);
	}

	/**
	 * Degrades a 16-bit mono buffer in place by a given factor.
	 * @param audio The buffer to modify
	 * @param degradationFactor Signal degradation, 0 clean to 1 barely received
	 * @param filterThreshold Factors at or below this leave the buffer unchanged
	 * @param enableFiltering Whether to degrade at all
	 */
	public void applyAMDegraded(short[] audio, float degradationFactor, float filterThreshold, boolean enableFiltering) {
		if (!enableFiltering || degradationFactor <= filterThreshold) return;
		float[] samples = AudioSampleConverter.toNormalizedFloat(audio);
		degrade(samples, 1, PCM_SAMPLE_RATE, Math.min(1.0f, degradationFactor));
		AudioSampleConverter.fromNormalizedFloatClamped(samples, audio);
	}

	/**
	 * Keeps an emitter's degradation settings for {@link #process}.
	 * @param degradationFactor Signal degradation of the emitter
	 * @param clientStrength The client's scale of the degradation
	 * @param clientEnabled Whether the client hears degradation at all
	 */
	public void setDegradation(float degradationFactor, float clientStrength, boolean clientEnabled) {
		this.degradationFactor = degradationFactor;
		this.clientStrength = clientStrength;
		this.clientEnabled = clientEnabled;
	}

	@Override
	public void process(float[] samples, int channels, int sampleRate) {
		float factor = clientEnabled ? Math.min(1.0f, degradationFactor * clientStrength) : 0.0f;
		if (factor > 0.0f) degrade(samples, channels, sampleRate, factor);
	}

	private void degrade(float[] samples, int channels, int sampleRate, float factor) {
		if (lowPass.length != channels) lowPass = new float[channels];
		double cutoff = 5000.0 * Math.pow(0.1, factor);
		float alpha = (float) (1.0 - Math.exp(-2.0 * Math.PI * cutoff / sampleRate));
		float gain = 1.0f - 0.5f * factor;
		float staticLevel = 0.2f * factor;
		for (int i = 0; i < samples.length; i++) {
			int channel = i % channels;
			lowPass[channel] += alpha * (samples[i] - lowPass[channel]);
			samples[i] = lowPass[channel] * gain + (noise.nextFloat() * 2.0f - 1.0f) * staticLevel;
		}
	}
}
