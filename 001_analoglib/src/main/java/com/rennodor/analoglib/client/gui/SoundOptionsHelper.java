/*
 * Builds a slider for the library's global volume and places it in the vanilla sound options list.
 * When the list already has rows, the slider shares a row with the voice volume slider. Each move
 * of the slider writes the value straight into the client config and saves it.
 */
package com.rennodor.analoglib.client.gui;

import com.rennodor.analoglib.config.AnalogLibConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public final class SoundOptionsHelper {

    private SoundOptionsHelper() {}

    public static OptionInstance<Double> createVolumeOption() {
        // The caption shows the 0..1 value as a rounded percentage, so 0.456 displays as 46%. The
        // slider starts from the configured globalVolume.
        return new OptionInstance<>("gui.analoglib.volume.slider", OptionInstance.noTooltip(),
            (caption, value) -> Component.translatable("options.generic_value",
                caption,
                Component.literal(Math.round(value * 100.0) + "%")
            ),
            OptionInstance.UnitDouble.INSTANCE,
            (double) AnalogLibConfig.Client.globalVolume,
            value -> {
                AnalogLibConfig.Client.globalVolume = value.floatValue();
                // Saved on every change, so each step of a drag writes the config file.
                AnalogLibConfig.save();
            }
        );
    }

    public static void insertIntoOptionsList(OptionsList optionsList) {
        if (optionsList == null) return;

        OptionInstance<Double> option = createVolumeOption();
        List rawChildren = optionsList.children();

        // With an empty list the slider gets a full-width row of its own instead of sharing one
        // with the voice slider.
        if (!rawChildren.isEmpty()) {
            Options options = Minecraft.getInstance().options;
            OptionInstance<?> voiceOption = options.getSoundSourceOptionInstance(SoundSource.VOICE);

            optionsList.addSmall(voiceOption, option);
            // Move the newly appended voice/volume row into the slot near the end of the list
            Object newPairEntry = rawChildren.remove(rawChildren.size() - 1);
            // addSmall appends the pair at the end, and it is taken off again before being placed.
            // The target is three rows from the end, clamped to 0: with 10 rows left after the
            // removal it goes to index 7, and with 2 rows left it goes to 0.
            int targetIndex = Math.max(0, rawChildren.size() - 3);
            rawChildren.set(targetIndex, newPairEntry);
        } else {
            optionsList.addBig(option);
        }
    }
}
