/*
 * Looks up an optional external class by name once and finds its first public method named
 * processBlockAudio or processAudio. It then calls that method reflectively to get a shifted sound
 * position, returning null whenever it cannot.
 */
package com.rennodor.analoglib.client.audio.openal;

import java.lang.reflect.Method;

/**
 * Reflection-based integration with the SoundPhysics mod, so no compile-time dependency is needed.
 */
public final class SoundPhysicsIntegration {
    private static Method soundPhysicsProcessMethod = null;
    /**
     * Set before the lookup, so a failed lookup is never repeated and a null method stays null.
     */
    private static boolean checkedSoundPhysics = false;

    private SoundPhysicsIntegration() {}

    public static Method getSoundPhysicsMethod() {
        if (!checkedSoundPhysics) {
            checkedSoundPhysics = true;
            try {
                Class<?> clazz = Class.forName("com.sonicether.soundphysics.SoundPhysics");
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals("processBlockAudio") || m.getName().equals("processAudio")) {
                        soundPhysicsProcessMethod = m;
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return soundPhysicsProcessMethod;
    }

    public static double[] computeShiftedPosition(int targetSourceId, double worldX, double worldY, double worldZ) {
        Method method = getSoundPhysicsMethod();
        if (method == null) return null;

        try {
            // Invoked as a static method; any exception or non-array result gives null, so callers
            // fall back to unshifted positions.
            return (double[]) method.invoke(null, targetSourceId, worldX, worldY, worldZ, "BLOCKS", "analoglib", "radio", false);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
