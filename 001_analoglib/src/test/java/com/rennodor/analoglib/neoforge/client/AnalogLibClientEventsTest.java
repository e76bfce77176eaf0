/*
 * Checks that joining a world with FFmpeg and yt-dlp missing posts a chat notice with a clickable
 * /analoglib install line, and that joining again in the same session posts no chat at all.
 */
package com.rennodor.analoglib.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class AnalogLibClientEventsTest {
    @Test
    void firstLoginWithProgramsMissingShowsTheNoticeOncePerSession() {
        TestGame.start(false, false);
        List<String> chat = TestGame.type("join").stream().filter(line -> line.startsWith("[CHAT] ")).toList();
        // The notice fills the second and third of the three chat lines; the first is not checked.
        assertEquals(3, chat.size(), chat::toString);
        assertTrue(chat.get(1).contains("FFmpeg and yt-dlp are needed to play audio streams"), chat::toString);
        assertTrue(chat.get(2).contains("Click here to install them.") && chat.get(2).contains("[click: /analoglib install]"), chat::toString);
        TestGame.type("leave");
        assertTrue(TestGame.type("join").stream().noneMatch(line -> line.startsWith("[CHAT] ")));
    }
}
