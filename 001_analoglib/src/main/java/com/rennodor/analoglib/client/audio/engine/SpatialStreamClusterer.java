/*
 * Assigns emitters that play the same group at nearly the same start time to one shared stream
 * key. Two maps, kept in step by bindEmitter and unbindEmitter, record each identity's key and
 * each key's identities. A third map holds a start time per key, which callers set and remove.
 * resolveSpatialStreamKey chooses a key from those start times and the caller's standby times, and
 * bindEmitter then records the choice. A callback fires whenever a key loses its last identity.
 */
package com.rennodor.analoglib.client.audio.engine;

import com.rennodor.analoglib.config.AnalogLibConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Manages stream keys (shared by many emitters) and clusters emitters based on temporal proximity
 * to share the same audio stream instance (to avoid duplicate concurrent streams).
 */
public class SpatialStreamClusterer {
    /**
     * Each identity's current key; binding to a new key overwrites the old entry.
     */
    private final Map<Object, Object> identityToKey = new ConcurrentHashMap<>();
    /**
     * Reverse index from key to identities; a key is removed once its set becomes empty.
     */
    private final Map<Object, Set<Object>> keyToIdentities = new ConcurrentHashMap<>();
    // Last known start time for each key
    private final Map<Object, Long> lastStartTimes = new ConcurrentHashMap<>();

    public Object getStreamKey(Object identity) {
        if (identity == null) return null;
        Object key = identityToKey.get(identity);
        if (key == null) {
            // Falls back to the identity's string form, so a binding made under a String identity
            // is found when a different object with the same text is passed.
            key = identityToKey.get(String.valueOf(identity));
        }
        return key;
    }

    public Set<Object> getIdentitiesForStream(Object streamKey) {
        if (streamKey == null) return Collections.emptySet();
        return keyToIdentities.getOrDefault(streamKey, Collections.emptySet());
    }

    public Long getLastStartTime(Object streamKey) {
        return lastStartTimes.get(streamKey);
    }

    public void setLastStartTime(Object streamKey, long startTime) {
        lastStartTimes.put(streamKey, startTime);
    }

    public void removeStartTime(Object streamKey) {
        lastStartTimes.remove(streamKey);
    }

    /**
     * Resolves or creates a spatial stream cluster key for an emitter.
     */
    public Object resolveSpatialStreamKey(String groupKey, long startTime, Object identity, Map<Object, Long> standbyStartTimes) {
        // Read from config and raised to at least 1, then compared directly against differences
        // between start times.
        int threshold = Math.max(1, AnalogLibConfig.Client.transmissionMergeThresholdTicks);
        // Keys are matched by this text prefix, and every key this method returns starts with it.
        String keyPrefix = "shared_stream_" + groupKey + "_";
        
        // 1. Check if identity is already bound to a stream in this cluster
        Object existingKey = identityToKey.get(identity);
        if (existingKey != null && existingKey.toString().startsWith(keyPrefix)) {
            Long existingStart = lastStartTimes.get(existingKey);
            // A start time of zero or less on either side matches any time; otherwise the gap must
            // be within the threshold. Example: threshold 20 with starts 100 and 115 gives a gap
            // of 15, so the key is kept. A key with no recorded start falls through to the search.
            if (existingStart != null && (startTime <= 0 || existingStart <= 0 || Math.abs(existingStart - startTime) <= threshold)) {
                return existingKey;
            }
        }

        // 2. Search for any active stream or standby stream in this cluster within the threshold time
        for (Map.Entry<Object, Long> entry : lastStartTimes.entrySet()) {
            Object key = entry.getKey();
            if (key.toString().startsWith(keyPrefix)) {
                long activeStart = entry.getValue();
                if (startTime <= 0 || activeStart <= 0 || Math.abs(activeStart - startTime) <= threshold) {
                    return key;
                }
            }
        }
        // Standby keys are searched only when no key in lastStartTimes matched.
        if (standbyStartTimes != null) {
            for (Map.Entry<Object, Long> entry : standbyStartTimes.entrySet()) {
                Object key = entry.getKey();
                if (key.toString().startsWith(keyPrefix)) {
                    long standbyStart = entry.getValue();
                    if (startTime <= 0 || standbyStart <= 0 || Math.abs(standbyStart - startTime) <= threshold) {
                        return key;
                    }
                }
            }
        }

        // 3. Create a new cluster key
        return keyPrefix + startTime;
    }

    public void bindEmitter(Object identity, Object streamKey, Consumer<Object> onKeyEmpty) {
        Object prevKey = identityToKey.get(identity);
        // Moving to a different key first detaches the identity from the old one; rebinding to the
        // same key only re-adds it to that key's set.
        if (prevKey != null && !prevKey.equals(streamKey)) {
            Set<Object> oldIdentities = keyToIdentities.get(prevKey);
            if (oldIdentities != null) {
                oldIdentities.remove(identity);
                if (oldIdentities.isEmpty()) {
                    keyToIdentities.remove(prevKey);
                    // The callback runs after the empty set has been removed.
                    if (onKeyEmpty != null) onKeyEmpty.accept(prevKey);
                }
            }
        }
        identityToKey.put(identity, streamKey);
        // Concurrent sets are used here, and getIdentitiesForStream returns this live set rather
        // than a copy.
        keyToIdentities.computeIfAbsent(streamKey, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(identity);
    }

    public Object unbindEmitter(Object identity, Consumer<Object> onKeyEmpty) {
        Object streamKey = identityToKey.remove(identity);
        if (streamKey != null) {
            Set<Object> identities = keyToIdentities.get(streamKey);
            if (identities != null) {
                identities.remove(identity);
                if (identities.isEmpty()) {
                    keyToIdentities.remove(streamKey);
                    if (onKeyEmpty != null) onKeyEmpty.accept(streamKey);
                }
            } else {
                // A bound key with no identity set is still reported as emptied.
                if (onKeyEmpty != null) onKeyEmpty.accept(streamKey);
            }
        }
        // Returns null when the identity was not bound, and no callback runs in that case.
        return streamKey;
    }

    /**
     * Clears all three maps without firing any onKeyEmpty callbacks.
     */
    public void clear() {
        identityToKey.clear();
        keyToIdentities.clear();
        lastStartTimes.clear();
    }
}
