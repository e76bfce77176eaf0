/*
 * Checks how SpatialStreamClusterer picks shared stream keys for emitters by type and start tick,
 * and that it reports a key once no emitter is bound to it.
 */
package com.rennodor.analoglib.client.audio.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.rennodor.analoglib.config.AnalogLibConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpatialStreamClustererTest {

    @Test
    void emittersJoinWithinTheMergeWindowOnly() {
        // A static config value, set here and not restored, so it stays 20 for later tests.
        AnalogLibConfig.Client.transmissionMergeThresholdTicks = 20;
        SpatialStreamClusterer clusterer = new SpatialStreamClusterer();
        Object key = clusterer.resolveSpatialStreamKey("radio", 100, "a", null);
        clusterer.bindEmitter("a", key, null);
        clusterer.setLastStartTime(key, 100);
        // Starts at 100 and 120 are 20 ticks apart, inside the window, so b joins; at 121 the gap
        // is 21 and b gets another key.
        assertEquals(key, clusterer.resolveSpatialStreamKey("radio", 120, "b", null));
        assertNotEquals(key, clusterer.resolveSpatialStreamKey("radio", 121, "b", null));
        assertNotEquals(key, clusterer.resolveSpatialStreamKey("tv", 100, "b", null));
        // A standby stream within the window is joined as well.
        assertEquals("shared_stream_tv_90", clusterer.resolveSpatialStreamKey("tv", 100, "b", Map.of("shared_stream_tv_90", 90L)));
    }

    @Test
    void theKeyItsLastEmitterLeavesIsReported() {
        SpatialStreamClusterer clusterer = new SpatialStreamClusterer();
        List<Object> emptied = new ArrayList<>();
        clusterer.bindEmitter("a", "k", emptied::add);
        clusterer.bindEmitter("b", "k", emptied::add);
        // Rebinding moves a to other; k still has b, so nothing is reported yet.
        clusterer.bindEmitter("a", "other", emptied::add);
        assertEquals(List.of(), emptied);
        clusterer.unbindEmitter("b", emptied::add);
        assertEquals(List.of("k"), emptied);
        assertEquals("other", clusterer.getStreamKey("a"));
    }
}
