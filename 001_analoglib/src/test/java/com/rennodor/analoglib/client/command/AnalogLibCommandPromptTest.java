/*
 * Checks that /analoglib install and /analoglib prompt each open the welcome screen over whatever
 * screen is showing, and that declining returns to that screen.
 */
package com.rennodor.analoglib.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennodor.analoglib.TestGame;

import org.junit.jupiter.api.Test;

class AnalogLibCommandPromptTest {
    private static final String WELCOME = "[SCREEN] AnalogLib needs two media programs";

    @Test
    void installAndPromptOpenTheWelcomeScreenOverTheCurrentScreen() {
        TestGame.start(false, false);
        // The welcome screen's buttons only respond after thirty ticks, so every Decline click
        // here follows a wait of thirty.
        TestGame.type("wait 30");
        TestGame.type("click Decline");
        TestGame.type("join");
        TestGame.type("sound");
        for (String command : new String[] { "/analoglib install", "/analoglib prompt" }) {
            TestGame.type(command);
            assertEquals(WELCOME, TestGame.type("screen").get(0), command);
            TestGame.type("wait 30");
            TestGame.type("click Decline");
            assertEquals("[SCREEN] Music & Sound Options", TestGame.type("screen").get(0), command);
        }
    }
}
