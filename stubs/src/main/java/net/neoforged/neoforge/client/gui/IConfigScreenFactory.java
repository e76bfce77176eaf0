// Stand-in for NeoForge's config screen extension point.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IConfigScreenFactory {
    /** Builds the mod's config screen, which returns to modListScreen when closed. */
    Screen createScreen(Minecraft minecraft, Screen modListScreen);
}
