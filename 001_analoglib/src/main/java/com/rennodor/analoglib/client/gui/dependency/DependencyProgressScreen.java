/*
 * Runs the automatic install of the media binaries and shows how it goes. The install starts on
 * the first init only, so a resize does not start it again. Each progress line is shown as it
 * comes, the newest ones that fit, under a status line that turns into the result. The done button
 * and Escape return to the screen this one was given, but only once the install has ended.
 */
package com.rennodor.analoglib.client.gui.dependency;

import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DependencyProgressScreen extends Screen {

    /**
     * The screen to return to. It may be null, in which case returning closes the screen and goes
     * back to gameplay.
     */
    private final Screen lastScreen;
    /**
     * Written by the installer thread and read by render, hence a list that is safe for both.
     */
    private final List<String> progressLines = new CopyOnWriteArrayList<>();
    private CompletableFuture<Boolean> install;
    private Button doneButton;

    public DependencyProgressScreen(Screen lastScreen) {
        super(Component.translatable("gui.analoglib.progress.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        super.init();
        if (install == null) {
            install = NativeMediaBinaryManager.installMissing(progressLines::add);
        }

        int buttonWidth = 200;
        // The button sits 40 pixels above the bottom; on a 240-high window at 200.
        doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.analoglib.progress.done"),
                btn -> Minecraft.getInstance().setScreen(lastScreen))
                .bounds(width / 2 - buttonWidth / 2, height - 40, buttonWidth, 20).build());
        doneButton.active = install.isDone();
    }

    @Override
    public void tick() {
        super.tick();
        doneButton.active = install.isDone();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(font, title, width / 2, 22, 0xFFFFFF);

        Boolean success = install.getNow(null);
        Component status = success == null ? Component.translatable("gui.analoglib.progress.running")
                : success ? Component.translatable("gui.analoglib.progress.success").withStyle(ChatFormatting.GREEN)
                : Component.translatable("gui.analoglib.progress.failed").withStyle(ChatFormatting.RED);
        MultiLineLabel statusLabel = MultiLineLabel.create(font, status, width - 60);
        statusLabel.renderCentered(graphics, width / 2, 42);

        // The lines fill the room between the status and the button, newest last; older lines that
        // no longer fit are dropped from the top.
        int top = 42 + statusLabel.getLineCount() * 10 + 10;
        int room = height - 48 - top;
        List<MultiLineLabel> shown = new ArrayList<>();
        for (int i = progressLines.size() - 1; i >= 0; i--) {
            MultiLineLabel label = MultiLineLabel.create(font, Component.literal(progressLines.get(i)).withStyle(ChatFormatting.GRAY), width - 60);
            room -= label.getLineCount() * 10;
            if (room < 0) break;
            shown.add(0, label);
        }
        for (MultiLineLabel label : shown) {
            label.renderCentered(graphics, width / 2, top);
            top += label.getLineCount() * 10;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is ignored while the install runs, like the button.
        return install.isDone();
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(lastScreen);
    }
}
