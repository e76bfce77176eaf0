/*
 * Checks the Windows instructions screen: it offers the folder button, each download button opens
 * that program's download page, and Escape goes back to the manual download screen.
 */
package com.rennodor.analoglib.client.gui.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlatformInstructionsScreenTest {
    @Test
    void downloadButtonsOpenThePlatformsPagesAndEscapeReturnsToTheParent() {
        TestGame.start(false, false);
        TestGame.type("wait 30");
        TestGame.type("click Download manually");
        TestGame.type("click Windows");
        // The listing is matched line by line, so the button must appear exactly as two spaces and
        // its bracketed label.
        assertTrue(TestGame.type("screen").contains("  [Open the AnalogLib folder]"));
        assertEquals(List.of("[OPEN] https://github.com/yt-dlp/yt-dlp/releases"), TestGame.type("click Download yt-dlp"));
        assertEquals(List.of("[OPEN] https://www.gyan.dev/ffmpeg/builds/"), TestGame.type("click Download FFmpeg"));
        TestGame.type("esc");
        assertEquals("[SCREEN] Manual download", TestGame.type("screen").get(0));
    }
}
