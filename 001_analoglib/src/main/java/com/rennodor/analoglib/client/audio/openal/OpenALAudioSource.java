/*
 * Streams audio through one OpenAL source, plus a second source for the right channel in virtual
 * spatial stereo, with a pool of BUFFER_COUNT buffers for each. updateProperties stores the
 * emitter state and creates the sources lazily through init. It then sets gain and places the
 * sources either in world space or at the listener. recycleBuffers returns played buffers to the
 * free queues, and ensurePlaying restarts a source that has stopped while it still holds queued
 * data. Positions can be shifted by an optional reflective hook in SoundPhysicsIntegration; the
 * shifted result is refreshed at a throttled rate and cached per channel. stopAndCleanup releases
 * every OpenAL object and resets playback state so that init can build the sources again.
 */
package com.rennodor.analoglib.client.audio.openal;

import com.mojang.logging.LogUtils;
import com.rennodor.analoglib.api.IAudioFilter;
import com.rennodor.analoglib.client.audio.api.StereoMode;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.slf4j.Logger;

/**
 * Streaming OpenAL source with a fixed pool of queued buffers and an optional
 * second source used for virtual spatial stereo.
 */
public class OpenALAudioSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Size of each buffer pool; both id arrays and both creation loops use it.
     */
    public static final int BUFFER_COUNT = 12;

    private static final int AL_DIRECT_CHANNELS_SOFT = 0x1033;
    /**
     * Cached result of the extension check, shared by every instance; null until the first query.
     */
    private static Boolean directChannelsSupported = null;

    /**
     * Only used here to tag log messages.
     */
    public final Object identity;
    /**
     * -1 means no source exists; init and updateProperties test this to decide whether to create
     * one, and stopAndCleanup sets it back.
     */
    public int sourceId = -1;
    /**
     * Right-channel source used only in virtual spatial mode; -1 when absent.
     */
    public int sourceRightId = -1;
    /**
     * Every buffer id generated for the primary source, kept so stopAndCleanup can delete them; a
     * 0 entry means the slot holds no buffer.
     */
    public final int[] bufferIds = new int[BUFFER_COUNT];
    public final int[] bufferIdsRight = new int[BUFFER_COUNT];
    /**
     * Buffer ids free to be filled and queued; init fills it with new ids and recycleBuffers
     * returns unqueued ids to it.
     */
    public final Queue<Integer> buffers = new ConcurrentLinkedQueue<>();
    public final Queue<Integer> buffersRight = new ConcurrentLinkedQueue<>();

    /**
     * Set true when ensurePlaying starts the primary source and false by stopAndCleanup; volatile,
     * so a write is seen by other threads.
     */
    public volatile boolean audioStarted = false;
    public long nextChunkToQueue = 0;
    /**
     * Sample position to seek to when a source is started; ensurePlaying clamps it and then clears
     * it.
     */
    public int initialSampleOffset = 0;
    
    /**
     * pX..pZ is the point from which positions are blended and the stereo axis is measured, and
     * vX..vZ is sent as the source velocity.
     */
    public double x, y, z;
    public double pX, pY, pZ;
    public double vX, vY, vZ;
    /**
     * Becomes AL_MAX_DISTANCE on both sources; a value of 0 or below sends updateProperties down
     * the non-spatial path.
     */
    public double range = 16.0;
    public float volume = 1.0f;
    public float fade = 1.0f;
    public float globalVolumeFactor = 1.0f;
    /**
     * Blend factor from pX..pZ toward the emitter: 0 puts the sound at that point, 1 at the
     * emitter itself.
     */
    public float spatialityThreshold = 0.1f;
    public boolean enableSpatial = true;
    public IAudioFilter filter = null;

    public long lastPhysicsTimeLeft = 0;
    public long lastPhysicsTimeRight = 0;
    /**
     * Position last sent to the hook, per channel; NaN means none yet, which forces a refresh.
     */
    public double lastPhysicsXL = Double.NaN, lastPhysicsYL = Double.NaN, lastPhysicsZL = Double.NaN;
    public double lastPhysicsXR = Double.NaN, lastPhysicsYR = Double.NaN, lastPhysicsZR = Double.NaN;
    /**
     * Last shifted position returned by the hook, per channel; while still NaN, the unshifted
     * blended position is used instead.
     */
    public double lastShiftedX = Double.NaN, lastShiftedY = Double.NaN, lastShiftedZ = Double.NaN;
    public double lastShiftedXR = Double.NaN, lastShiftedYR = Double.NaN, lastShiftedZR = Double.NaN;

    public ByteBuffer stereoBuffer;
    public ByteBuffer monoBufferLeft;
    public ByteBuffer monoBufferRight;

    public OpenALAudioSource(Object identity) {
        this.identity = identity;
    }

    private static boolean isDirectChannelsSupported() {
        // Queries only once and keeps the answer in the static field; any throwable from the query
        // counts as unsupported.
        if (directChannelsSupported == null) {
            try {
                directChannelsSupported = AL10.alIsExtensionPresent("AL_EXT_DIRECT_CHANNELS") ||
                                          AL10.alIsExtensionPresent("AL_SOFT_direct_channels");
            } catch (Throwable t) {
                directChannelsSupported = false;
            }
        }
        return directChannelsSupported;
    }

    public void init(StereoMode stereoMode, float stereoSpeakerWidth) {
        // The primary source and its buffers are created only once; later calls only re-evaluate
        // the right source.
        if (this.sourceId == -1) {
            // A pending error of an earlier call is cleared first, so it is not taken for this one's.
            AL10.alGetError();
            this.sourceId = AL10.alGenSources();
            // On failure the id goes back to -1 and no buffers are made, so the next
            // updateProperties call tries again.
            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR || this.sourceId == -1) {
                LOGGER.error("Failed to generate primary OpenAL source for emitter {}: error {}", identity, err);
                this.sourceId = -1;
                return;
            }

            this.buffers.clear();
            for (int i = 0; i < BUFFER_COUNT; i++) {
                int buffer = AL10.alGenBuffers();
                // A returned id of 0 is not stored, which leaves that slot at 0 and the pool one
                // buffer smaller.
                if (buffer != AL10.AL_NO_ERROR) {
                    this.bufferIds[i] = buffer;
                    this.buffers.add(buffer);
                }
            }

            // Gain may reach 1.5, attenuation starts at distance 1 and stops at range; the right
            // source gets the same settings.
            AL10.alSourcef(this.sourceId, AL10.AL_MAX_GAIN, 1.5f);
            AL10.alSourcef(this.sourceId, AL10.AL_ROLLOFF_FACTOR, 1.0f);
            AL10.alSourcef(this.sourceId, AL10.AL_REFERENCE_DISTANCE, 1.0f);
            AL10.alSourcef(this.sourceId, AL10.AL_MAX_DISTANCE, (float) this.range);
        }

        // Only spatial emitters in virtual spatial mode get a right source; otherwise an existing
        // one is torn down.
        if (this.enableSpatial && stereoMode == StereoMode.VIRTUAL_SPATIAL) {
            ensureRightSourceCreated();
        } else {
            if (this.sourceRightId != -1) {
                stopRightSource();
            }
        }
    }

    /**
     * No-op if the source already exists; failure only logs and leaves the id at -1, so playback
     * continues on the primary source alone.
     */
    public void ensureRightSourceCreated() {
        if (this.sourceRightId != -1) return;

        AL10.alGetError();
        this.sourceRightId = AL10.alGenSources();
        int err = AL10.alGetError();
        if (err != AL10.AL_NO_ERROR || this.sourceRightId == -1) {
            LOGGER.warn("Failed to create secondary OpenAL source for virtual spatial stereo (emitter {}): {}", identity, err);
            this.sourceRightId = -1;
            return;
        }

        this.buffersRight.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            int buf = AL10.alGenBuffers();
            if (buf != AL10.AL_NO_ERROR) {
                this.bufferIdsRight[i] = buf;
                this.buffersRight.add(buf);
            }
        }

        AL10.alSourcef(this.sourceRightId, AL10.AL_MAX_GAIN, 1.5f);
        AL10.alSourcef(this.sourceRightId, AL10.AL_ROLLOFF_FACTOR, 1.0f);
        AL10.alSourcef(this.sourceRightId, AL10.AL_REFERENCE_DISTANCE, 1.0f);
        AL10.alSourcef(this.sourceRightId, AL10.AL_MAX_DISTANCE, (float) this.range);
    }

    public void stopRightSource() {
        if (this.sourceRightId != -1) {
            AL10.alSourceStop(this.sourceRightId);
            // OpenAL will not delete buffers still attached to a source, so the source is stopped
            // and its queue detached before anything is deleted.
            AL10.alSourcei(this.sourceRightId, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(this.sourceRightId);
            this.sourceRightId = -1;
        }
        // The buffers are released even when the source id was already -1.
        this.buffersRight.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            if (this.bufferIdsRight[i] != 0) {
                AL10.alDeleteBuffers(this.bufferIdsRight[i]);
                this.bufferIdsRight[i] = 0;
            }
        }
    }

    /**
     * Stores every field before anything else, so the values are kept even when no primary source
     * can be created and the method returns early.
     */
    public void updateProperties(double x, double y, double z, double pX, double pY, double pZ, double vX, double vY, double vZ,
                                 double range, float volume, float fade, float globalVolumeFactor, float spatialityThreshold,
                                 boolean enableSpatial, IAudioFilter filter, StereoMode stereoMode, float stereoSpeakerWidth,
                                 boolean isPaused) {
        this.x = x; this.y = y; this.z = z;
        this.pX = pX; this.pY = pY; this.pZ = pZ;
        this.vX = vX; this.vY = vY; this.vZ = vZ;
        this.range = range;
        this.volume = volume;
        this.fade = fade;
        this.globalVolumeFactor = globalVolumeFactor;
        this.spatialityThreshold = spatialityThreshold;
        this.enableSpatial = enableSpatial;
        this.filter = filter;

        if (this.sourceId == -1) {
            init(stereoMode, stereoSpeakerWidth);
        }
        if (this.sourceId == -1) return;

        AL10.alSourcef(this.sourceId, AL10.AL_MAX_DISTANCE, (float) range);
        if (this.sourceRightId != -1) {
            AL10.alSourcef(this.sourceRightId, AL10.AL_MAX_DISTANCE, (float) range);
        }

        applyGain(isPaused);

        // Written as !(range <= 0), so a NaN range also takes the spatial path.
        if (enableSpatial && !(range <= 0)) {
            if (stereoMode == StereoMode.VIRTUAL_SPATIAL) {
                ensureRightSourceCreated();

                // Horizontal direction from pX,pZ to the emitter, normalised; when the two are
                // under 0.001 apart it falls back to +Z so the perpendicular stays defined.
                double dirX = x - pX;
                double dirZ = z - pZ;
                double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
                if (len > 0.001) {
                    dirX /= len;
                    dirZ /= len;
                } else {
                    dirX = 0.0;
                    dirZ = 1.0;
                }

                // Perpendicular in the XZ plane; the channels sit halfWidth either side of the
                // emitter. Example: emitter (10,0), pX,pZ (0,0), width 2 gives dir (1,0), perp
                // (0,1), left (10,-1), right (10,1); with threshold 0.5 the left blended position
                // is (5,-0.5).
                double perpX = -dirZ;
                double perpZ = dirX;
                double halfWidth = stereoSpeakerWidth / 2.0;

                double leftX = x - perpX * halfWidth;
                double leftZ = z - perpZ * halfWidth;
                double rightX = x + perpX * halfWidth;
                double rightZ = z + perpZ * halfWidth;

                // These blended positions are used only while the hook has never returned a
                // shifted position for that channel; both channels keep the emitter's y.
                double interpLeftX = pX + (leftX - pX) * spatialityThreshold;
                double interpLeftY = pY + (y - pY) * spatialityThreshold;
                double interpLeftZ = pZ + (leftZ - pZ) * spatialityThreshold;

                double interpRightX = pX + (rightX - pX) * spatialityThreshold;
                double interpRightY = pY + (y - pY) * spatialityThreshold;
                double interpRightZ = pZ + (rightZ - pZ) * spatialityThreshold;

                // World-space coordinates, undoing the relative setting the non-spatial path may
                // have left on the source.
                AL10.alSourcei(this.sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                AL10.alSource3f(this.sourceId, AL10.AL_VELOCITY, (float) vX, (float) vY, (float) vZ);

                // Call SoundPhysics for left channel
                applySoundPhysicsOrPos(this.sourceId, leftX, y, leftZ, interpLeftX, interpLeftY, interpLeftZ, pX, pY, pZ, spatialityThreshold, false);

                // Skipped if the right source could not be created; the left channel still plays.
                if (this.sourceRightId != -1) {
                    AL10.alSourcei(this.sourceRightId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                    AL10.alSource3f(this.sourceRightId, AL10.AL_VELOCITY, (float) vX, (float) vY, (float) vZ);

                    // Call SoundPhysics for right channel
                    applySoundPhysicsOrPos(this.sourceRightId, rightX, y, rightZ, interpRightX, interpRightY, interpRightZ, pX, pY, pZ, spatialityThreshold, true);
                }
            } else {
                // Plain spatial mode uses a single source at the blended emitter position.
                if (this.sourceRightId != -1) {
                    stopRightSource();
                }

                double interpX = pX + (x - pX) * spatialityThreshold;
                double interpY = pY + (y - pY) * spatialityThreshold;
                double interpZ = pZ + (z - pZ) * spatialityThreshold;

                AL10.alSourcei(this.sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                AL10.alSource3f(this.sourceId, AL10.AL_VELOCITY, (float) vX, (float) vY, (float) vZ);

                applySoundPhysicsOrPos(this.sourceId, x, y, z, interpX, interpY, interpZ, pX, pY, pZ, spatialityThreshold, false);
            }
        } else {
            if (this.sourceRightId != -1) {
                stopRightSource();
            }

            // Placed at 0,0,0 relative to the listener, so the sound sits on the listener with no
            // distance falloff or panning.
            AL10.alSourcei(this.sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(this.sourceId, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
            AL10.alSource3f(this.sourceId, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);

            // Direct channels are requested only in direct stereo mode and only when the extension
            // check passes; a driver error here is swallowed.
            if (stereoMode == StereoMode.DIRECT_STEREO && isDirectChannelsSupported()) {
                try {
                    AL10.alSourcei(this.sourceId, AL_DIRECT_CHANNELS_SOFT, AL10.AL_TRUE);
                } catch (Throwable ignored) {
                    // Direct channels not usable on this driver
                }
            }
        }

        // Pitch is reset to 1 on every update, for both sources.
        AL10.alSourcef(this.sourceId, AL10.AL_PITCH, 1.0f);
        if (this.sourceRightId != -1) {
            AL10.alSourcef(this.sourceRightId, AL10.AL_PITCH, 1.0f);
        }
    }

    /**
     * Sets both sources' gain from the volume, fade, global volume and spatial or static factor,
     * or to 0 while paused.
     */
    public void applyGain(boolean isPaused) {
        if (this.sourceId == -1) return;
        // Example: volume 1, fade 0.5 and global 1 give 0.6 when spatial and 0.15 when not; the
        // same value goes to both sources.
        float effectiveGain = isPaused ? 0.0f : (volume * fade * globalVolumeFactor) * (enableSpatial ? 1.2f : 0.3f);
        AL10.alSourcef(this.sourceId, AL10.AL_GAIN, effectiveGain);
        if (this.sourceRightId != -1) {
            AL10.alSourcef(this.sourceRightId, AL10.AL_GAIN, effectiveGain);
        }
    }

    /**
     * Places one channel's source. It refreshes the hook's shifted position only when needed,
     * otherwise reuses the cached one, and blends it from pX..pZ by the threshold.
     */
    private void applySoundPhysicsOrPos(int targetSourceId, double worldX, double worldY, double worldZ,
                                        double fallbackInterpX, double fallbackInterpY, double fallbackInterpZ,
                                        double pX, double pY, double pZ, double threshold, boolean isRight) {
        long now = System.currentTimeMillis();
        long lastTime = isRight ? lastPhysicsTimeRight : lastPhysicsTimeLeft;
        double lastWorldX = isRight ? lastPhysicsXR : lastPhysicsXL;
        double lastWorldY = isRight ? lastPhysicsYR : lastPhysicsYL;
        double lastWorldZ = isRight ? lastPhysicsZR : lastPhysicsZL;

        // Refreshes only if the hook exists and either nothing was sent yet, more than 2000 ms
        // have passed, or the point moved over 2 units (squared distance above 4). A move of 3
        // gives 9 and refreshes; a move of 1.5 gives 2.25 and waits for the timer.
        boolean shouldUpdatePhysics = SoundPhysicsIntegration.getSoundPhysicsMethod() != null && (
            (now - lastTime > 2000) ||
            Double.isNaN(lastWorldX) ||
            ((worldX - lastWorldX) * (worldX - lastWorldX) + (worldY - lastWorldY) * (worldY - lastWorldY) + (worldZ - lastWorldZ) * (worldZ - lastWorldZ)) > 4.0
        );

        // Time and position are recorded before the call, so a call that returns null is not
        // retried until the next trigger.
        if (shouldUpdatePhysics) {
            if (isRight) {
                lastPhysicsTimeRight = now;
                lastPhysicsXR = worldX; lastPhysicsYR = worldY; lastPhysicsZR = worldZ;
            } else {
                lastPhysicsTimeLeft = now;
                lastPhysicsXL = worldX; lastPhysicsYL = worldY; lastPhysicsZL = worldZ;
            }

            double[] shiftedPos = SoundPhysicsIntegration.computeShiftedPosition(targetSourceId, worldX, worldY, worldZ);
            if (shiftedPos != null) {
                if (isRight) {
                    lastShiftedXR = shiftedPos[0]; lastShiftedYR = shiftedPos[1]; lastShiftedZR = shiftedPos[2];
                } else {
                    lastShiftedX = shiftedPos[0]; lastShiftedY = shiftedPos[1]; lastShiftedZ = shiftedPos[2];
                }
            }
        }

        // A cached shift is reused between refreshes, and also after a refresh that returned null.
        double cachedSX = isRight ? lastShiftedXR : lastShiftedX;
        double cachedSY = isRight ? lastShiftedYR : lastShiftedY;
        double cachedSZ = isRight ? lastShiftedZR : lastShiftedZ;

        if (!Double.isNaN(cachedSX)) {
            double interpShiftedX = pX + (cachedSX - pX) * threshold;
            double interpShiftedY = pY + (cachedSY - pY) * threshold;
            double interpShiftedZ = pZ + (cachedSZ - pZ) * threshold;
            AL10.alSource3f(targetSourceId, AL10.AL_POSITION, (float) interpShiftedX, (float) interpShiftedY, (float) interpShiftedZ);
        } else {
            AL10.alSource3f(targetSourceId, AL10.AL_POSITION, (float) fallbackInterpX, (float) fallbackInterpY, (float) fallbackInterpZ);
        }
    }

    /**
     * Moves every processed buffer off each source and back into its free queue; an id of 0 is
     * dropped.
     */
    public void recycleBuffers() {
        if (this.sourceId != -1) {
            int processed = AL10.alGetSourcei(this.sourceId, AL10.AL_BUFFERS_PROCESSED);
            while (processed-- > 0) {
                int buf = AL10.alSourceUnqueueBuffers(this.sourceId);
                if (buf != AL10.AL_NO_ERROR) {
                    this.buffers.add(buf);
                }
            }
        }
        if (this.sourceRightId != -1) {
            int processedRight = AL10.alGetSourcei(this.sourceRightId, AL10.AL_BUFFERS_PROCESSED);
            while (processedRight-- > 0) {
                int buf = AL10.alSourceUnqueueBuffers(this.sourceRightId);
                if (buf != AL10.AL_NO_ERROR) {
                    this.buffersRight.add(buf);
                }
            }
        }
    }

    /**
     * Does nothing while paused. A source is started only when it is not playing and still has
     * unplayed buffers, which covers both the first start and a restart after it ran dry.
     */
    public void ensurePlaying(boolean isPaused) {
        if (isPaused) return;

        if (this.sourceId != -1) {
            int state = AL10.alGetSourcei(this.sourceId, AL10.AL_SOURCE_STATE);
            int queued = AL10.alGetSourcei(this.sourceId, AL10.AL_BUFFERS_QUEUED);
            int processed = AL10.alGetSourcei(this.sourceId, AL10.AL_BUFFERS_PROCESSED);
            int activeQueued = Math.max(0, queued - processed);

            if (state != AL10.AL_PLAYING && activeQueued > 0) {
                AL10.alSourcePlay(this.sourceId);
                if (this.initialSampleOffset > 0) {
                    // Clamped to 0..2047, so 5000 seeks to 2047; it is set after alSourcePlay has
                    // started the source.
                    int safeOffset = Math.max(0, Math.min(2047, this.initialSampleOffset));
                    AL11.alSourcei(this.sourceId, AL11.AL_SAMPLE_OFFSET, safeOffset);
                }
                // Only the primary source sets audioStarted.
                this.audioStarted = true;
            }
        }

        if (this.sourceRightId != -1) {
            int stateRight = AL10.alGetSourcei(this.sourceRightId, AL10.AL_SOURCE_STATE);
            int queuedRight = AL10.alGetSourcei(this.sourceRightId, AL10.AL_BUFFERS_QUEUED);
            int processedRight = AL10.alGetSourcei(this.sourceRightId, AL10.AL_BUFFERS_PROCESSED);
            int activeQueuedRight = Math.max(0, queuedRight - processedRight);

            if (stateRight != AL10.AL_PLAYING && activeQueuedRight > 0) {
                AL10.alSourcePlay(this.sourceRightId);
                if (this.initialSampleOffset > 0) {
                    int safeOffset = Math.max(0, Math.min(2047, this.initialSampleOffset));
                    AL11.alSourcei(this.sourceRightId, AL11.AL_SAMPLE_OFFSET, safeOffset);
                }
            }
        }
        // Cleared on every unpaused call, whether or not a source started, so the seek is
        // attempted at most once.
        this.initialSampleOffset = 0;
    }

    /**
     * Resets the playback counters, deletes the primary source and its buffers, then the right
     * ones; afterwards init can create fresh sources.
     */
    public void stopAndCleanup() {
        this.audioStarted = false;
        this.nextChunkToQueue = 0;
        this.initialSampleOffset = 0;

        if (this.sourceId != -1) {
            AL10.alSourceStop(this.sourceId);
            AL10.alSourcei(this.sourceId, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(this.sourceId);
            this.sourceId = -1;
        }

        this.buffers.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            if (this.bufferIds[i] != 0) {
                AL10.alDeleteBuffers(this.bufferIds[i]);
                this.bufferIds[i] = 0;
            }
        }

        if (this.sourceRightId != -1) {
            stopRightSource();
        }
    }
}
