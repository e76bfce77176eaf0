package com.rennodor.analoglib.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global registry for audio filters that are applied to all processed audio.
 */
public class AudioFilterRegistry {
	/**
	 * Copy-on-write lets audio threads iterate while other threads register or unregister without
	 * a ConcurrentModificationException.
	 */
	private static final List<IAudioFilter> FILTERS = new CopyOnWriteArrayList<>();

	/**
	 * Registers a new audio filter.
	 * @param filter The filter to register.
	 */
	public static void registerFilter(IAudioFilter filter) {
		// Null filters and duplicates are ignored, so a filter runs at most once per buffer.
		if (filter != null && !FILTERS.contains(filter)) {
			FILTERS.add(filter);
		}
	}

	/**
	 * Unregisters an audio filter.
	 * @param filter The filter to unregister.
	 */
	public static void unregisterFilter(IAudioFilter filter) {
		FILTERS.remove(filter);
	}

	/**
	 * @return A list of currently registered audio filters.
	 */
	public static List<IAudioFilter> getFilters() {
		// This returns the live list, not a snapshot; callers that iterate it see later
		// registrations.
		return FILTERS;
	}
}
