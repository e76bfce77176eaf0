/*
 * Keeps one emitter's latest playback, spatial and degradation settings as mutable public fields.
 * The update method overwrites them all in one call, stamps the refresh time, and pushes the
 * degradation values into this emitter's own filter.
 */
package com.rennodor.analoglib.client.audio.engine;

import com.rennodor.analoglib.client.audio.ClientAudioFilter;

import net.minecraft.world.phys.Vec3;

/**
 * Holds dynamic state for a single audio emitter across ticks.
 */
public class EmitterState {
    /**
     * Fixed at construction; update never reassigns it, unlike the other fields.
     */
    public final Object identity;
    public Vec3 pos;
    public String uuid;
    public String url;
    public long startTime;
    public long duration;
    public float volume = 1.0f;
    /**
     * The update method does not set this, so it stays at 1.0 unless other code assigns it.
     */
    public float fade = 1.0f;
    public boolean looping;
    public boolean enableSpatial = true;
    public double range = 16.0;
    public float globalVolumeFactor = 1.0f;
    public float spatialityThreshold = 0.1f;
    public boolean allowOverlap;
    public float degradationFactor = 0.0f;
    public float clientStrength = 1.0f;
    public boolean clientEnabled = true;
    /**
     * Wall-clock milliseconds of construction or of the most recent update call.
     */
    public long lastTicked;

    /**
     * One filter per emitter, created with the state; update reconfigures it in place rather than
     * replacing it.
     */
    public final ClientAudioFilter filter = new ClientAudioFilter();

    public EmitterState(Object identity) {
        this.identity = identity;
        this.lastTicked = System.currentTimeMillis();
    }

    /**
     * Updates the state with the latest data from the source.
     */
    public void update(Vec3 pos, String uuid, String url, long startTime, long duration, 
                       float volume, boolean looping, boolean enableSpatial, 
                       double range, float globalVolumeFactor, float spatialityThreshold,
                       boolean allowOverlap, float degradationFactor, float clientStrength, boolean clientEnabled) {
        this.pos = pos;
        this.uuid = uuid;
        this.url = url;
        this.startTime = startTime;
        this.duration = duration;
        this.volume = volume;
        this.looping = looping;
        this.enableSpatial = enableSpatial;
        this.range = range;
        this.globalVolumeFactor = globalVolumeFactor;
        this.spatialityThreshold = spatialityThreshold;
        this.allowOverlap = allowOverlap;
        this.degradationFactor = degradationFactor;
        this.clientStrength = clientStrength;
        this.clientEnabled = clientEnabled;
        this.lastTicked = System.currentTimeMillis();
        
        // Runs after every field is assigned, and passes the filter the same three values just
        // stored.
        filter.setDegradation(degradationFactor, clientStrength, clientEnabled);
    }
}
