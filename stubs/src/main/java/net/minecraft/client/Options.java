// Stand-in for Minecraft's options, only the sound options; the values are kept in memory.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Boolean> showSubtitles = toggle("options.showSubtitles");
    private final OptionInstance<Boolean> directionalAudio = toggle("options.directionalAudio");
    private final OptionInstance<String> soundDevice = new OptionInstance<>("options.audioDevice", OptionInstance.noTooltip(),
            (caption, value) -> Component.translatable("options.generic_value", caption, Component.translatable(value)),
            value -> value, "options.audioDevice.default", value -> {});

    public Options() {
        for (SoundSource source : SoundSource.values()) {
            // Every update callback here, for the volumes and the toggles alike, does nothing,
            // whereas in the game a volume change is passed on to the sound manager.
            soundSourceVolumes.put(source, new OptionInstance<>("soundCategory." + source.getName(), OptionInstance.noTooltip(),
                    (caption, value) -> Component.translatable("options.generic_value", caption,
                            value == 0.0 ? Component.translatable("options.off") : Component.literal((int) Math.round(value * 100.0) + "%")),
                    OptionInstance.UnitDouble.INSTANCE, 1.0, value -> {}));
        }
    }

    private static OptionInstance<Boolean> toggle(String captionKey) {
        return new OptionInstance<>(captionKey, OptionInstance.noTooltip(),
                (caption, value) -> Component.translatable("options.generic_value", caption, Component.translatable(value ? "options.on" : "options.off")),
                OptionInstance.BOOLEAN_VALUES, false, value -> {});
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSourceVolumes.get(source);
    }

    public OptionInstance<Boolean> showSubtitles() {
        return showSubtitles;
    }

    public OptionInstance<Boolean> directionalAudio() {
        return directionalAudio;
    }

    public OptionInstance<String> soundDevice() {
        return soundDevice;
    }
}
