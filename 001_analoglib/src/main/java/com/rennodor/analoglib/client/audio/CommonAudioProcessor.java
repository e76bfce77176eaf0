package com.rennodor.analoglib.client.audio;

import com.rennodor.analoglib.api.AudioFilterRegistry;
import com.rennodor.analoglib.api.IAudioFilter;
import com.rennodor.analoglib.util.AudioSampleConverter;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Shared client-side audio processing and filtering engine.
 * This class coordinates distance-based and factor-based audio degradation
 * as well as globally registered API filters.
 */
public class CommonAudioProcessor {
	/** Registry of per-source degradation filters. */
	private static final Map<UUID, ClientAudioFilter> FILTERS = new ConcurrentHashMap<>();

	/**
	 * Processes radio audio data with spatial degradation and API integration.
	 * @param audio The 16-bit mono PCM buffer to modify in-place
	 * @param sourceId Unique identifier for the audio source
	 * @param signalPos Position of the origin signal in the world
	 * @param frequency Radio frequency
	 * @param enableFiltering Whether to apply distance-based filters
	 * @param filterThreshold Filter threshold
	 */
	public static void processAudio(short[] audio, UUID sourceId, Vec3 signalPos, int frequency, boolean enableFiltering, float filterThreshold) {
		// Empty buffers return before any filter state is created for the source.
		if (audio.length == 0) return;

		// Distance-based degradation
		if (enableFiltering && Minecraft.getInstance().player != null) {
			double distance = Minecraft.getInstance().player.position().distanceTo(signalPos);
			// Filter state is kept per source so continuity carries across successive buffers of
			// the same stream; it stays until cleanUp.
			ClientAudioFilter filter = FILTERS.computeIfAbsent(sourceId, k -> new ClientAudioFilter());
			filter.apply(audio, distance, frequency, filterThreshold);
		}

		// Registered API filters run after distance degradation, whether or not degradation was
		// enabled.
		applyApiFilters(audio);
	}

	/**
	 * Processes audio with a custom degradation factor instead of world distance.
	 * @param audio The buffer to modify
	 * @param sourceId Unique source identifier
	 * @param degradationFactor Pre-calculated signal degradation
	 * @param enableFiltering Whether to apply filters
	 * @param filterThreshold Filter threshold
	 */
	public static void processAudio(short[] audio, UUID sourceId, float degradationFactor, boolean enableFiltering, float filterThreshold) {
		// This overload simply forwards to the voice path; the factor replaces any world distance.
		processVoiceAudio(audio, sourceId, degradationFactor, enableFiltering, filterThreshold);
	}

	/**
	 * Processes voice/radio audio applying a manually calculated degradation factor.
	 * @param audio The 16-bit PCM buffer to modify in-place
	 * @param sourceId Unique identifier for the audio source
	 * @param degradationFactor Signal degradation factor
	 * @param enableFiltering Whether to apply degradation filters
	 * @param filterThreshold Filter threshold
	 */
	public static void processVoiceAudio(short[] audio, UUID sourceId, float degradationFactor, boolean enableFiltering, float filterThreshold) {
		if (audio.length == 0) return;

		if (enableFiltering) {
			// Entries added here persist until cleanUp is called with the same id, so missing
			// cleanUp grows the map.
			ClientAudioFilter filter = FILTERS.computeIfAbsent(sourceId, k -> new ClientAudioFilter());
			filter.applyAMDegraded(audio, degradationFactor, filterThreshold, enableFiltering);
		}

		// API filters always run, even when degradation is disabled.
		applyApiFilters(audio);
	}

	/**
	 * Applies all globally registered {@link IAudioFilter} implementations to the buffer.
	 * Works by converting to float, applying filters, and converting back to PCM.
	 * @param audio The buffer to modify
	 */
	private static void applyApiFilters(short[] audio) {
		List<IAudioFilter> apiFilters = AudioFilterRegistry.getFilters();
		// Skipping conversion when no filters are registered avoids two full-buffer copies per
		// call.
		if (!apiFilters.isEmpty()) {
			// Convert to float for filters
			float[] samples = AudioSampleConverter.toNormalizedFloat(audio);
			
			// Apply each filter (mono, 48 kHz)
			for (IAudioFilter filter : apiFilters) {
				try {
					// Filters are always told mono at 48000 Hz, whatever the real format of the
					// buffer, and a throwing filter is skipped so the remaining ones still run on
					// the partly modified samples.
					filter.process(samples, 1, ClientAudioFilter.PCM_SAMPLE_RATE);
				} catch (Throwable e) {
					// Ignore faulty filters
				}
			}

			// Convert back to PCM
			AudioSampleConverter.fromNormalizedFloatClamped(samples, audio);
		}
	}

	/**
	 * Removes the internal filter state for a specific source.
	 * Should be called when a stream ends to free memory.
	 * @param sourceId UUID of the terminated stream
	 */
	public static void cleanUp(UUID sourceId) {
		// Removing an unknown id is a no-op; a later buffer with the same id starts from fresh
		// filter state.
		FILTERS.remove(sourceId);
	}
}
