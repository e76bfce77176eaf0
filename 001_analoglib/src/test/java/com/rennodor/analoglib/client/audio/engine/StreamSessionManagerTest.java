/*
 * Checks StreamSessionManager with proxy streamers: pausing a playing entry pauses its streamer
 * and moves it to standby, a standby entry is found only by its UUID and current track together,
 * and expiry stops old entries unless pause time pushed them back.
 */
package com.rennodor.analoglib.client.audio.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.client.audio.api.IRadioStreamer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreamSessionManagerTest {
    /**
     * JUnit makes a new instance for each test, so this record of called method names starts empty
     * in each.
     */
    private final List<String> calls = new ArrayList<>();

    /** A playing streamer of song.ogg that records the calls it gets. */
    private IRadioStreamer streamer() {
        // Reports itself playing song.ogg; every other method returns null and is only recorded.
        return (IRadioStreamer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRadioStreamer.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            return method.getName().equals("isPlaying") ? Boolean.TRUE : method.getName().equals("getCurrentTrackUrl") ? "song.ogg" : null;
        });
    }

    @Test
    void standbyIsFoundByUuidAndAddress() {
        StreamSessionManager sessions = new StreamSessionManager();
        IRadioStreamer streamer = streamer();
        sessions.putPlaying("key", new StreamSessionManager.StreamerEntry(streamer, "u1", false));
        sessions.pauseStreamToStandby("key");
        assertTrue(calls.contains("pause"));
        assertNull(sessions.getPlaying("key"));
        // Right UUID with the wrong track, then wrong UUID with the right track: both must miss.
        assertNull(sessions.findAndRemoveStandbyByUuid("u1", "other.ogg"));
        assertNull(sessions.findAndRemoveStandbyByUuid("u2", "song.ogg"));
        assertSame(streamer, sessions.findAndRemoveStandbyByUuid("u1", "song.ogg").streamer());
        assertTrue(sessions.getStandbyStreams().isEmpty());
    }

    @Test
    void standbyExpiresAfterItsTimeoutShiftedByPauses() throws Exception {
        StreamSessionManager sessions = new StreamSessionManager();
        sessions.putPlaying("a", new StreamSessionManager.StreamerEntry(streamer(), "u1", false));
        sessions.pauseStreamToStandby("a");
        Thread.sleep(50);
        // 50 ms old, the entry is kept under a 10 s timeout, then dropped and stopped under a 10
        // ms one.
        sessions.evictExpiredStandby(10_000);
        assertEquals(1, sessions.getStandbyStreams().size());
        sessions.evictExpiredStandby(10);
        assertTrue(sessions.getStandbyStreams().isEmpty());
        assertTrue(calls.contains("stop"));

        sessions.putPlaying("b", new StreamSessionManager.StreamerEntry(streamer(), "u2", false));
        sessions.pauseStreamToStandby("b");
        // Shifting by 10 s of pause keeps the entry younger than 10 ms even after the 50 ms sleep.
        sessions.adjustStandbyForPauseDuration(10_000);
        Thread.sleep(50);
        sessions.evictExpiredStandby(10);
        assertEquals(1, sessions.getStandbyStreams().size());
    }
}
