package com.rennodor.analoglib.client.audio.api;

import com.rennodor.analoglib.api.IAudioFilter;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * A streamer that decodes one track at a time and plays it through a default emitter or through
 * any number of positional emitters kept in step.
 */
public interface IRadioStreamer {

    /** Opens the OpenAL sources of the emitters, so a track can be queued. */
    void start();

    /** Plays the track at the url, starting offsetMs into it. */
    void playTrack(String url, long offsetMs);

    /** Plays the track at the url, starting offsetMs into it; trueDuration is its known length in ms, or 0. */
    void playTrack(String url, long offsetMs, long trueDuration);

    void pause();

    void resume();

    /** Ends playback, releases every source and forgets the callbacks and the filter. */
    void stop();

    boolean isPlaying();

    boolean isPaused();

    /** True while playing but no emitter has started its audio yet. */
    boolean isPending();

    boolean isSynchronizing();

    /** True while playing and the decoding worker is still running. */
    boolean isStreamAlive();

    /** Adds the emitter with this identity, or updates its position and settings. */
    void addOrUpdateEmitter(Object identity, double x, double y, double z, float volume, float fade, boolean enableSpatial, double range, float globalVolumeFactor, float spatialityThreshold, IAudioFilter filter);

    void removeEmitter(Object identity);

    /** Removes every emitter whose identity is not in the collection. */
    void retainEmitters(Collection<Object> activeIdentities);

    /** Places the default emitter and the listener. */
    void updatePosition(double x, double y, double z, double pX, double pY, double pZ, double vX, double vY, double vZ, double range, float volumeFactor);

    /** Places the default emitter and the listener, with the share of directional audio. */
    void updatePosition(double x, double y, double z, double pX, double pY, double pZ, double vX, double vY, double vZ, double range, float volumeFactor, float spatialityThreshold);

    int getEmitterCount();

    boolean hasEmitter(Object identity);

    void setStereoConfig(StereoMode mode, float speakerWidth);

    void setAudioFilter(IAudioFilter filter);

    void setOnTrackEnd(Runnable callback);

    void setOnError(Consumer<String> callback);

    void setSettings(float volume, boolean looping);

    void setSpatial(boolean spatial);

    String getCurrentTrackUrl();

    /** The playback position in the track, in ms. */
    long getCurrentOffsetMs();

    String getCurrentUUID();

    void setCurrentUUID(String uuid);

    /** The level of the audio now playing, from 0 to 1. */
    float getAmplitude();

    /** Hands the callback the track's length in ms, or 0 where it can't be told. */
    void fetchDuration(String url, Consumer<Long> callback);
}
