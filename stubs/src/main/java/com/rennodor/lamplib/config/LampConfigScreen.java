/*
 * Stand-in for the config library's generated config screen: every option under its category and
 * group titles, with its value. A boolean or enum is one button that toggles it or moves it to the
 * next constant; a number has a "<key> -" and a "<key> +" button that move it by its step. Done
 * saves and returns to the parent; Escape returns without saving.
 */
package com.rennodor.lamplib.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class LampConfigScreen extends Screen {

    private final LampConfig config;
    private final Screen parent;

    LampConfigScreen(LampConfig config, String id, Screen parent) {
        super(Component.literal(id));
        this.config = config;
        this.parent = parent;
    }

    private static Component label(LampOption<?> option) {
        return Component.literal(option.key + ": " + option.display());
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Titles take 9 units and option rows 18, so ten options and the Done button fit in a
        // 240-high window.
        int y = 14;
        for (Object entry : config.entries) {
            if (!(entry instanceof LampOption<?> option)) {
                y += 9;
                continue;
            }
            if (option.isNumber()) {
                addRenderableWidget(Button.builder(Component.literal(option.key + " -"), btn -> option.cycle(-1))
                        .bounds(centerX - 200, y, 80, 18).build());
                addRenderableWidget(Button.builder(Component.literal(option.key + " +"), btn -> option.cycle(1))
                        .bounds(centerX + 120, y, 80, 18).build());
            } else {
                addRenderableWidget(Button.builder(label(option), btn -> {
                    option.cycle(1);
                    btn.setMessage(label(option));
                }).bounds(centerX - 100, y, 200, 18).build());
            }
            y += 18;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> {
            config.save();
            Minecraft.getInstance().setScreen(parent);
        }).bounds(centerX - 100, y + 2, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(font, title, width / 2, 4, 0xFFFFFF);
        // The same walk as init: titles, then each number's value between its two buttons.
        int y = 14;
        for (Object entry : config.entries) {
            if (entry instanceof LampOption<?> option) {
                if (option.isNumber()) graphics.drawCenteredString(font, label(option), width / 2, y + 5, 0xFFFFFF);
                y += 18;
            } else {
                graphics.drawCenteredString(font, Component.literal((String) entry), width / 2, y, 0xFFFF55);
                y += 9;
            }
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
