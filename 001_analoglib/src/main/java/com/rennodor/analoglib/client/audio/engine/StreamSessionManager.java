/*
 * Holds the client's per-stream-key bookkeeping: streamers now playing and paused standby
 * streamers with the time they were parked. It also keeps a bounded pool of idle streamers for
 * reuse, and per-key records of failed tracks, completed streams and playback attempt times.
 * pauseStreamToStandby parks a playing streamer, or stops a streamer that is not playing and
 * returns it to the pool. evictExpiredStandby stops standby entries left too long, and
 * adjustStandbyForPauseDuration shifts their timestamps so time spent paused is not counted.
 * stopAll stops every playing and standby streamer and clears every per-key map, but leaves the
 * idle pool as it is.
 */
package com.rennodor.analoglib.client.audio.engine;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.client.audio.api.IRadioStreamer;
import com.rennodor.analoglib.config.AnalogLibConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.phys.Vec3;

/**
 * Manages presently actively playing streamers and paused/standby streams,
 * alongside cached track failures and cleanup.
 */
public class StreamSessionManager {
    public record StreamerEntry(IRadioStreamer streamer, String uuid, boolean initializing, Vec3 pos, boolean allowOverlap) {
        public StreamerEntry(IRadioStreamer streamer, String uuid, boolean initializing) {
            // The short form sets pos to null and allowOverlap to true.
            this(streamer, uuid, initializing, null, true);
        }
    }
    /**
     * standbyTimestamp is the wall-clock millisecond at which the streamer was parked, later
     * shifted forward by adjustStandbyForPauseDuration.
     */
    public record StandbyEntry(IRadioStreamer streamer, Object streamKey, String uuid, String url, long standbyTimestamp, Vec3 pos, boolean allowOverlap) {}

    private final Map<Object, StreamerEntry> playing = new ConcurrentHashMap<>();
    private final Map<Object, StandbyEntry> standbyStreams = new ConcurrentHashMap<>();
    private final Queue<IRadioStreamer> idleStreamPool = new ConcurrentLinkedQueue<>();
    private final Map<Object, String> failedTracks = new ConcurrentHashMap<>();
    private final Map<Object, Long> lastPlaybackAttempts = new ConcurrentHashMap<>();
    private final Map<Object, String> completedStreams = new ConcurrentHashMap<>();

    /**
     * Cap on the idle pool; a streamer offered when the pool is full is not kept.
     */
    private static final int MAX_POOL_SIZE = 16;

    public StreamerEntry getPlaying(Object streamKey) {
        if (streamKey == null) return null;
        StreamerEntry e = playing.get(streamKey);
        if (e == null) {
            // Falls back to the key's string form, the same way removePlaying does.
            e = playing.get(String.valueOf(streamKey));
        }
        return e;
    }

    public void putPlaying(Object streamKey, StreamerEntry entry) {
        playing.put(streamKey, entry);
    }

    public StreamerEntry removePlaying(Object streamKey) {
        StreamerEntry e = playing.remove(streamKey);
        if (e == null) {
            e = playing.remove(String.valueOf(streamKey));
        }
        return e;
    }

    public Map<Object, StreamerEntry> getPlayingStreams() {
        return Collections.unmodifiableMap(playing);
    }

    public Map<Object, StandbyEntry> getStandbyStreams() {
        return Collections.unmodifiableMap(standbyStreams);
    }

    public Map<Object, Long> getStandbyTimestamps() {
        // Builds a fresh HashMap snapshot of each standby key's parking time, so later changes to
        // standby entries do not show in it.
        Map<Object, Long> map = new HashMap<>();
        for (Map.Entry<Object, StandbyEntry> e : standbyStreams.entrySet()) {
            map.put(e.getKey(), e.getValue().standbyTimestamp());
        }
        return map;
    }

    public void pauseStreamToStandby(Object streamKey) {
        StreamerEntry entry = removePlaying(streamKey);
        if (entry == null) return;
        // The completion record for this key is cleared whether the streamer is parked or stopped.
        completedStreams.remove(streamKey);
        if (entry.streamer() != null) {
            IRadioStreamer s = entry.streamer();
            if (s.isPlaying()) {
                s.pause();
                // Stores the streamer's current track URL at parking time;
                // findAndRemoveStandbyByUuid matches against it.
                standbyStreams.put(streamKey, new StandbyEntry(s, streamKey, entry.uuid(), s.getCurrentTrackUrl(), System.currentTimeMillis(), entry.pos(), entry.allowOverlap()));
            } else {
                // A streamer that is not playing is stopped and offered to the pool instead of
                // being parked.
                s.stop();
                recycleStreamer(s);
            }
        }
    }

    public StandbyEntry removeStandby(Object streamKey) {
        return standbyStreams.remove(streamKey);
    }

    public StandbyEntry findAndRemoveStandbyByUuid(String uuid, String url) {
        // A null or empty uuid never matches. Otherwise this removes the first entry whose uuid
        // and url both match, and Objects.equals lets two null URLs match.
        if (uuid == null || uuid.isEmpty()) return null;
        for (Map.Entry<Object, StandbyEntry> e : standbyStreams.entrySet()) {
            if (uuid.equals(e.getValue().uuid()) && Objects.equals(e.getValue().url(), url)) {
                return standbyStreams.remove(e.getKey());
            }
        }
        return null;
    }

    public void recycleStreamer(IRadioStreamer streamer) {
        if (streamer == null) return;
        if (idleStreamPool.size() < MAX_POOL_SIZE) {
            idleStreamPool.offer(streamer);
        }
    }

    public IRadioStreamer pollIdleStreamer() {
        return idleStreamPool.poll();
    }

    // --- Failed Tracks ---
    public boolean isTrackFailed(Object streamKey, String uuid) {
        // Only the last failed uuid per key is kept. Example: after "x" fails, asking with "x"
        // returns true. Asking with "y" returns false and removes the record, so a later query for
        // "x" also returns false.
        String lastFailed = failedTracks.get(streamKey);
        if (lastFailed != null && lastFailed.equals(uuid)) return true;
        if (lastFailed != null) failedTracks.remove(streamKey);
        return false;
    }

    public void markTrackFailed(Object streamKey, String uuid) {
        if (streamKey != null && uuid != null) {
            failedTracks.put(streamKey, uuid);
        }
    }

    public void clearTrackFailed(Object streamKey) {
        failedTracks.remove(streamKey);
    }

    // --- Completed Streams ---
    public boolean isStreamCompleted(Object streamKey, String completionKey) {
        // A stream counts as completed only when the stored completion key equals the given one.
        return completedStreams.containsKey(streamKey) && Objects.equals(completedStreams.get(streamKey), completionKey);
    }

    public void markStreamCompleted(Object streamKey, String completionKey) {
        completedStreams.put(streamKey, completionKey);
    }

    public void clearStreamCompleted(Object streamKey) {
        completedStreams.remove(streamKey);
    }

    // --- Last Playback Attempts ---
    public Long getLastPlaybackAttempt(Object streamKey) {
        return lastPlaybackAttempts.get(streamKey);
    }

    public void setLastPlaybackAttempt(Object streamKey, long timestamp) {
        lastPlaybackAttempts.put(streamKey, timestamp);
    }

    public void evictExpiredStandby(long timeoutMs) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Object, StandbyEntry> entry : standbyStreams.entrySet()) {
            // An entry expires once it has been parked for more than timeoutMs milliseconds.
            if (now - entry.getValue().standbyTimestamp() > timeoutMs) {
                Object key = entry.getKey();
                StandbyEntry standby = standbyStreams.remove(key);
                // Expired streamers are stopped but are not offered to the idle pool.
                if (standby != null && standby.streamer() != null) {
                    AnalogLib.LOGGER.info("[AUDIO-ENGINE] Standby stream {} expired after {}s, removing stream.", 
                        key, AnalogLibConfig.Client.streamInactivityTimeoutSeconds);
                    standby.streamer().stop();
                }
            }
        }
    }

    public void adjustStandbyForPauseDuration(long pauseDuration) {
        // Zero or negative durations leave every timestamp unchanged.
        if (pauseDuration <= 0) return;
        for (Map.Entry<Object, StandbyEntry> entry : standbyStreams.entrySet()) {
            StandbyEntry old = entry.getValue();
            // Replaces each entry with a copy whose timestamp has moved forward. Example: parked
            // at 1000 with a 3000 ms pause gives 4000, so eviction measures only unpaused time.
            standbyStreams.put(entry.getKey(), new StandbyEntry(old.streamer(), old.streamKey(), old.uuid(), old.url(), old.standbyTimestamp() + pauseDuration, old.pos(), old.allowOverlap()));
        }
    }

    public void stopAll(String trigger, boolean deactivate) {
        for (StreamerEntry e : playing.values()) {
            if (e != null && e.streamer() != null) {
                try {
                    // Each stop failure is swallowed, so one failing streamer does not prevent the
                    // rest from stopping.
                    e.streamer().stop();
                } catch (Throwable ignored) {}
            }
        }
        for (StandbyEntry e : standbyStreams.values()) {
            if (e != null && e.streamer() != null) {
                try {
                    e.streamer().stop();
                } catch (Throwable ignored) {}
            }
        }
        // The maps are cleared only after all streamers have been stopped, and the stopped
        // streamers are not returned to the pool.
        playing.clear();
        standbyStreams.clear();
        failedTracks.clear();
        lastPlaybackAttempts.clear();
        completedStreams.clear();
    }
}
