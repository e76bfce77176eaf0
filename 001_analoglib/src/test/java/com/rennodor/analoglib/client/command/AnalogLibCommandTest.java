/*
 * Runs /analoglib update where no download address can be reached, and checks that the failure is
 * reported for both programs and that the installed programs stay in place.
 */
package com.rennodor.analoglib.client.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

class AnalogLibCommandTest {
    @Test
    void updateWithNoAddressReachableReportsTheFailureAndKeepsThePrograms() throws Exception {
        Path bin = TestGame.start(true, true).resolve("analoglib/bin");
        TestGame.type("join");
        byte[] ytDlp = Files.readAllBytes(bin.resolve("yt-dlp"));
        assertTrue(String.join("\n", TestGame.type("/analoglib update")).contains("Checking for updates"));
        // The command returns before the update ends, so the output is polled every 100 ms until
        // it reports the failure, giving up after 300 polls, about thirty seconds.
        for (int i = 0; i < 300 && !String.join("\n", Main.output()).contains("Update failed"); i++) {
            Thread.sleep(100);
        }
        String out = String.join("\n", Main.output());
        assertTrue(out.contains("Could not download ffmpeg") && out.contains("Could not download yt-dlp"), out);
        assertTrue(out.contains("Update failed; the installed programs were kept."), out);
        // A byte-for-byte match with the copy read before the update shows yt-dlp was not
        // replaced.
        assertArrayEquals(ytDlp, Files.readAllBytes(bin.resolve("yt-dlp")));
        assertTrue(String.join("\n", TestGame.type("/analoglib")).contains(bin.resolve("ffmpeg").toString()));
    }
}
