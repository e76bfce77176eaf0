package com.rennodor.analoglib.client.gui.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class DependencyProgressScreenTest {
    @Test
    void installButtonShowsTheInstallFailingAndDoneReturnsToTheParent() {
        // With nothing installed the welcome screen opens by itself over the title screen.
        TestGame.start(false, false);
        TestGame.type("wait 31");
        TestGame.type("click Install");
        // The download sites can't be reached from here, so the install ends in its failure.
        String screen = "";
        for (int i = 0; i < 100 && (screen.isEmpty() || screen.contains("(inactive)")); i++) {
            TestGame.type("wait 2");
            screen = String.join("\n", TestGame.type("screen"));
        }
        assertTrue(screen.contains("[SCREEN] Installing the media programs"), screen);
        assertTrue(screen.contains("Could not download yt-dlp") && screen.contains("The install did not succeed"), screen);
        TestGame.type("click Done");
        assertEquals(List.of("[SCREEN] Title Screen"), TestGame.type("screen"));
    }
}
