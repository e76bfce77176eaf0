/*
 * Shows per-platform instructions for installing the media binaries by hand. The chosen
 * PlatformType supplies the translation keys for the title and instructions, plus one download
 * address for each binary. Two buttons open those addresses, a third opens the local binary folder
 * after creating it, and back returns to the parent. Escape also returns to the parent, so closing
 * the screen never drops the user straight into gameplay.
 */
package com.rennodor.analoglib.client.gui.dependency;

import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class PlatformInstructionsScreen extends Screen {

    private final Screen lastScreen;
    private final PlatformType platform;
    private final Component instructions;
    private MultiLineLabel instructionsLabel;

    /**
     * Each constant bundles a title key, an instructions key, and source addresses for yt-dlp and
     * ffmpeg. A new constant is reachable only once ManualDownloadScreen has a button that passes
     * it in.
     */
    public enum PlatformType {
        WINDOWS("gui.analoglib.platform.windows.title", "gui.analoglib.platform.windows.instructions",
                "https://github.com/yt-dlp/yt-dlp/releases", "https://www.gyan.dev/ffmpeg/builds/"),
        MACOS("gui.analoglib.platform.macos.title", "gui.analoglib.platform.macos.instructions",
                "https://github.com/yt-dlp/yt-dlp/releases", "https://evermeet.cx/ffmpeg/"),
        LINUX("gui.analoglib.platform.linux.title", "gui.analoglib.platform.linux.instructions",
                "https://github.com/yt-dlp/yt-dlp/releases", "https://github.com/BtbN/FFmpeg-Builds/releases"),
        ARCH("gui.analoglib.platform.arch.title", "gui.analoglib.platform.arch.instructions",
                "https://github.com/yt-dlp/yt-dlp/releases", "https://archlinux.org/packages/extra/x86_64/ffmpeg/");

        private final String titleKey;
        private final String instructionsKey;
        private final String ytDlpSourceUrl;
        private final String ffmpegSourceUrl;

        PlatformType(String titleKey, String instructionsKey, String ytDlpSourceUrl, String ffmpegSourceUrl) {
            this.titleKey = titleKey;
            this.instructionsKey = instructionsKey;
            this.ytDlpSourceUrl = ytDlpSourceUrl;
            this.ffmpegSourceUrl = ffmpegSourceUrl;
        }
    }

    public PlatformInstructionsScreen(Screen lastScreen, PlatformType platform) {
        // The title is resolved from the platform's key here, so platform must be non-null; a null
        // argument throws at this line.
        super(Component.translatable(platform.titleKey).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        this.lastScreen = lastScreen;
        this.platform = platform;
        this.instructions = Component.translatable(platform.instructionsKey);
    }

    @Override
    public Component getNarrationMessage() {
        return CommonComponents.joinForNarration(super.getNarrationMessage(), instructions);
    }

    @Override
    protected void init() {
        super.init();

        int buttonWidth = 240;
        int buttonHeight = 20;
        int centerX = width / 2;
        // Starts ten pixels below a third of the height. On a 240-high window the download buttons
        // sit at 90 and 114, the folder button at 146 after a wider gap, and back at 170.
        int currentY = height / 3 + 10;

        int centerButton = centerX - buttonWidth / 2;

        // The link goes through Screen.handleComponentClicked with an OPEN_URL event instead of
        // opening a browser directly, so the game's usual link handling applies.
        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.platform.download_ytdlp"),
                btn -> handleComponentClicked(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, platform.ytDlpSourceUrl)))
        ).bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.platform.download_ffmpeg"),
                btn -> handleComponentClicked(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, platform.ffmpegSourceUrl)))
        ).bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 12;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.open_folder").withStyle(ChatFormatting.YELLOW),
                btn -> {
                    try {
                        // Same folder logic as ManualDownloadScreen: the folder is created if
                        // absent and opened by its absolute path, and failures are only printed.
                        Path binDir = NativeMediaBinaryManager.getBinDir();
                        if (!Files.exists(binDir)) {
                            Files.createDirectories(binDir);
                        }
                        Util.getPlatform().openPath(binDir.toAbsolutePath());
                    } catch (Exception e) { e.printStackTrace(); }
                }
        ).bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.back"),
                btn -> Minecraft.getInstance().setScreen(lastScreen))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());

        // Wrapped to the width less 60 and drawn centred from y 42, under the title at y 22.
        instructionsLabel = MultiLineLabel.create(font, instructions, width - 60);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(font, title, width / 2, 22, 0xFFFFFF);

        // This guard covers a render call that comes before init has built the label.
        if (instructionsLabel != null) {
            instructionsLabel.renderCentered(graphics, width / 2, 42);
        }
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen rather than closing to gameplay.
        Minecraft.getInstance().setScreen(lastScreen);
    }
}
