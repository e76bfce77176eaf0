// Stand-in for Minecraft's pause menu, opened by Escape in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        // The game's pause menu has more buttons than these two, such as Options.
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null)).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), b -> minecraft.disconnect()).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFF);
    }
}
