/*
 * Forwards NeoForge client events to shared helpers. It checks the audio pause state each frame,
 * registers client commands, shows the outdated prompt on login, and runs welcome-screen checks on
 * each tick and screen init. It also inserts extra rows into the vanilla sound options list.
 */
package com.rennodor.analoglib.neoforge.client;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.client.audio.ClientAudioEngine;
import com.rennodor.analoglib.client.command.AnalogLibCommand;
import com.rennodor.analoglib.client.gui.SoundOptionsHelper;
import com.rennodor.analoglib.client.gui.WelcomeScreenHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = AnalogLib.MOD_ID, value = Dist.CLIENT)
public class AnalogLibClientEvents {

    /**
     * Runs before every rendered frame, so pause-state checks follow the frame rate rather than
     * the tick rate.
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        ClientAudioEngine.checkPauseState();
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        AnalogLibCommand.register(event.getDispatcher());
    }

    /**
     * Fires when the client player logs in to a world or server, so the outdated prompt is checked
     * once per session.
     */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        AnalogLibCommand.checkAndShowOutdatedPrompt(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Delegate to shared welcome screen logic
        WelcomeScreenHelper.checkAndShowOnTick(Minecraft.getInstance());
    }

    /**
     * LOW priority lets handlers at normal priority run first, so their changes to the screen's
     * listeners are already in place before this handler searches them.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();

        // Delegate welcome screen logic to shared helper
        WelcomeScreenHelper.checkAndShowOnScreen(screen);

        if (screen instanceof SoundOptionsScreen) {
            // Only the first OptionsList found receives the insertion; the break keeps a screen
            // holding several lists from getting the rows twice.
            for (GuiEventListener listener : event.getListenersList()) {
                if (listener instanceof OptionsList optionsList) {
                    SoundOptionsHelper.insertIntoOptionsList(optionsList);
                    break;
                }
            }
        }
    }
}
