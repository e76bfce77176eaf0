/*
 * Walks the manual download screen: each platform button opens its instructions screen and Back
 * returns from it, and the folder button opens the analoglib/bin folder under the game directory,
 * which exists afterwards.
 */
package com.rennodor.analoglib.client.gui.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ManualDownloadScreenTest {
    @Test
    void platformButtonsOpenTheirInstructionsAndTheFolderButtonCreatesAndOpensTheFolder() {
        Path bin = TestGame.start(false, false).resolve("analoglib/bin");
        TestGame.type("wait 30");
        TestGame.type("click Download manually");
        for (String platform : new String[] { "Windows", "Linux", "macOS", "Arch Linux" }) {
            TestGame.type("click " + platform);
            assertEquals("[SCREEN] Installing on " + platform, TestGame.type("screen").get(0));
            TestGame.type("click Back");
        }
        // The click's whole output is a single "[OPEN]" line with the folder's absolute path.
        assertEquals(List.of("[OPEN] " + bin.toAbsolutePath()), TestGame.type("click Open the AnalogLib folder"));
        assertTrue(Files.isDirectory(bin));
        TestGame.type("click Back");
        // Back from the manual download screen leads to the welcome screen it was opened from.
        assertEquals("[SCREEN] AnalogLib needs two media programs", TestGame.type("screen").get(0));
    }
}
