/*
 * Runs the shared mod initialization and, only on the client, registers a config screen factory
 * that asks AnalogLibConfig.CONFIG to generate a screen for the given parent.
 */
package com.rennodor.analoglib.neoforge;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.config.AnalogLibConfig;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(AnalogLib.MOD_ID)
public class AnalogLibNeoForge {
        public AnalogLibNeoForge(ModContainer modContainer) {
                AnalogLib.init();
                // This check keeps a dedicated server from registering the screen factory.
                if (FMLEnvironment.dist == Dist.CLIENT) {
                        modContainer.registerExtensionPoint(
                                        IConfigScreenFactory.class,
                                        (IConfigScreenFactory) (mc, parent) -> (Screen) AnalogLibConfig.CONFIG.generateScreen(parent));
                }
        }
}
