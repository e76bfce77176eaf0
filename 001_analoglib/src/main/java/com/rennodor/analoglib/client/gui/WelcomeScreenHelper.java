/*
 * Opens the dependency welcome screen automatically, at most once per game session, when the
 * config allows it and the native binaries are missing. Two triggers share one static flag. The
 * tick check fires once a world is loaded and no screen is open, and the screen check fires when
 * the title screen appears. Whichever trigger runs first is the only one that shows it.
 */
package com.rennodor.analoglib.client.gui;

import com.rennodor.analoglib.client.audio.nativeaudio.NativeAudioLoader;
import com.rennodor.analoglib.client.gui.dependency.DependencyWelcomeScreen;
import com.rennodor.analoglib.config.AnalogLibConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class WelcomeScreenHelper {

    private static boolean welcomeScreenShown = false;

    private WelcomeScreenHelper() {}

    public static void checkAndShowOnTick(Minecraft mc) {
        if (mc.player != null && mc.level != null && !welcomeScreenShown && mc.screen == null) {
            if (AnalogLibConfig.Client.dependencyWelcomeScreen && NativeAudioLoader.isMissing()) {
                welcomeScreenShown = true;
                mc.setScreen(new DependencyWelcomeScreen(null));
            }
        }
    }

    public static void checkAndShowOnScreen(Screen screen) {
        if (!welcomeScreenShown && screen instanceof TitleScreen) {
            if (AnalogLibConfig.Client.dependencyWelcomeScreen && NativeAudioLoader.isMissing()) {
                welcomeScreenShown = true;
                Screen currentScreen = Minecraft.getInstance().screen;
                // The screen open right now is preferred as the parent to return to, and the title
                // screen passed in is the fallback.
                Minecraft.getInstance().setScreen(new DependencyWelcomeScreen(currentScreen != null ? currentScreen : screen));
            }
        }
    }

}
