/*
 * Registers the client-side /analoglib command tree and builds the chat output for each
 * subcommand. The bare command prints a status report of the two media binary paths. The install
 * and prompt subcommands both open DependencyWelcomeScreen, update relays self-update progress,
 * and stop-all halts audio. The not-installed notice has a clickable line that runs /analoglib
 * install, so it leads back into the welcome screen. All output goes to the local player as system
 * messages and is dropped silently when no player exists.
 */
package com.rennodor.analoglib.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.rennodor.analoglib.client.audio.ClientAudioEngine;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeAudioLoader;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager;
import com.rennodor.analoglib.client.gui.dependency.DependencyWelcomeScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public class AnalogLibCommand {

    /**
     * Static and never reset, so it is shared by every caller; once set,
     * checkAndShowOutdatedPrompt stays silent until the game restarts.
     */
    private static boolean outdatedPromptShown = false;

    /**
     * Generic over the source type so it can be registered on any dispatcher. Every branch returns
     * 1, the success count Brigadier expects from a command that ran.
     */
    public static <S> void register(CommandDispatcher<S> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("analoglib")
            .executes(ctx -> {
                execute(false);
                return 1;
            })
            .then(LiteralArgumentBuilder.<S>literal("install")
                .executes(ctx -> {
                    execute(true);
                    return 1;
                })
            )
            .then(LiteralArgumentBuilder.<S>literal("prompt")
                .executes(ctx -> {
                    execute(true);
                    return 1;
                })
            )
            .then(LiteralArgumentBuilder.<S>literal("update")
                .executes(ctx -> {
                    executeUpdate();
                    return 1;
                })
            )
            .then(LiteralArgumentBuilder.<S>literal("stop-all")
                .executes(ctx -> {
                    executeStopAll();
                    return 1;
                })
            )
        );
    }

    /**
     * The flag is set by the first call that finds the binaries missing. Every later call does
     * nothing, even if the binaries go missing again.
     */
    public static void checkAndShowOutdatedPrompt(Minecraft mc) {
        if (!outdatedPromptShown && NativeAudioLoader.isMissing()) {
            outdatedPromptShown = true;

            sendNotInstalledMessage(mc);
        }
    }

    public static void execute(boolean forcePrompt) {
        Minecraft mc = Minecraft.getInstance();

        if (forcePrompt) {
            // The screen change is queued with mc.execute, so it runs on the client thread after
            // the command has returned. The screen open at that moment becomes the parent to
            // return to.
            mc.execute(() -> mc.setScreen(new DependencyWelcomeScreen(mc.screen)));
        } else {
            // The status listing is built only when the loader reports the binaries as installed.
            // Otherwise the user gets the same notice as the automatic prompt.
            if (NativeAudioLoader.isInstalled()) {
                Component nameHeader = Component.translatable("message.analoglib.command.header")
                        .withStyle(style -> style.withColor(ChatFormatting.GOLD).withBold(true));

                String ffmpeg = NativeMediaBinaryManager.getFfmpegPath();
                String ytdlp = NativeMediaBinaryManager.getYtDlpPath();

                Component missingComponent = Component.translatable("message.analoglib.command.status.missing");

                MutableComponent msg = Component.translatable("message.analoglib.command.dependencies")
                        .withStyle(ChatFormatting.YELLOW)
                        .append(Component.literal("\n"))
                        .append(Component.translatable("message.analoglib.command.ffmpeg_entry")
                                .withStyle(ChatFormatting.GRAY))
                        .append(ffmpeg != null ? Component.literal(ffmpeg).withStyle(ChatFormatting.WHITE) : missingComponent.copy().withStyle(ChatFormatting.RED))
                        .append(Component.literal("\n"))
                        .append(Component.translatable("message.analoglib.command.ytdlp_entry")
                                .withStyle(ChatFormatting.GRAY))
                        .append(ytdlp != null ? Component.literal(ytdlp).withStyle(ChatFormatting.WHITE) : missingComponent.copy().withStyle(ChatFormatting.RED));

                // Header and listing are sent as two separate system messages. With no player, for
                // example on the title screen, nothing is shown.
                if (mc.player != null) {
                    mc.player.sendSystemMessage(nameHeader);
                    mc.player.sendSystemMessage(msg);
                }
            } else {
                sendNotInstalledMessage(mc);
            }
        }
    }

    public static void executeUpdate() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable("message.analoglib.command.checking_updates").withStyle(ChatFormatting.YELLOW));
        }
        // Each progress string from the update is shown as a grey line. The player is checked
        // again for every message rather than captured once.
        NativeMediaBinaryManager.triggerSelfUpdate(msg -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.GRAY));
            }
        });
    }

    public static void executeStopAll() {
        Minecraft mc = Minecraft.getInstance();

        ClientAudioEngine.stopAll("COMMAND", false);

        // The confirmation follows stopAll without checking any result from it.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable("message.analoglib.command.stopped_all").withStyle(ChatFormatting.GREEN));
        }
    }

    public static void sendNotInstalledMessage(Minecraft mc) {
        Component nameHeader = Component.translatable("message.analoglib.command.header")
                .withStyle(style -> style.withColor(ChatFormatting.YELLOW).withBold(true));

        Component line1 = Component.translatable("message.analoglib.command.not_installed_all").withStyle(ChatFormatting.RED);

        // This line is clickable: it runs /analoglib install, which reaches execute(true) and
        // opens the welcome screen. Hovering over it shows the setup hint.
        Component line2 = Component.translatable("message.analoglib.command.not_installed.line2")
                .withStyle(style -> style
                        .withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/analoglib install"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("message.analoglib.command.hover_setup").withStyle(ChatFormatting.YELLOW)))
                );

        if (mc.player != null) {
            mc.player.sendSystemMessage(nameHeader);
            mc.player.sendSystemMessage(line1);
            mc.player.sendSystemMessage(line2);
        }
    }

}
