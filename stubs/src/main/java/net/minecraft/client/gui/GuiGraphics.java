// Stand-in for Minecraft's drawing context, only the members the mods call: the text-only client
// keeps the text drawn, in order, and draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> drawnText = new ArrayList<>();

    public List<String> getDrawnText() {
        return drawnText;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
}
