/*
 * Checks that dependencyWelcomeScreen gates the welcome screen: while the option is false no
 * screen appears, and once it is turned on in the config screen the welcome screen opens on the
 * next tick in the world and does not come back after Decline.
 */
package com.rennodor.analoglib.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennodor.analoglib.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

class WelcomeScreenHelperTest {
    @Test
    void opensOnceOnTheFirstTickInAWorldOnlyWhileTheConfigAllowsIt() throws Exception {
        // Switched off in the config, the welcome screen stays away from the title screen and the world.
        Path gameDir = Files.createTempDirectory("analoglib-game");
        // The file is written before the game starts, so the option is already false when the
        // config is first read.
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("analoglib.properties"), "dependencyWelcomeScreen = false\n");
        Main.start(gameDir.toFile());
        assertEquals("[SCREEN] Title Screen", TestGame.type("screen").get(0));
        TestGame.type("join");
        TestGame.type("wait 2");
        assertEquals("[SCREEN] none", TestGame.type("screen").get(0));
        TestGame.type("config analoglib");
        TestGame.type("click dependencyWelcomeScreen");
        TestGame.type("click Done");
        TestGame.type("wait 1");
        assertEquals("[SCREEN] AnalogLib needs two media programs", TestGame.type("screen").get(0));
        TestGame.type("wait 30");
        TestGame.type("click Decline");
        TestGame.type("wait 2");
        assertEquals("[SCREEN] none", TestGame.type("screen").get(0));
    }
}
