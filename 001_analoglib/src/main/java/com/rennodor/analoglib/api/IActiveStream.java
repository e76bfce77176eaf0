package com.rennodor.analoglib.api;

import net.minecraft.world.phys.Vec3;

/**
 * Handle for a playing audio stream.
 */
public interface IActiveStream {
	/**
	 * Updates the spatial position of the stream.
	 * @param pos The new world position.
	 * @param velocity The new world velocity.
	 */
	void updatePosition(Vec3 pos, Vec3 velocity);

	/**
	 * Updates playback settings for the stream.
	 * @param volume The new playback volume.
	 * @param looping Whether the stream should loop.
	 */
	void setSettings(float volume, boolean looping);

	/**
	 * Stops playback of the stream.
	 */
	void stop();

	/**
	 * @return True if the stream is currently playing.
	 */
	boolean isPlaying();

	/**
	 * @return The current loudness of the stream.
	 */
	float getLoudness();
}
