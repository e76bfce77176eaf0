/*
 * Feeds generated 6 kHz tones and silence through CommonAudioProcessor's processAudio and
 * processVoiceAudio, which change the short arrays in place, and compares the results with fresh
 * copies or with the tone's measured amplitude. Cases cover distance from the signal, the
 * threshold argument, registered filters and per-UUID state kept until cleanUp.
 */
package com.rennodor.analoglib.client.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.api.AudioFilterRegistry;
import com.rennodor.analoglib.api.IAudioFilter;

import net.minecraft.world.phys.Vec3;

class CommonAudioProcessorTest {
	/** A 6 kHz tone at 48 kHz, half of full scale. */
	static short[] tone(int length) {
		short[] audio = new short[length];
		// At 48 kHz a 6 kHz sine repeats every 8 samples, so 4800 samples hold exactly 600
		// periods.
		for (int i = 0; i < length; i++) audio[i] = (short) (16384 * Math.sin(2 * Math.PI * 6000 * i / 48000.0));
		return audio;
	}

	/** Amplitude of the 6 kHz component, by correlation with sine and cosine. */
	static double toneAmplitude(short[] audio) {
		double s = 0, c = 0;
		for (int i = 0; i < audio.length; i++) {
			s += audio[i] * Math.sin(2 * Math.PI * 6000 * i / 48000.0);
			c += audio[i] * Math.cos(2 * Math.PI * 6000 * i / 48000.0);
		}
		// Over whole periods sin² sums to half the length, so a pure tone of peak 16384 measures
		// 16384.
		return 2 * Math.hypot(s, c) / audio.length;
	}

	@Test
	void farFromTheSignalLosesHighFrequenciesAndGainsStaticWhileCloseByStays() {
		TestGame.start(false, false);
		TestGame.type("join");
		// The player stands at 0 64 0; at 1000 kHz the signal reaches 1000 blocks.
		short[] close = tone(4800), far = tone(4800), silence = new short[4800];
		// At 3 blocks the tone must come back unchanged; at 2000 blocks it lies twice past the
		// 1000-block reach.
		CommonAudioProcessor.processAudio(close, UUID.randomUUID(), new Vec3(3, 64, 0), 1000, true, 0.05f);
		CommonAudioProcessor.processAudio(far, UUID.randomUUID(), new Vec3(2000, 64, 0), 1000, true, 0.05f);
		CommonAudioProcessor.processAudio(silence, UUID.randomUUID(), new Vec3(2000, 64, 0), 1000, true, 0.05f);
		assertArrayEquals(tone(4800), close);
		assertTrue(toneAmplitude(far) < 0.1 * 16384, "tone left: " + toneAmplitude(far));
		int crackles = 0;
		for (short v : silence) if (v != 0) crackles++;
		// Static must touch over 4000 of the 4800 samples, about 83 percent.
		assertTrue(crackles > 4000, "static samples: " + crackles);
	}

	@Test
	void aFactorAtOrBelowTheThresholdChangesNothing() {
		short[] audio = tone(960);
		// The third argument equals the last here and is below it in the next call; neither call
		// may alter the tone.
		CommonAudioProcessor.processAudio(audio, UUID.randomUUID(), 0.3f, true, 0.3f);
		CommonAudioProcessor.processVoiceAudio(audio, UUID.randomUUID(), 0.1f, true, 0.3f);
		assertArrayEquals(tone(960), audio);
	}

	@Test
	void withFilteringOffRegisteredFiltersStillRunAndAThrowingOneIsSkipped() {
		// The throwing filter is registered first, and the test still expects the halving one to
		// take effect.
		IAudioFilter throwing = (samples, channels, rate) -> { throw new IllegalStateException(); };
		IAudioFilter halving = (samples, channels, rate) -> { for (int i = 0; i < samples.length; i++) samples[i] /= 2; };
		AudioFilterRegistry.registerFilter(throwing);
		AudioFilterRegistry.registerFilter(halving);
		try {
			short[] audio = tone(960);
			CommonAudioProcessor.processVoiceAudio(audio, UUID.randomUUID(), 1.0f, false, 0.0f);
			short[] expected = tone(960);
			// Samples pass through floats: 16384 becomes 16384/32768 = 0.5, is halved to 0.25 and
			// comes back as 0.25 × 32767 = 8191.75, rounded to 8192.
			for (int i = 0; i < expected.length; i++) expected[i] = (short) Math.round(expected[i] / 32768.0f / 2 * 32767);
			assertArrayEquals(expected, audio);
		} finally {
			// The registry is static, so both filters are removed even when an assertion fails,
			// keeping them out of other tests.
			AudioFilterRegistry.unregisterFilter(throwing);
			AudioFilterRegistry.unregisterFilter(halving);
		}
	}

	@Test
	void stateCarriesAcrossBuffersOfASourceUntilCleanUp() {
		UUID whole = UUID.randomUUID(), split = UUID.randomUUID();
		short[] once = tone(2000), first = Arrays.copyOfRange(tone(2000), 0, 700), rest = Arrays.copyOfRange(tone(2000), 700, 2000);
		CommonAudioProcessor.processVoiceAudio(once, whole, 0.8f, true, 0.1f);
		// The same tone split at sample 700 must process exactly like the whole, which holds only
		// if state from the first part reaches the second.
		CommonAudioProcessor.processVoiceAudio(first, split, 0.8f, true, 0.1f);
		CommonAudioProcessor.processVoiceAudio(rest, split, 0.8f, true, 0.1f);
		short[] joined = Arrays.copyOf(first, 2000);
		System.arraycopy(rest, 0, joined, 700, 1300);
		assertArrayEquals(once, joined);
		// After cleanUp the source starts afresh, as on its first buffer.
		CommonAudioProcessor.cleanUp(whole);
		short[] again = tone(2000);
		CommonAudioProcessor.processVoiceAudio(again, whole, 0.8f, true, 0.1f);
		assertArrayEquals(once, again);
	}
}
