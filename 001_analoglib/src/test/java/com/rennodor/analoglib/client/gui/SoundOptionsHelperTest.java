/*
 * Checks that the AnalogLib Volume slider sits in the Voice/Speech row of the sound options
 * screen, and that moving it updates AnalogLibConfig.Client.globalVolume and the properties file.
 */
package com.rennodor.analoglib.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.config.AnalogLibConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SoundOptionsHelperTest {
    @Test
    void volumeSliderSharesTheVoiceRowAndSavesTheGlobalVolume() throws Exception {
        Path config = TestGame.start(false, false).resolve("config/analoglib.properties");
        TestGame.type("sound");
        // Keeps only the widget rows, which the screen listing writes as two spaces and a brace;
        // eight are expected.
        List<String> rows = TestGame.type("screen").stream().filter(line -> line.startsWith("  {")).toList();
        assertEquals(8, rows.size(), rows::toString);
        assertEquals("  {Voice/Speech: 100%} {AnalogLib Volume: 100%}", rows.get(5));
        assertTrue(rows.get(6).startsWith("  {Device"), rows::toString);
        TestGame.type("set AnalogLib Volume 0.456");
        // The value 0.456 shows as 46% because the percentage is rounded.
        assertTrue(TestGame.type("screen").contains("  {Voice/Speech: 100%} {AnalogLib Volume: 46%}"));
        assertEquals(0.456f, AnalogLibConfig.Client.globalVolume);
        // The saved file keeps the exact value, not the rounded percentage.
        assertTrue(Files.readString(config).contains("globalVolume = 0.456"), Files.readString(config));
    }
}
