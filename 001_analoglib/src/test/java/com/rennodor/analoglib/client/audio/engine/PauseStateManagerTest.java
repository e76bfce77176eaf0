/*
 * Drives PauseStateManager through unpaused, paused twice, a 200 ms wait and unpaused twice,
 * expecting one pause callback and one resume callback whose value covers the wait.
 */
package com.rennodor.analoglib.client.audio.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PauseStateManagerTest {

    @Test
    void callsBackOnlyOnAChangeWithThePauseLength() throws Exception {
        PauseStateManager manager = new PauseStateManager();
        List<Long> resumes = new ArrayList<>();
        int[] pauses = {0};
        Runnable onPause = () -> pauses[0]++;
        // Starting unpaused is no change, so nothing fires; repeating a state fires nothing
        // either.
        manager.updatePauseState(false, onPause, resumes::add);
        manager.updatePauseState(true, onPause, resumes::add);
        manager.updatePauseState(true, onPause, resumes::add);
        Thread.sleep(200);
        manager.updatePauseState(false, onPause, resumes::add);
        manager.updatePauseState(false, onPause, resumes::add);
        assertEquals(1, pauses[0]);
        assertEquals(1, resumes.size());
        // At least the 200 ms slept, with a wide upper bound for a slow machine.
        assertTrue(resumes.get(0) >= 200 && resumes.get(0) < 2000, resumes.toString());
    }
}
