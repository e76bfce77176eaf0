/*
 * Checks that AnalogLibConfig keeps its options in config/analoglib.properties. Changes made on
 * the config screen are saved on Done and read back by load, and a hand-written file has
 * out-of-range numbers clamped and unparsable values ignored. Both tests share one game started
 * once for the class.
 */
package com.rennodor.analoglib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.client.audio.api.StereoMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnalogLibConfigTest {
    /**
     * Path of the properties file, set once in start and read by both tests.
     */
    static Path file;

    @BeforeAll
    static void start() {
        file = TestGame.start(false, false).resolve("config/analoglib.properties");
    }

    @Test
    void screenChangeIsSavedAndReadBack() throws Exception {
        TestGame.type("config analoglib");
        List<String> screen = TestGame.type("screen");
        assertTrue(screen.contains("  [streamOverlap: false]"), screen::toString);
        assertTrue(screen.contains("  globalVolume: 100%"), screen::toString);
        TestGame.type("click streamOverlap");
        TestGame.type("click staticStereoMode");
        // One step down from 100% is written as 0.99.
        TestGame.type("click globalVolume -");
        TestGame.type("click streamInactivityTimeoutSeconds +");
        assertTrue(TestGame.type("screen").contains("  [staticStereoMode: VIRTUAL_SPATIAL]"));
        TestGame.type("click Done");
        assertFalse(TestGame.type("screen").contains("[SCREEN] analoglib"));
        String text = Files.readString(file);
        assertTrue(text.contains("streamOverlap = true") && text.contains("globalVolume = 0.99")
                && text.contains("staticStereoMode = VIRTUAL_SPATIAL") && text.contains("streamInactivityTimeoutSeconds = 95"), text);

        // The field is reset first, so that load, not the earlier screen change, is what makes it
        // true again.
        AnalogLibConfig.Client.streamOverlap = false;
        AnalogLibConfig.load();
        assertTrue(AnalogLibConfig.Client.streamOverlap);
        assertEquals(0.99f, AnalogLibConfig.Client.globalVolume);
    }

    @Test
    void handWrittenFileIsClampedAndUnparsableValuesKept() throws Exception {
        // Current values are captured because the unparsable lines below must leave them as they
        // are, whichever test ran first.
        int timeout = AnalogLibConfig.Client.streamInactivityTimeoutSeconds;
        StereoMode staticMode = AnalogLibConfig.Client.staticStereoMode;
        Files.writeString(file, "# by hand\nstereoSpeakerWidth = 7\ntransmissionMergeThresholdTicks=-5\n"
                + "streamInactivityTimeoutSeconds = soon\ndependencyWelcomeScreen = yes\n"
                + "staticStereoMode = LOUD\nspatialStereoMode = MONO_STEREO\n");
        AnalogLibConfig.load();
        // The value 7 is above the allowed range and ends up as 5.0.
        assertEquals(5.0f, AnalogLibConfig.Client.stereoSpeakerWidth);
        // The value -5 is raised to 0, and the missing spaces around the equals sign still parse.
        assertEquals(0, AnalogLibConfig.Client.transmissionMergeThresholdTicks);
        assertEquals(timeout, AnalogLibConfig.Client.streamInactivityTimeoutSeconds);
        assertTrue(AnalogLibConfig.Client.dependencyWelcomeScreen);
        assertEquals(staticMode, AnalogLibConfig.Client.staticStereoMode);
        // A valid enum name is taken, while LOUD leaves staticStereoMode as it was.
        assertEquals(StereoMode.MONO_STEREO, AnalogLibConfig.Client.spatialStereoMode);
        // Written back with every option and its comment.
        String text = Files.readString(file);
        // load writes the file back, so options absent from the hand-written file appear with
        // their comments, and the clamped 5.0 replaces 7.
        assertTrue(text.contains("# Controls master volume for all audio streams.\nglobalVolume = ")
                && text.contains("stereoSpeakerWidth = 5.0") && text.contains("dependencyWelcomeScreen = true"), text);
    }
}
