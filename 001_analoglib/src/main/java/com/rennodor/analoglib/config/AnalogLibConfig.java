/*
 * Holds the client audio settings as mutable static fields and, in a static initializer, registers
 * each one with a LampConfig builder through getter and setter lambdas, so the built config reads
 * and writes those fields directly. All options go into one "client" category and one
 * "audio_settings" group, which stay open until the conditional dependency option has been added.
 * The resulting CONFIG is built once and shared; load() and save() delegate to it, and the
 * NeoForge entry point uses it to generate the settings screen.
 */
package com.rennodor.analoglib.config;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.client.audio.api.StereoMode;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeAudioLoader;
import com.rennodor.lamplib.config.LampConfig;
import com.rennodor.lamplib.config.LampOption;

/**
 * CONFIG is assigned only in the static block below, so the first use of this outer class runs the
 * whole builder chain, including the native-audio check. Reading fields of the nested Client class
 * alone does not initialize the outer class.
 */
public class AnalogLibConfig {
    public static final LampConfig CONFIG;

    public static class Client {
        
        /**
         * The field defaults repeat the defaults passed to each builder below, so a change to one
         * must be mirrored in the other. This option is bound to the range 0.0 to 1.0 in steps of
         * 0.01.
         */
        public static float spatialityThreshold = 0.1f;

        /**
         * Used for audio played directly to the player, while spatialStereoMode covers sources
         * placed in the world.
         */
        public static StereoMode staticStereoMode = StereoMode.DIRECT_STEREO;
        
        public static StereoMode spatialStereoMode = StereoMode.VIRTUAL_SPATIAL;
        
        /**
         * Distance in blocks between the virtual left and right speakers, bound to 0.1 to 5.0 in
         * steps of 0.05.
         */
        public static float stereoSpeakerWidth = 2.0f;
        
        /**
         * Allowed up to 2.0, so the master volume can reach 200%.
         */
        public static float globalVolume = 1.0f;
        /**
         * Bound to 10 to 600 seconds in steps of 5.
         */
        public static int streamInactivityTimeoutSeconds = 90;
        
        public static boolean streamOverlap = false;
        
        /**
         * Bound to 0 to 600 in steps of 10; the default of 100 ticks is five seconds at the game's
         * 20 ticks per second.
         */
        public static int transmissionMergeThresholdTicks = 100;
        
         /**
          * Exposed as an option only when native dependencies are missing; otherwise it keeps this
          * default and no option binds it.
          */
         public static boolean dependencyWelcomeScreen = true;
         /**
          * No option in this builder binds this field or customYtDlpPath, so they change only
          * through other code.
          */
         public static String customFfmpegPath = "";
         public static String customYtDlpPath = "";
    }

    static {
        // Options are added while the group is open; the group and category are closed only after
        // the conditional option, so that option lands in the same group.
        LampConfig.Builder builder = LampConfig.builder(AnalogLib.MOD_ID)
                .category("client", "Client Settings")
                .group("audio_settings", "Audio Settings")
                    .option(LampOption.floatBuilder("spatialityThreshold", 0.1f)
                        .binding(() -> Client.spatialityThreshold, val -> Client.spatialityThreshold = val)
                        .range(0.0f, 1.0f)
                            .step(0.01f)
                        .formatPercentage()
                            .comment("Blends directional and non-directional audio. 1.0 = fully directional, 0.0 = fully non-directional")
                        .build())
                    .option(LampOption.enumBuilder("staticStereoMode", StereoMode.DIRECT_STEREO)
                            .binding(() -> Client.staticStereoMode, val -> Client.staticStereoMode = val)
                            .comment("Controls stereo rendering for audio played directly to the player (e.g. Blockman Player).")
                            .build())
                    .option(LampOption.enumBuilder("spatialStereoMode", StereoMode.VIRTUAL_SPATIAL)
                            .binding(() -> Client.spatialStereoMode, val -> Client.spatialStereoMode = val)
                            .comment("Controls stereo rendering for audio with in-world spatial presence (e.g. Boombox, Radio, Speaker).")
                            .build())

                .option(LampOption.floatBuilder("stereoSpeakerWidth", 2.0f)
                            .binding(() -> Client.stereoSpeakerWidth, val -> Client.stereoSpeakerWidth = val)
                            .range(0.1f, 5.0f)
                            .step(0.05f)
                            .comment("Separation distance in blocks between left and right virtual speakers.")
                            .build())
                        .option(LampOption.floatBuilder("globalVolume", 1.0f)
                                .binding(() -> Client.globalVolume, val -> Client.globalVolume = val)
                                .range(0.0f, 2.0f)
                                .step(0.01f)
                                .formatPercentage()
                                .comment("Controls master volume for all audio streams.")
                                .build())
                    .option(LampOption.integerBuilder("streamInactivityTimeoutSeconds", 90)
                            .binding(() -> Client.streamInactivityTimeoutSeconds, val -> Client.streamInactivityTimeoutSeconds = val)
                            .range(10, 600)
                            .step(5)
                            .comment("How long in seconds a should stream stay in standby mode before it is destroyed. Longer timeouts mean streams will stay 'cached' longer for quicker playback, but at the cost of system resources to keep the stream alive.")
                            .build())
                    .option(LampOption.booleanBuilder("streamOverlap", false)
                            .binding(() -> Client.streamOverlap, val -> Client.streamOverlap = val)
                            .comment("Controls whether multiple sources broadcasting identical audio streams play simultaneously or collapse to the single closest source to the player.")
                            .build())
                    .option(LampOption.integerBuilder("transmissionMergeThresholdTicks", 100)
                            .binding(() -> Client.transmissionMergeThresholdTicks, val -> Client.transmissionMergeThresholdTicks = val)
                            .range(0, 600)
                            .step(10)
                            .comment("Tolerance window in ticks for identifying whether multiple emitters are part of the same broadcast session.")
                            .build());
        
        // Only show dependency welcome screen when dependencies are actually missing.
        // If everything is loaded, there's nothing to prompt about.
        if (NativeAudioLoader.isMissing()) {
            // The check runs once during class initialization, so whether this option exists is
            // fixed for the rest of the process.
            builder.option(LampOption.booleanBuilder("dependencyWelcomeScreen", true)
                            .binding(() -> Client.dependencyWelcomeScreen, val -> Client.dependencyWelcomeScreen = val)
                            .comment("Disables the welcome screen prompting you to install audio dependencies. Highly recommended you don't disable this unless you know what you're doing.")
                            .build());
        }

        // Must come after the conditional option, or that option would fall outside the audio
        // group.
        builder.endGroup()
            .endCategory();

        // Building only after both closing calls gives the config its complete option list.
        CONFIG = builder.build();
    }

    public static void load() {
        CONFIG.load();
    }

    public static void save() {
        CONFIG.save();
    }
}
