/*
 * Streams a track that an external ffmpeg process decodes into 16-bit stereo PCM at 44100 Hz, and
 * plays it through OpenAL sources: one or two sources per emitter, or a single default emitter
 * while no emitters exist. playTrack resets all state, then starts the pipeline on a resolver
 * thread, which launches a worker for that pipeline generation. The worker reads 8192-byte chunks
 * into a history map shared by every emitter and fills each emitter's queue from it, while each
 * emitter tracks its own next chunk. The playback clock is the lowest chunk any emitter is
 * playing; it throttles decoding, trims history and places newly added emitters. Pumping, pause,
 * resume, stop and emitter edits all hold the object's lock, and when decoding ends the worker
 * waits for the queues to drain before it loops, reports the end or reports an error.
 */
package com.rennodor.analoglib.client.audio.nativeaudio;

import com.mojang.logging.LogUtils;
import com.rennodor.analoglib.api.IAudioFilter;
import com.rennodor.analoglib.client.audio.ClientAudioEngine;
import com.rennodor.analoglib.client.audio.api.IRadioStreamer;
import com.rennodor.analoglib.client.audio.api.StereoMode;
import com.rennodor.analoglib.client.audio.nativeaudio.pipeline.AudioProcessPipeline;
import com.rennodor.analoglib.client.audio.nativeaudio.pipeline.DecodedChunk;
import com.rennodor.analoglib.client.audio.nativeaudio.pipeline.MediaDurationProber;
import com.rennodor.analoglib.client.audio.openal.OpenALAudioSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.slf4j.Logger;

public class NativeRadioStreamer implements IRadioStreamer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every 4 bytes are one stereo frame, so a chunk holds 2048 frames and one second of audio is
     * 44100 * 4 = 176400 bytes; the offset, progress and clamp math below relies on these numbers.
     */
    private static final int BUFFER_SIZE_BYTES = 8192; // 4096 shorts = ~46.4ms per chunk
    /**
     * A streamer joins on construction and on start and leaves on stop; getActiveStreamers returns
     * this live set itself.
     */
    private static final Set<NativeRadioStreamer> ACTIVE_STREAMERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Pipeline startup runs on these four daemon threads so playTrack returns at once, and they
     * never keep the JVM from exiting.
     */
    private static final ExecutorService RESOLVER_POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "NativeRadioStreamer-Resolver");
        t.setDaemon(true);
        return t;
    });

    /**
     * Keyed by the caller's identity object; once this holds any entry, pumpEmitters tears down
     * the default emitter and these emitters carry the audio and the clock.
     */
    private final Map<Object, OpenALAudioSource> emitters = new ConcurrentHashMap<>();
    /**
     * Takes part in pumping, the clock and the drain check only while emitters is empty, and is
     * placed through updatePosition.
     */
    private final OpenALAudioSource defaultEmitter = new OpenALAudioSource("default");

    // --- BUFFERED PLAYBACK MANAGEMENT ---

    // History of decoded chunks shared by all emitters
    private final ConcurrentNavigableMap<Long, DecodedChunk> chunkHistory = new ConcurrentSkipListMap<>();
    /**
     * Index the worker gives the next decoded chunk; its gap to the playback clock drives
     * throttling and the end-of-track wait.
     */
    private volatile long nextDecodedChunkIndex = 0;
    /**
     * Last computed clock value, returned by getMasterPlaybackChunkIndex when no source can be
     * queried.
     */
    private volatile long currentPlaybackChunkIndex = 0;
    /**
     * A total of zero when decoding ends is reported as an error instead of a track end.
     */
    private volatile long totalDecodedBytes = 0; // Actual decoded bytes from ffmpeg stdout

    // Pipeline management
    private final AudioProcessPipeline pipeline = new AudioProcessPipeline();
    /**
     * Worker of the most recently started generation; isStreamAlive reads it.
     */
    private Thread streamingThread = null;

    // Playback settings
    private String currentUUID;
    /**
     * Read by the worker and resolver threads; clearing it ends the worker's loops and keeps its
     * finally block from firing callbacks.
     */
    private volatile boolean playing = false;
    /**
     * While set, the worker sleeps instead of decoding and pumpEmitters returns without queueing
     * anything.
     */
    private volatile boolean isPaused = false;
    /**
     * Read by the worker when decoding ends: a looping track restarts from offset 0 instead of
     * firing the end callback.
     */
    private boolean looping = false;
    /**
     * The volume and spatial flag here feed the default emitter only; named emitters get theirs
     * through addOrUpdateEmitter.
     */
    private float volume = 1.0f;
    private boolean spatial = true;

    /**
     * Sources are initialised with this mode and width; a change of mode in setStereoConfig stops
     * every right-channel source.
     */
    private StereoMode stereoMode = StereoMode.VIRTUAL_SPATIAL;
    private float stereoSpeakerWidth = 2.0f;
    private String currentTrackUrl = null;
    /**
     * Requested start position of the current track; getCurrentOffsetMs and each chunk's time
     * offset add decoded time to it.
     */
    private long currentOffsetMs = 0;
    /**
     * Used in progress logs and passed on when a looping track restarts.
     */
    private long currentTrueDuration = 0; // Save track absolute duration

    // Callbacks
    private Runnable trackEndCallback;
    private Consumer<String> errorCallback;
    private IAudioFilter audioFilter;

    /**
     * Registration happens here, so a streamer counts as active before start is called.
     */
    public NativeRadioStreamer() {
        ACTIVE_STREAMERS.add(this);
    }

    public static Set<NativeRadioStreamer> getActiveStreamers() {
        return ACTIVE_STREAMERS;
    }

    @Override
    public void start() {
        // Adds the streamer again in case an earlier stop removed it.
        ACTIVE_STREAMERS.add(this);
        playing = true;
        // Starting while the game is paused leaves the streamer paused, so the worker decodes
        // nothing until resume.
        isPaused = ClientAudioEngine.isGamePaused();
        // Only one kind of emitter plays: with no named emitters the default one gets sources,
        // otherwise its sources are freed and every named emitter is set up.
        if (emitters.isEmpty()) {
            defaultEmitter.init(stereoMode, stereoSpeakerWidth);
        } else {
            if (defaultEmitter.sourceId != -1) {
                defaultEmitter.stopAndCleanup();
            }
            for (OpenALAudioSource e : emitters.values()) {
                e.init(stereoMode, stereoSpeakerWidth);
            }
        }
    }

    @Override
    public void playTrack(String url, long offsetMs) {
        playTrack(url, offsetMs, 0L);
    }

    @Override
    public void playTrack(String url, long offsetMs, long trueDuration) {
        // Check if we already have this track in standby (paused)!
        if (playing && isPaused && currentTrackUrl != null && currentTrackUrl.equals(url)) {
            // A paused copy of the same track is kept when the requested position is close: paused
            // at 60000 ms with a request for 61200 ms gives a diff of 1200, under 2500, so
            // buffered audio is resumed; a 3000 ms gap restarts decoding.
            long diff = Math.abs(getCurrentOffsetMs() - offsetMs);
            if (diff < 2500) {
                LOGGER.info("[AUDIO-ENGINE] Unpaused standby track: {}", url);
                // If the game is paused, stay paused. Otherwise, resume immediately.
                if (!ClientAudioEngine.isGamePaused()) {
                    resume();
                }
                return;
            }
        }

        // With no standby match, the track always restarts from scratch at the requested offset.
        currentTrackUrl = url;
        currentOffsetMs = offsetMs;
        currentTrueDuration = trueDuration;
        // Clock and history state is reset after the old pipeline stops, so the new track never
        // reads chunks from the previous one.
        pipeline.stop();
        totalDecodedBytes = 0;
        nextDecodedChunkIndex = 0;
        currentPlaybackChunkIndex = 0;
        chunkHistory.clear();
        // Every emitter takes the new track from its first chunk: its sources are stopped, so the
        // old track's buffers all count as played and are taken off, then rewound.
        synchronized (this) {
            List<OpenALAudioSource> sources = new ArrayList<>(emitters.values());
            sources.add(defaultEmitter);
            for (OpenALAudioSource e : sources) {
                if (e.sourceId != -1) AL10.alSourceStop(e.sourceId);
                if (e.sourceRightId != -1) AL10.alSourceStop(e.sourceRightId);
                e.recycleBuffers();
                if (e.sourceId != -1) AL10.alSourceRewind(e.sourceId);
                if (e.sourceRightId != -1) AL10.alSourceRewind(e.sourceRightId);
                e.audioStarted = false;
                e.nextChunkToQueue = 0;
            }
        }

        // Sets up sources for the current emitter set, default or named, before any chunk exists.
        start();
        playing = true;
        isPaused = ClientAudioEngine.isGamePaused();

        // The check on playing skips the pipeline start if stop ran before this task got a thread.
        RESOLVER_POOL.submit(() -> {
            if (!playing) return;

            // A track that can't be started ends playback, as one that decodes nothing does.
            AudioProcessPipeline.ActivePipeline active = pipeline.start(url, offsetMs, message -> {
                playing = false;
                reportError(message);
            });
            // A null result starts no worker; each worker gets its generation number so it can
            // tell when a newer playTrack has replaced it.
            if (active != null) {
                streamingThread = new Thread(() -> streamingLoop(active.generation(), active.ffmpegProcess()), "NativeRadioStreamer-Worker-" + active.generation());
                streamingThread.setDaemon(true);
                streamingThread.start();
            }
        });
    }

    @Override
    public synchronized void pause() {
        // Ignored when stopped or already paused; only the sources are paused here, while the
        // worker sees isPaused and stops decoding.
        if (!playing || isPaused) return;
        isPaused = true;

        if (defaultEmitter.sourceId != -1) {
            AL10.alSourcePause(defaultEmitter.sourceId);
        }
        if (defaultEmitter.sourceRightId != -1) {
            AL10.alSourcePause(defaultEmitter.sourceRightId);
        }

        for (OpenALAudioSource e : emitters.values()) {
            if (e.sourceId != -1) {
                AL10.alSourcePause(e.sourceId);
            }
            if (e.sourceRightId != -1) {
                AL10.alSourcePause(e.sourceRightId);
            }
        }
    }

    @Override
    public synchronized void resume() {
        // Ignored unless a playing track is paused.
        if (!playing || !isPaused) return;
        // Cleared before pumping, since pumpEmitters returns at once while isPaused is set.
        isPaused = false;

        // Pump and check start boundaries before resuming playback; sources given gain 0 during
        // the pause get their own gain back.
        pumpEmitters();
        defaultEmitter.applyGain(false);
        defaultEmitter.ensurePlaying(false);
        for (OpenALAudioSource e : emitters.values()) {
            e.applyGain(false);
            e.ensurePlaying(false);
        }
    }

    @Override
    public void stop() {
        // Cleared first so the worker's loops end and its finally block, which requires playing,
        // fires no callback.
        playing = false;
        isPaused = false;
        pipeline.stop();
        // Leaves the active set; start or a later playTrack adds it back.
        ACTIVE_STREAMERS.remove(this);

        // The sources are freed under the lock the pumping holds, so the worker never fills a
        // deleted source or buffer.
        synchronized (this) {
            defaultEmitter.stopAndCleanup();
            for (OpenALAudioSource e : emitters.values()) {
                e.stopAndCleanup();
            }
            emitters.clear();
        }

        // The clock, history and track fields go back to their initial values, so
        // getCurrentOffsetMs afterwards reports from zero.
        chunkHistory.clear();
        nextDecodedChunkIndex = 0;
        currentPlaybackChunkIndex = 0;
        totalDecodedBytes = 0;
        currentTrackUrl = null;
        currentOffsetMs = 0;
        currentTrueDuration = 0;
        currentUUID = null;

        // Callbacks and the filter are dropped, so a reused streamer has none until they are set
        // again.
        trackEndCallback = null;
        errorCallback = null;
        audioFilter = null;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public boolean isPending() {
        // Pending means playing with no audio started yet: with no named emitters it follows the
        // default emitter, otherwise it is true only while every named emitter is still unstarted.
        if (!playing) return false;
        if (emitters.isEmpty()) {
            return !defaultEmitter.audioStarted;
        }
        for (OpenALAudioSource e : emitters.values()) {
            if (e.audioStarted) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isSynchronizing() {
        // Always false for this streamer.
        return false;
    }

    @Override
    public boolean isStreamAlive() {
        // False between playTrack and the moment its resolver task starts the worker, and after
        // the worker ends.
        return playing && streamingThread != null && streamingThread.isAlive();
    }

    @Override
    public synchronized void addOrUpdateEmitter(Object identity, double x, double y, double z, float volume, float fade, boolean enableSpatial, double range, float globalVolumeFactor, float spatialityThreshold, IAudioFilter filter) {
        if (identity == null) return;
        // An emitter added during playback starts at the clock's chunk and sample offset so it
        // plays in step with the others; before any chunk is decoded it starts at chunk 0.
        OpenALAudioSource emitter = emitters.computeIfAbsent(identity, k -> {
            OpenALAudioSource e = new OpenALAudioSource(k);
            if (playing && !chunkHistory.isEmpty()) {
                MasterPlaybackPosition pos = getMasterPlaybackPosition();
                e.nextChunkToQueue = Math.max(0, pos.chunkIndex());
                e.initialSampleOffset = pos.sampleOffset();
            }
            return e;
        });

        // Without a player the listener is taken to be at the origin, and velocity is passed as
        // zero.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc != null ? mc.player : null;
        double pX = player != null ? player.getX() : 0;
        double pY = player != null ? player.getY() : 0;
        double pZ = player != null ? player.getZ() : 0;

        // The emitter's own filter wins; otherwise the streamer's filter is used.
        emitter.updateProperties(x, y, z, pX, pY, pZ, 0, 0, 0, range, volume, fade, globalVolumeFactor, spatialityThreshold, enableSpatial, filter != null ? filter : audioFilter, stereoMode, stereoSpeakerWidth, isPaused);

        // Fills only this emitter's queue; the batch start of unstarted sources happens in
        // pumpEmitters.
        if (playing && !isPaused) {
            pumpEmitter(emitter);
        }
    }

    @Override
    public synchronized void removeEmitter(Object identity) {
        if (identity == null) return;
        // Unknown identities are ignored; a removed emitter's sources are freed at once.
        OpenALAudioSource removed = emitters.remove(identity);
        if (removed != null) {
            removed.stopAndCleanup();
        }
    }

    @Override
    public synchronized void retainEmitters(Collection<Object> activeIdentities) {
        // A null or empty list removes every emitter, which leaves the default emitter to play on
        // the next pump.
        if (activeIdentities == null || activeIdentities.isEmpty()) {
            for (OpenALAudioSource e : emitters.values()) {
                e.stopAndCleanup();
            }
            emitters.clear();
            return;
        }
        // An explicit iterator lets entries be removed while walking the map.
        Iterator<Map.Entry<Object, OpenALAudioSource>> it = emitters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, OpenALAudioSource> entry = it.next();
            if (!activeIdentities.contains(entry.getKey())) {
                entry.getValue().stopAndCleanup();
                it.remove();
            }
        }
    }

    @Override
    public void updatePosition(double x, double y, double z, double pX, double pY, double pZ, double vX, double vY, double vZ, double range, float volumeFactor) {
        // Uses a spatiality threshold of 0.1.
        updatePosition(x, y, z, pX, pY, pZ, vX, vY, vZ, range, volumeFactor, 0.1f);
    }

    @Override
    public synchronized void updatePosition(double x, double y, double z, double pX, double pY, double pZ, double vX, double vY, double vZ, double range, float volumeFactor, float spatialityThreshold) {
        // The default emitter takes the streamer's volume, spatial flag and filter, with fade
        // fixed at 1.0.
        defaultEmitter.updateProperties(x, y, z, pX, pY, pZ, vX, vY, vZ, range, volume, 1.0f, volumeFactor, spatialityThreshold, spatial, audioFilter, stereoMode, stereoSpeakerWidth, isPaused);

        // Pumps only when the default emitter is the one in use.
        if (playing && !isPaused && emitters.isEmpty()) {
            pumpEmitter(defaultEmitter);
        }
    }

    @Override
    public int getEmitterCount() {
        return emitters.size();
    }

    @Override
    public boolean hasEmitter(Object identity) {
        return identity != null && emitters.containsKey(identity);
    }

    @Override
    public void setStereoConfig(StereoMode mode, float speakerWidth) {
        // Only a real change of mode stops the right-channel sources; a null or equal mode leaves
        // them, and a width of zero or below is ignored.
        if (mode != null && this.stereoMode != mode) {
            this.stereoMode = mode;
            defaultEmitter.stopRightSource();
            for (OpenALAudioSource e : emitters.values()) {
                e.stopRightSource();
            }
        }
        if (speakerWidth > 0) {
            this.stereoSpeakerWidth = speakerWidth;
        }
    }

    @Override
    public void setAudioFilter(IAudioFilter filter) {
        // Emitters with their own filter keep it; pumpEmitter also falls back to this filter at
        // use time.
        this.audioFilter = filter;
        for (OpenALAudioSource e : emitters.values()) {
            if (e.filter == null) {
                e.filter = filter;
            }
        }
    }

    @Override
    public void setOnTrackEnd(Runnable callback) {
        this.trackEndCallback = callback;
    }

    @Override
    public void setOnError(Consumer<String> callback) {
        this.errorCallback = callback;
    }

    @Override
    public void setSettings(float volume, boolean looping) {
        this.volume = volume;
        this.looping = looping;
        // Only the default emitter's volume changes here; looping is read when the worker ends
        // decoding.
        defaultEmitter.volume = volume;
    }

    @Override
    public void setSpatial(boolean spatial) {
        this.spatial = spatial;
        // Only the default emitter's spatial flag changes here.
        defaultEmitter.enableSpatial = spatial;
    }

    @Override
    public String getCurrentTrackUrl() {
        return currentTrackUrl;
    }

    @Override
    public long getCurrentOffsetMs() {
        // Result is the start offset plus the clock's chunk time: chunk 100 gives 100 * 2048 *
        // 1000 / 44100 = 4643 ms after integer division, so a start of 30000 returns 34643; the
        // step is one chunk, about 46 ms.
        long masterChunk = getMasterPlaybackChunkIndex();
        long approxMs = (masterChunk * (BUFFER_SIZE_BYTES / 4)) * 1000 / 44100;
        return currentOffsetMs + approxMs;
    }

    @Override
    public String getCurrentUUID() {
        return currentUUID;
    }

    @Override
    public void setCurrentUUID(String uuid) {
        this.currentUUID = uuid;
    }

    @Override
    public float getAmplitude() {
        // The RMS level of the chunk now audible; nothing plays while paused or stopped.
        DecodedChunk chunk = playing && !isPaused ? chunkHistory.get(getMasterPlaybackChunkIndex()) : null;
        if (chunk == null || chunk.samples.length == 0) return 0f;
        double sum = 0;
        for (short s : chunk.samples) {
            sum += (double) s * s;
        }
        // RMS over the interleaved samples, scaled by 32768 and capped at 1; a chunk where every
        // sample is 16384 gives 0.5.
        return (float) Math.min(1.0, Math.sqrt(sum / chunk.samples.length) / 32768.0);
    }

    @Override
    public void fetchDuration(String url, Consumer<Long> callback) {
        // Runs the duration probe without touching this streamer's state.
        MediaDurationProber.fetchDuration(url, callback);
    }


    // --- DECODER WORKER THREAD ---

    private void streamingLoop(int gen, Process process) {
        // Without a process there is nothing to read, so no progress or callbacks follow.
        if (process == null) return;

        LOGGER.info("[AUDIO-ENGINE] Audio streaming loop started (gen: {}, thread: {})", gen, Thread.currentThread().getName());
        byte[] rawBuffer = new byte[BUFFER_SIZE_BYTES];
        InputStream in = process.getInputStream();
        // The worker resets the counters and history itself before reading, so nothing from an
        // earlier track is counted.
        totalDecodedBytes = 0;
        nextDecodedChunkIndex = 0;
        chunkHistory.clear();

        long lastStatusLog = System.currentTimeMillis();

        try {
            // The generation check lets a worker for a replaced track stop even while playing
            // stays true.
            while (playing && pipeline.isGenerationActive(gen)) {
                // Pause decoding while paused to prevent RAM spikes
                if (isPaused) {
                    Thread.sleep(50);
                    continue;
                }

                // Current clock, the lowest chunk any emitter is playing.
                long masterChunk = getMasterPlaybackChunkIndex();
                long maxAheadChunks = 35; // ~1.6 seconds

                // Throttling: if we are too far ahead of playback, wait
                if (nextDecodedChunkIndex - masterChunk > maxAheadChunks) {
                    pumpEmitters();
                    Thread.sleep(15);
                    continue;
                }

                // Read full chunk from ffmpeg
                int totalRead = 0;
                // Reads until the buffer is full, so every chunk holds 8192 bytes except a short
                // last one at end of stream; it also stops as soon as the generation is replaced.
                while (totalRead < rawBuffer.length && pipeline.isGenerationActive(gen)) {
                    int read = in.read(rawBuffer, totalRead, rawBuffer.length - totalRead);
                    if (read == -1) {
                        break;
                    }
                    totalRead += read;
                }

                // Zero bytes read, or a replaced generation, ends decoding and moves on to the
                // drain phase.
                if (totalRead > 0 && pipeline.isGenerationActive(gen)) {
                    totalDecodedBytes += totalRead;

                    // Status log every 5 seconds to avoid lag and log spam
                    long now = System.currentTimeMillis();
                    if (now - lastStatusLog > 5000) {
                        lastStatusLog = now;
                        // 176400 bytes make one second; seconds are truncated.
                        long approxSec = totalDecodedBytes / (44100 * 4);
                        long progressSec = (currentOffsetMs / 1000) + approxSec;
                        int activeEmitterCount = emitters.isEmpty() ? 1 : emitters.size();
                        LOGGER.info("[AUDIO-PROGRESS] (gen: {}) Stream progress: {}s / {}s (offset: {}s, decoded: {}s, {} KB, emitters: {})",
                                gen, progressSec, currentTrueDuration / 1000, currentOffsetMs / 1000, approxSec, totalDecodedBytes / 1024, activeEmitterCount);
                    }

                    // Parse as 16-bit little-endian stereo shorts
                    short[] baseSamples = new short[totalRead / 2];
                    // Each pair of bytes is low byte then high byte; stopping at totalRead - 1
                    // drops an odd trailing byte.
                    for (int i = 0; i < totalRead - 1; i += 2) {
                        baseSamples[i / 2] = (short) ((rawBuffer[i] & 0xFF) | ((rawBuffer[i + 1] & 0xFF) << 8));
                    }

                    // Store chunk in history
                    long timeOffsetMs = currentOffsetMs + (totalDecodedBytes / (44100 * 4)) * 1000;
                    // Chunks are indexed 0, 1, 2 and so on, matching each emitter's
                    // nextChunkToQueue.
                    DecodedChunk chunk = new DecodedChunk(nextDecodedChunkIndex++, baseSamples, timeOffsetMs);
                    chunkHistory.put(chunk.chunkIndex, chunk);

                    // Quick pump after adding a new decoded chunk
                    pumpEmitters();

                    // Cleanup old chunks (keep last ~7 seconds of history)
                    long oldestNeeded = getOldestNeededChunkIndex();
                    if (oldestNeeded > 150) {
                        chunkHistory.headMap(oldestNeeded - 150).clear();
                    }
                } else {
                    break; // Reached EOF
                }
            }

            // Drained or EOF. Wait for OpenAL to finish playing queued buffers
            if (totalDecodedBytes > 0) {
                long approxSec = totalDecodedBytes / (44100 * 4);
                long progressSec = (currentOffsetMs / 1000) + approxSec;
                LOGGER.info("[AUDIO-END] (gen: {}) Audio decoder reached end at {}s / {}s (decoded: {} KB). Draining OpenAL queues...",
                        gen, progressSec, currentTrueDuration / 1000, totalDecodedBytes / 1024);
                // The pause and generation checks here work as in the decode loop.
                while (playing && pipeline.isGenerationActive(gen)) {
                    if (isPaused) {
                        Thread.sleep(50);
                        continue;
                    }
                    pumpEmitters();
                    long masterChunk = getMasterPlaybackChunkIndex();
                    // Waits until the clock has passed the last decoded chunk, which means every
                    // chunk has been queued and some are playing.
                    if (masterChunk < nextDecodedChunkIndex) {
                        Thread.sleep(20);
                        continue;
                    }

                    // Also check if OpenAL queues are completely empty
                    boolean anyRemaining = false;
                    Collection<OpenALAudioSource> checkEmitters = emitters.isEmpty() ? Collections.singleton(defaultEmitter) : emitters.values();
                    for (OpenALAudioSource e : checkEmitters) {
                        // Emitters without a source are skipped; a source with fewer queued than
                        // processed buffers has nothing left to play.
                        if (e.sourceId == -1) continue;
                        int queued = AL10.alGetSourcei(e.sourceId, AL10.AL_BUFFERS_QUEUED);
                        int processed = AL10.alGetSourcei(e.sourceId, AL10.AL_BUFFERS_PROCESSED);
                        if (queued > processed) {
                            anyRemaining = true;
                            break;
                        }
                    }
                    if (!anyRemaining) {
                        break;
                    }
                    Thread.sleep(20);
                }
                LOGGER.info("[AUDIO-ENGINE] (gen: {}) OpenAL queue fully drained at {}s. Finishing track.", gen, progressSec);
            }
        } catch (InterruptedException e) {
            // Shutting down
        } catch (Exception e) {
            // Failures after stop or after a newer track started come from tearing down the
            // process, so only failures of the current track are logged.
            if (playing && pipeline.isGenerationActive(gen)) {
                LOGGER.error("Error in NativeRadioStreamer streaming loop (gen: {})", gen, e);
            }
        } finally {

            LOGGER.info("[AUDIO-ENGINE] Audio streaming loop ended (gen: {}, totalDecoded: {} KB, playing: {})", gen, totalDecodedBytes / 1024, playing);

            // The end or error callback fires only for the current generation while playing and
            // not paused; clearing playing first keeps it from running twice. A looping track
            // starts again from its start instead.
            if (pipeline.isGenerationActive(gen) && playing && !isPaused && looping && totalDecodedBytes > 0) {
                // playTrack takes every emitter back to its first chunk, and the batch start plays
                // it again.
                playTrack(currentTrackUrl, 0L, currentTrueDuration);
            } else if (pipeline.isGenerationActive(gen) && playing && !isPaused) {
                // Cleared before any callback runs, so a later pass through this block fires
                // nothing.
                playing = false; // Prevent duplicate / repeated callbacks
                // Zero decoded bytes means the process gave no audio, reported as an error instead
                // of a track end.
                if (totalDecodedBytes > 0) {
                    if (trackEndCallback != null) {
                        trackEndCallback.run();
                    }
                } else {
                    reportError("Audio stream process terminated without decoding any audio.");
                }
            }
        }
    }

    // --- AUDIO OUTPUT HELPERS ---

    private synchronized void pumpEmitters() {
        // Nothing is queued or started while stopped or paused.
        if (!playing || isPaused) return;

        // The default emitter's sources are freed as soon as any named emitter exists, so the two
        // never play together.
        if (!emitters.isEmpty() && defaultEmitter.sourceId != -1) {
            defaultEmitter.stopAndCleanup();
        }

        // Pass 1 fills the queue of every emitter in use.
        Collection<OpenALAudioSource> active = emitters.isEmpty() ? Collections.singleton(defaultEmitter) : emitters.values();
        for (OpenALAudioSource emitter : active) {
            pumpEmitter(emitter);
        }

        // --- PASS 2: SYNCED BATCH STARTUP ---
        // Collect all emitters that have successfully loaded buffers and are ready to play
        List<Integer> unstartedSources = new ArrayList<>();
        // Sources that have not started but hold unprocessed buffers are collected, along with
        // their right-channel sources.
        for (OpenALAudioSource emitter : active) {
            if (emitter.audioStarted || emitter.sourceId == -1) continue;
            int queued = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_QUEUED);
            int processed = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
            if (queued - processed > 0) {
                unstartedSources.add(emitter.sourceId);
                if (emitter.sourceRightId != -1) {
                    unstartedSources.add(emitter.sourceRightId);
                }

                // Set before the play call so the next pump does not start this source again.
                emitter.audioStarted = true;

                // Apply offset at the very moment of start
                if (emitter.initialSampleOffset > 0) {
                    // Clamped to 0 to 2047, the frame range of one chunk; a joining emitter skips
                    // into its first chunk by the position the clock's source had reached.
                    int safeOffset = Math.max(0, Math.min(2047, emitter.initialSampleOffset));
                    AL11.alSourcei(emitter.sourceId, AL11.AL_SAMPLE_OFFSET, safeOffset);
                    if (emitter.sourceRightId != -1) {
                        AL11.alSourcei(emitter.sourceRightId, AL11.AL_SAMPLE_OFFSET, safeOffset);
                    }
                    emitter.initialSampleOffset = 0;
                }
            }
        }

        // Batch start them all at once!
        if (unstartedSources.size() > 1) {
            // alSourcePlayv starts every listed source in one call, so emitters and left and right
            // pairs begin together.
            int[] srcArray = unstartedSources.stream().mapToInt(i -> i).toArray();
            AL10.alSourcePlayv(srcArray);
        } else if (unstartedSources.size() == 1) {
            AL10.alSourcePlay(unstartedSources.get(0));
        }
    }

    /**
     * Callers hold the object's lock. Sources are created on demand, and if creation fails the
     * emitter is skipped.
     */
    private void pumpEmitter(OpenALAudioSource emitter) {
        if (emitter.sourceId == -1) {
            emitter.init(stereoMode, stereoSpeakerWidth);
        }
        if (emitter.sourceId == -1) return;

        emitter.recycleBuffers();
        // Dual mode needs spatial output, VIRTUAL_SPATIAL mode and a right source; each chunk then
        // needs a free buffer from both pools.
        boolean dualSpatial = emitter.enableSpatial && stereoMode == StereoMode.VIRTUAL_SPATIAL && emitter.sourceRightId != -1;

        int queued = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_QUEUED);
        int processed = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
        // Buffers queued but already processed do not count towards the limit.
        int activeQueued = Math.max(0, queued - processed);

        // Enqueue up to 4 buffers per source for safety (~185ms of audio)
        int maxQueued = 4;

        // Queueing stops at 4 active buffers, when a free-buffer pool is empty, or when the next
        // chunk is not decoded yet.
        while (activeQueued < maxQueued && !emitter.buffers.isEmpty() && (!dualSpatial || !emitter.buffersRight.isEmpty())) {
            DecodedChunk chunk = chunkHistory.get(emitter.nextChunkToQueue);
            if (chunk == null) {
                // If we are completely behind the history, jump to oldest available chunk to avoid infinite stutter
                if (!chunkHistory.isEmpty() && emitter.nextChunkToQueue < chunkHistory.firstKey()) {
                    emitter.nextChunkToQueue = chunkHistory.firstKey();
                    chunk = chunkHistory.get(emitter.nextChunkToQueue);
                }
                if (chunk == null) {
                    break; // No chunk yet available
                }
            }

            // Clone samples so we can apply individual emitter filters
            short[] samples = Arrays.copyOf(chunk.samples, chunk.samples.length);
            // The emitter's own filter wins, otherwise the streamer's filter, which may be null.
            IAudioFilter filterToApply = emitter.filter != null ? emitter.filter : audioFilter;

            int bufferLeft = emitter.buffers.poll();
            // Zero stands for no right buffer outside dual mode.
            int bufferRight = dualSpatial ? emitter.buffersRight.poll() : 0;

            // 1. NON-SPATIAL STEREO
            if (!emitter.enableSpatial) {
                // MONO_STEREO averages each frame into both channels: 30000 and 20000 become 25000
                // in each, summed as int so nothing overflows.
                if (stereoMode == StereoMode.MONO_STEREO) {
                    for (int i = 0; i < samples.length - 1; i += 2) {
                        int mono = (samples[i] + samples[i + 1]) / 2;
                        samples[i] = (short) mono;
                        samples[i + 1] = (short) mono;
                    }
                }
                // The filter gets interleaved stereo, so it is told 2 channels.
                applyAudioFilter(filterToApply, samples, 2);

                int byteLen = samples.length * 2;
                // The direct buffer is only replaced when too small, and reused for later chunks.
                if (emitter.stereoBuffer == null || emitter.stereoBuffer.capacity() < byteLen) {
                    emitter.stereoBuffer = ByteBuffer.allocateDirect(byteLen).order(ByteOrder.nativeOrder());
                }
                emitter.stereoBuffer.clear();
                for (short s : samples) {
                    emitter.stereoBuffer.putShort(s);
                }
                emitter.stereoBuffer.flip();
                // A full chunk becomes one stereo buffer of 2048 frames.
                AL10.alBufferData(bufferLeft, AL10.AL_FORMAT_STEREO16, emitter.stereoBuffer, 44100);
                AL10.alSourceQueueBuffers(emitter.sourceId, bufferLeft);

                // 2. DUAL MONO SPATIAL (one source per channel)
            } else if (dualSpatial) {
                applyAudioFilter(filterToApply, samples, 2);

                // Frames are split so the main source plays the left channel and the right source
                // plays the right one.
                int monoSamplesCount = samples.length / 2;
                short[] leftSamples = new short[monoSamplesCount];
                short[] rightSamples = new short[monoSamplesCount];

                for (int i = 0; i < monoSamplesCount; i++) {
                    leftSamples[i] = samples[i * 2];
                    rightSamples[i] = samples[i * 2 + 1];
                }

                int monoBytes = monoSamplesCount * 2;
                if (emitter.monoBufferLeft == null || emitter.monoBufferLeft.capacity() < monoBytes) {
                    emitter.monoBufferLeft = ByteBuffer.allocateDirect(monoBytes).order(ByteOrder.nativeOrder());
                }
                emitter.monoBufferLeft.clear();
                for (short s : leftSamples) {
                    emitter.monoBufferLeft.putShort(s);
                }
                emitter.monoBufferLeft.flip();

                if (emitter.monoBufferRight == null || emitter.monoBufferRight.capacity() < monoBytes) {
                    emitter.monoBufferRight = ByteBuffer.allocateDirect(monoBytes).order(ByteOrder.nativeOrder());
                }
                emitter.monoBufferRight.clear();
                for (short s : rightSamples) {
                    emitter.monoBufferRight.putShort(s);
                }
                emitter.monoBufferRight.flip();

                AL10.alBufferData(bufferLeft, AL10.AL_FORMAT_MONO16, emitter.monoBufferLeft, 44100);
                AL10.alBufferData(bufferRight, AL10.AL_FORMAT_MONO16, emitter.monoBufferRight, 44100);

                AL10.alSourceQueueBuffers(emitter.sourceId, bufferLeft);
                AL10.alSourceQueueBuffers(emitter.sourceRightId, bufferRight);

                // 3. SPATIAL MONO (downmixed stereo)
            } else {
                // A single spatial source plays the frame average of both channels, and the filter
                // runs after the downmix with 1 channel.
                int monoSamplesCount = samples.length / 2;
                short[] monoSamples = new short[monoSamplesCount];
                for (int i = 0; i < monoSamplesCount; i++) {
                    monoSamples[i] = (short) ((samples[i * 2] + samples[i * 2 + 1]) / 2);
                }
                applyAudioFilter(filterToApply, monoSamples, 1);

                int monoBytes = monoSamplesCount * 2;
                if (emitter.monoBufferLeft == null || emitter.monoBufferLeft.capacity() < monoBytes) {
                    emitter.monoBufferLeft = ByteBuffer.allocateDirect(monoBytes).order(ByteOrder.nativeOrder());
                }
                emitter.monoBufferLeft.clear();
                for (short s : monoSamples) {
                    emitter.monoBufferLeft.putShort(s);
                }
                emitter.monoBufferLeft.flip();
                AL10.alBufferData(bufferLeft, AL10.AL_FORMAT_MONO16, emitter.monoBufferLeft, 44100);
                AL10.alSourceQueueBuffers(emitter.sourceId, bufferLeft);
            }

            // Advanced only after a buffer was queued, so a chunk missing from history is retried
            // on the next pump.
            emitter.nextChunkToQueue++;
            activeQueued++;
        }

        // Called even when nothing was queued, passing the current pause state.
        emitter.ensurePlaying(isPaused);
    }

    /**
     * Samples become floats by dividing by 32768, are filtered in place, then clamped to -1..1 and
     * scaled by 32767: -32768 goes to -1.0 and back as -32767. After a filter exception the floats
     * are still written back as they stand; a null filter leaves samples untouched.
     */
    private void applyAudioFilter(IAudioFilter filter, short[] samples, int channels) {
        if (filter != null) {
            float[] floatSamples = new float[samples.length];
            for (int i = 0; i < samples.length; i++) {
                floatSamples[i] = samples[i] / 32768.0f;
            }
            try {
                filter.process(floatSamples, channels, 44100);
            } catch (Throwable t) {
                LOGGER.error("Audio filter exception", t);
            }
            for (int i = 0; i < samples.length; i++) {
                float val = Math.max(-1.0f, Math.min(1.0f, floatSamples[i]));
                samples[i] = (short) Math.round(val * 32767.0f);
            }
        }
    }

    /**
     * Always logged; the callback runs only when one is set.
     */
    private void reportError(String message) {
        LOGGER.warn("NativeRadioStreamer error: {}", message);
        if (errorCallback != null) {
            errorCallback.accept(message);
        }
    }

    // --- CLOCK HELPERS ---

    private long getMasterPlaybackChunkIndex() {
        // Clock is the lowest chunk being played over emitters with sources, so the slowest
        // emitter sets it: nextChunkToQueue 40 with 4 queued and 1 processed gives 37; negative
        // results are ignored.
        if (!emitters.isEmpty()) {
            long minChunk = Long.MAX_VALUE;
            boolean found = false;
            for (OpenALAudioSource emitter : emitters.values()) {
                if (emitter.sourceId == -1) continue;
                int queued = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_QUEUED);
                int processed = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
                long playingChunk = emitter.nextChunkToQueue - Math.max(0, queued - processed);
                if (playingChunk >= 0) {
                    minChunk = Math.min(minChunk, playingChunk);
                    found = true;
                }
            }
            if (found && minChunk != Long.MAX_VALUE) {
                currentPlaybackChunkIndex = minChunk;
                return minChunk;
            }
        }

        // Falls back to the default emitter when there are no named emitters or none has a source.
        if (defaultEmitter.sourceId != -1) {
            int queued = AL10.alGetSourcei(defaultEmitter.sourceId, AL10.AL_BUFFERS_QUEUED);
            int processed = AL10.alGetSourcei(defaultEmitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
            long playingChunk = defaultEmitter.nextChunkToQueue - Math.max(0, queued - processed);
            if (playingChunk >= 0) {
                currentPlaybackChunkIndex = playingChunk;
                return playingChunk;
            }
        }

        // With no usable source the last computed value is kept.
        return currentPlaybackChunkIndex;
    }

    private long getOldestNeededChunkIndex() {
        // Starts from the next decoded index and lowers it to the next chunk each source-backed
        // emitter still has to queue; named emitters count whenever any exist, the default emitter
        // only otherwise.
        long min = nextDecodedChunkIndex;
        if (!emitters.isEmpty()) {
            for (OpenALAudioSource emitter : emitters.values()) {
                if (emitter.sourceId != -1) {
                    min = Math.min(min, emitter.nextChunkToQueue);
                }
            }
        } else if (defaultEmitter.sourceId != -1) {
            min = Math.min(min, defaultEmitter.nextChunkToQueue);
        }
        return min;
    }

    /**
     * Clock position as a chunk index plus a frame offset inside that chunk, used to start a
     * joining emitter in step.
     */
    private record MasterPlaybackPosition(long chunkIndex, int sampleOffset) {
    }

    /**
     * Takes the first started source that is actually playing, named emitters first, and reads its
     * sample offset; if none is playing, the chunk clock is used with offset 0.
     */
    private MasterPlaybackPosition getMasterPlaybackPosition() {
        if (!emitters.isEmpty()) {
            for (OpenALAudioSource emitter : emitters.values()) {
                if (emitter.sourceId == -1 || !emitter.audioStarted) continue;
                int state = AL10.alGetSourcei(emitter.sourceId, AL10.AL_SOURCE_STATE);
                if (state == AL10.AL_PLAYING) {
                    int queued = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_QUEUED);
                    int processed = AL10.alGetSourcei(emitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
                    int activeQueued = Math.max(0, queued - processed);
                    long playingChunk = emitter.nextChunkToQueue - activeQueued;
                    if (playingChunk >= 0) {
                        int offset = AL10.alGetSourcei(emitter.sourceId, AL11.AL_SAMPLE_OFFSET);
                        int safeOffset = Math.max(0, Math.min(2047, offset));
                        return new MasterPlaybackPosition(playingChunk, safeOffset);
                    }
                }
            }
        }

        if (defaultEmitter.sourceId != -1 && defaultEmitter.audioStarted) {
            int state = AL10.alGetSourcei(defaultEmitter.sourceId, AL10.AL_SOURCE_STATE);
            if (state == AL10.AL_PLAYING) {
                int queued = AL10.alGetSourcei(defaultEmitter.sourceId, AL10.AL_BUFFERS_QUEUED);
                int processed = AL10.alGetSourcei(defaultEmitter.sourceId, AL10.AL_BUFFERS_PROCESSED);
                int activeQueued = Math.max(0, queued - processed);
                long playingChunk = defaultEmitter.nextChunkToQueue - activeQueued;
                if (playingChunk >= 0) {
                    int offset = AL10.alGetSourcei(defaultEmitter.sourceId, AL11.AL_SAMPLE_OFFSET);
                    int safeOffset = Math.max(0, Math.min(2047, offset));
                    return new MasterPlaybackPosition(playingChunk, safeOffset);
                }
            }
        }

        long fallbackChunk = getMasterPlaybackChunkIndex();
        return new MasterPlaybackPosition(fallbackChunk, 0);
    }
}
