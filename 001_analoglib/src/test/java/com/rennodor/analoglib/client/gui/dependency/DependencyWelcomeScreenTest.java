/*
 * Checks the welcome screen's text and the thirty-tick delay before its buttons respond, then its
 * way to the manual download screen and back, and Decline returning to the title screen.
 */
package com.rennodor.analoglib.client.gui.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import org.junit.jupiter.api.Test;

class DependencyWelcomeScreenTest {
    @Test
    void showsThreeParagraphsAndWakesItsButtonsAfterThirtyTicks() {
        TestGame.start(false, false);
        TestGame.type("wait 20");
        // After twenty ticks the buttons are still inactive, and the screen is still open after
        // Escape, as the next assertion shows.
        TestGame.type("esc");
        String screen = String.join("\n", TestGame.type("screen"));
        assertTrue(screen.startsWith("[SCREEN] AnalogLib needs two media programs"), screen);
        assertTrue(screen.contains("decoded by FFmpeg") && screen.contains("download both programs") && screen.contains("decline and go on"), screen);
        assertTrue(screen.contains("[Install automatically] (inactive)") && screen.contains("[Decline] (inactive)"), screen);
        // Ten more ticks make thirty, the point where no button is marked inactive any more.
        TestGame.type("wait 10");
        screen = String.join("\n", TestGame.type("screen"));
        // The newline right after the label shows that the Download manually button has no
        // "(inactive)" suffix.
        assertTrue(screen.contains("[Download manually]\n") && !screen.contains("(inactive)"), screen);
        TestGame.type("click Download manually");
        assertEquals("[SCREEN] Manual download", TestGame.type("screen").get(0));
        TestGame.type("click Back");
        TestGame.type("click Decline");
        assertEquals("[SCREEN] Title Screen", TestGame.type("screen").get(0));
    }
}
