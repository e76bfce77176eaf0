/*
 * A menu for installing the media binaries by hand. One button per supported platform opens
 * PlatformInstructionsScreen, another opens the binary folder in the system file browser, and back
 * returns to the parent. Each platform screen receives this screen as its parent, so backing out
 * of it lands here again. The folder button creates the directory first if needed, so the user has
 * somewhere to put downloaded files.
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
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ManualDownloadScreen extends Screen {

    private final Screen lastScreen;
    private final Component description;
    private MultiLineLabel descriptionLabel;

    public ManualDownloadScreen(Screen lastScreen) {
        super(Component.translatable("gui.analoglib.manual.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        this.lastScreen = lastScreen;
        this.description = Component.translatable("gui.analoglib.manual.description");
    }

    @Override
    public Component getNarrationMessage() {
        return CommonComponents.joinForNarration(super.getNarrationMessage(), description);
    }

    @Override
    protected void init() {
        super.init();

        int buttonWidth = 240;
        int buttonHeight = 20;
        int centerX = width / 2;
        // The buttons begin a third of the way down and stack 24 pixels apart. On a 240-high
        // window the platform buttons sit at 80, 104, 128 and 152.
        int currentY = height / 3;

        int centerButton = centerX - buttonWidth / 2;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.windows"),
                btn -> Minecraft.getInstance().setScreen(new PlatformInstructionsScreen(this, PlatformInstructionsScreen.PlatformType.WINDOWS)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.linux"),
                btn -> Minecraft.getInstance().setScreen(new PlatformInstructionsScreen(this, PlatformInstructionsScreen.PlatformType.LINUX)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.macos"),
                btn -> Minecraft.getInstance().setScreen(new PlatformInstructionsScreen(this, PlatformInstructionsScreen.PlatformType.MACOS)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.arch"),
                btn -> Minecraft.getInstance().setScreen(new PlatformInstructionsScreen(this, PlatformInstructionsScreen.PlatformType.ARCH)))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        // A wider 32-pixel step sets the folder button apart: 152 becomes 184, and the back button
        // follows at 208.
        currentY += buttonHeight + 12;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.open_folder").withStyle(ChatFormatting.YELLOW),
                btn -> {
                    try {
                        // The folder is created if it is absent, so there is something to open on
                        // first use.
                        Path binDir = NativeMediaBinaryManager.getBinDir();
                        if (!Files.exists(binDir)) {
                            Files.createDirectories(binDir);
                        }
                        // The path is made absolute before it is handed to the operating system's
                        // file browser. Any failure to create or open it is only printed to the
                        // console, and the screen stays as it is.
                        Util.getPlatform().openPath(binDir.toAbsolutePath());
                    } catch (Exception e) { e.printStackTrace(); }
                }
        ).bounds(centerButton, currentY, buttonWidth, buttonHeight).build());
        currentY += buttonHeight + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.manual.back"),
                btn -> Minecraft.getInstance().setScreen(lastScreen))
                .bounds(centerButton, currentY, buttonWidth, buttonHeight).build());

        // Wrapped to the width less 60, leaving a 30-pixel margin on each side when centred. It is
        // drawn at y 42, under the title at 22.
        descriptionLabel = MultiLineLabel.create(font, description, width - 60);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(font, title, width / 2, 22, 0xFFFFFF);

        // This guard covers a render call that comes before init has built the label.
        if (descriptionLabel != null) {
            descriptionLabel.renderCentered(graphics, width / 2, 42);
        }
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of the default of closing to gameplay.
        Minecraft.getInstance().setScreen(lastScreen);
    }
}
