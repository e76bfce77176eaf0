/*
 * Checks that an EmitterState's filter changes a signal after one update call and leaves it bit
 * for bit alone after a second call that differs only in its last argument, false instead of true.
 */
package com.rennodor.analoglib.client.audio.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

class EmitterStateTest {
    @Test
    void theEmittersFilterDegradesUnlessTheClientTurnedDegradationOff() {
        float[] stereo = new float[960];
        // A sine stepping 0.8 radians a sample; 960 floats are 480 stereo frames, 10 ms at 48 kHz.
        for (int i = 0; i < stereo.length; i++) stereo[i] = (float) Math.sin(i * 0.8);
        EmitterState emitter = new EmitterState("radio");
        emitter.update(Vec3.ZERO, "id", "url", 0, 0, 1, false, true, 16, 1, 0.1f, false, 0.8f, 1, true);
        float[] degraded = stereo.clone();
        emitter.filter.process(degraded, 2, 48000);
        assertFalse(Arrays.equals(stereo, degraded));
        // The same filter is reconfigured by the next update.
        emitter.update(Vec3.ZERO, "id", "url", 0, 0, 1, false, true, 16, 1, 0.1f, false, 0.8f, 1, false);
        float[] clean = stereo.clone();
        emitter.filter.process(clean, 2, 48000);
        assertArrayEquals(stereo, clean);
    }
}
