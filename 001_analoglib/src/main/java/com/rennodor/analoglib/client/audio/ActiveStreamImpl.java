package com.rennodor.analoglib.client.audio;

import com.rennodor.analoglib.api.IActiveStream;
import com.rennodor.analoglib.api.IAudioFilter;
import com.rennodor.analoglib.client.audio.api.IRadioStreamer;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeAudioLoader;
import com.rennodor.analoglib.config.AnalogLibConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Implementation of {@link IActiveStream} that manages an {@link IRadioStreamer}.
 */
public class ActiveStreamImpl implements IActiveStream {
	private final IRadioStreamer streamer;
	private final boolean spatial;
	/**
	 * Starts true and turns false only when no streamer is available or stop is called, as it is
	 * when the track ends or fails; there is no way back to true.
	 */
	private volatile boolean playing = true;
	/** Last known volume for this stream. */
	private float lastVolume;
	/** Last known looping state for this stream. */
	private boolean lastLooping;

	/**
	 * Creates a new active stream.
	 * @param url The resource URL.
	 * @param volume The initial volume.
	 * @param looping Whether to loop.
	 * @param spatial Whether to enable spatial audio.
	 * @param initialPos The initial world position.
	 */
	public ActiveStreamImpl(String url, float volume, boolean looping, boolean spatial, Vec3 initialPos) {
		this(url, volume, looping, spatial, initialPos, null);
	}

	/**
	 * Creates a new active stream with a filter.
	 * @param url The resource URL.
	 * @param volume The initial volume.
	 * @param looping Whether to loop.
	 * @param spatial Whether to enable spatial audio.
	 * @param initialPos The initial world position.
	 * @param filter The audio filter to apply.
	 */
	public ActiveStreamImpl(String url, float volume, boolean looping, boolean spatial, Vec3 initialPos, IAudioFilter filter) {
		this.spatial = spatial;
		this.lastVolume = volume;
		this.lastLooping = looping;

		// A null streamer leaves the handle inert: every later call becomes a no-op and loudness
		// reads 0.
		this.streamer = NativeAudioLoader.getStreamer();
		if (this.streamer != null) {
			// The stereo mode is set before start, which creates the sources for it.
			this.streamer.setStereoConfig(spatial ? AnalogLibConfig.Client.spatialStereoMode : AnalogLibConfig.Client.staticStereoMode, AnalogLibConfig.Client.stereoSpeakerWidth);
			this.streamer.start();
			// The filter is set before playTrack so the first decoded audio already passes through
			// it.
			this.streamer.setAudioFilter(filter);
			String resolvedUrl = ClientAudioEngine.resolveUrl(url);
			this.streamer.playTrack(resolvedUrl, 0L);
			this.streamer.setSettings(volume, looping);
			this.streamer.setSpatial(spatial);
			
			if (spatial && initialPos != null) {
				// Runs after playing and streamer are set, because updatePosition returns early
				// otherwise; the initial velocity is zero.
				updatePosition(initialPos, Vec3.ZERO);
			}
			applyStaticPlacement();
			// A track that ends without looping, or fails, frees its sources as stop() does; one that
			// ended or failed before the callbacks were set is stopped here.
			this.streamer.setOnTrackEnd(this::stop);
			this.streamer.setOnError(message -> stop());
			if (!this.streamer.isPlaying()) stop();
		} else {
			this.playing = false;
		}
	}

	@Override
	public void updatePosition(Vec3 pos, Vec3 velocity) {
		// Static streams ignore position updates entirely.
		if (!this.playing || this.streamer == null || !this.spatial) return;
		Minecraft mc = Minecraft.getInstance();
		// Without a local player there is no listener position, so the update is skipped and the
		// previous spatial state stays in effect.
		if (mc.player != null) {
			Vec3 pPos = mc.player.position();
			// Every spatial stream has a fixed range of 64.0; the global volume and spatiality
			// threshold come from the client config.
			this.streamer.updatePosition(
				pos.x, pos.y, pos.z,
				pPos.x, pPos.y, pPos.z,
				velocity.x, velocity.y, velocity.z,
				64.0, AnalogLibConfig.Client.globalVolume, AnalogLibConfig.Client.spatialityThreshold
			);
		}
	}

	@Override
	public void setSettings(float volume, boolean looping) {
		// Settings after stop are dropped, and lastVolume and lastLooping keep their prior values.
		if (!this.playing || this.streamer == null) return;
		this.lastVolume = volume;
		this.lastLooping = looping;
		this.streamer.setSettings(volume, looping);
		applyStaticPlacement();
	}

	/**
	 * Applies a static stream's gain and placement, which spatial streams get with each position
	 * update.
	 */
	private void applyStaticPlacement() {
		if (this.spatial) return;
		this.streamer.updatePosition(0, 0, 0, 0, 0, 0, 0, 0, 0, 64.0, AnalogLibConfig.Client.globalVolume, AnalogLibConfig.Client.spatialityThreshold);
	}

	@Override
	public void stop() {
		// Stop is idempotent and also works when no streamer was ever obtained.
		if (this.streamer != null) {
			this.streamer.stop();
		}
		this.playing = false;
	}

	@Override
	public boolean isPlaying() {
		// A stream whose track ended or failed has a streamer that no longer plays.
		return this.playing && this.streamer.isPlaying();
	}

	@Override
	public float getLoudness() {
		return this.playing && this.streamer != null ? this.streamer.getAmplitude() : 0.0f;
	}
}
