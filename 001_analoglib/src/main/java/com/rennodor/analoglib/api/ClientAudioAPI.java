package com.rennodor.analoglib.api;

import com.rennodor.analoglib.client.audio.ActiveStreamImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Client-facing API for playing and managing audio streams.
 */
public class ClientAudioAPI {
	/**
	 * Streams are added from play calls and pruned in getActiveStreams; the set is synchronized
	 * for callers on different threads.
	 */
	private static final Set<IActiveStream> ACTIVE_STREAMS = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Plays a spatial audio stream at a fixed position.
	 * @param url The URL of the audio resource.
	 * @param volume The playback volume.
	 * @param looping Whether to loop the audio.
	 * @param position The world position for spatial audio.
	 * @return The active stream handle.
	 */
	public IActiveStream playSpatialStream(String url, float volume, boolean looping, Vec3 position) {
		return playSpatialStream(url, volume, looping, position, null);
	}

	/**
	 * Plays a spatial audio stream at a fixed position with a custom audio filter.
	 * @param url The URL of the audio resource.
	 * @param volume The playback volume.
	 * @param looping Whether to loop the audio.
	 * @param position The world position for spatial audio.
	 * @param filter The audio filter to apply, or null for none.
	 * @return The active stream handle.
	 */
	public IActiveStream playSpatialStream(String url, float volume, boolean looping, Vec3 position, IAudioFilter filter) {
		try {
			// This probes for the client class so that on a server the stream is never built; any
			// failure, including inside construction, yields null instead of a handle.
			Class.forName("net.minecraft.client.Minecraft");
			IActiveStream stream = new ActiveStreamImpl(url, volume, looping, true, position, filter);
			// Handles are tracked even when no native streamer exists; such a handle reports not
			// playing and is pruned on the next getActiveStreams.
			ACTIVE_STREAMS.add(stream);
			return stream;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Plays a static (non-spatial) audio stream.
	 * @param url The URL of the audio resource.
	 * @param volume The playback volume.
	 * @param looping Whether to loop the audio.
	 * @return The active stream handle.
	 */
	public IActiveStream playStaticStream(String url, float volume, boolean looping) {
		return playStaticStream(url, volume, looping, null);
	}

	/**
	 * Plays a static (non-spatial) audio stream with a custom audio filter.
	 * @param url The URL of the audio resource.
	 * @param volume The playback volume.
	 * @param looping Whether to loop the audio.
	 * @param filter The audio filter to apply, or null for none.
	 * @return The active stream handle.
	 */
	public IActiveStream playStaticStream(String url, float volume, boolean looping, IAudioFilter filter) {
		try {
			// Same client probe as the spatial variant; a null return means no client or a failed
			// start.
			Class.forName("net.minecraft.client.Minecraft");
			IActiveStream stream = new ActiveStreamImpl(url, volume, looping, false, null, filter);
			ACTIVE_STREAMS.add(stream);
			return stream;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Gets all currently active streams.
	 * @return An unmodifiable collection of active streams.
	 */
	public Collection<IActiveStream> getActiveStreams() {
		// Stopped or failed streams are dropped here, so the returned copy holds only streams
		// still reporting playing.
		ACTIVE_STREAMS.removeIf(stream -> !stream.isPlaying());
		return Collections.unmodifiableCollection(new ArrayList<>(ACTIVE_STREAMS));
	}

	/**
	 * Stops all currently active streams.
	 */
	public void stopAllStreams() {
		// Iterates a copy, so stop calls cannot disturb the synchronized set during the loop.
		for (IActiveStream stream : getActiveStreams()) {
			stream.stop();
		}
		// Clearing also drops handles added by other threads after the copy was taken, without
		// stopping them.
		ACTIVE_STREAMS.clear();
	}
}
