/*
 * Tracks whether the game is paused and fires a callback only when that state changes. It runs
 * onPause when a pause begins, and onResume with the paused milliseconds when the pause ends.
 * While the manager is inactive, both checks return at once. prepareForSession resets it to active
 * and unpaused.
 */
package com.rennodor.analoglib.client.audio.engine;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public class PauseStateManager {
    private volatile boolean active = true;
    private volatile boolean isGamePaused = false;
    private long pauseStartTime = 0;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isGamePaused() {
        return isGamePaused;
    }

    public void prepareForSession() {
        this.active = true;
        this.isGamePaused = false;
        this.pauseStartTime = 0;
    }

    public void checkPauseState(Runnable onPause, Consumer<Long> onResume) {
        if (!active) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            // A missing client counts as not paused, and any exception during the check is
            // swallowed.
            boolean paused = (mc != null) && mc.isPaused();
            updatePauseState(paused, onPause, onResume);
        } catch (Throwable ignored) {}
    }

    public synchronized void updatePauseState(boolean paused, Runnable onPause, Consumer<Long> onResume) {
        // An unchanged state is not a transition, so each pause or resume fires its callback once.
        if (!active || paused == isGamePaused) return;
        this.isGamePaused = paused;
        long now = System.currentTimeMillis();
        if (isGamePaused) {
            pauseStartTime = now;
            if (onPause != null) onPause.run();
        } else {
            // Example: paused at 10000 and resumed at 13500, so onResume receives 3500. With no
            // recorded start it receives 0.
            long pauseDuration = (pauseStartTime > 0) ? (now - pauseStartTime) : 0L;
            pauseStartTime = 0;
            if (onResume != null) onResume.accept(pauseDuration);
        }
    }
}
