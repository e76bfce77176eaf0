// Stand-in for Minecraft's wrapped text, only the members the mods call: words wrapped to a width
// in font units, and a new line at each line break.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineLabel {
    private final Font font;
    private final List<String> lines;

    private MultiLineLabel(Font font, List<String> lines) {
        this.font = font;
        this.lines = lines;
    }

    public static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            // A word wider than maxWidth stays whole on a line of its own here, whereas the game's
            // splitter breaks it within the word.
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.width(longer) > maxWidth) {
                    lines.add(line);
                    longer = word;
                }
                line = longer;
            }
            lines.add(line);
        }
        return new MultiLineLabel(font, lines);
    }

    public void renderCentered(GuiGraphics graphics, int x, int y) {
        for (String line : lines) {
            graphics.drawCenteredString(font, line, x, y, 0xFFFFFF);
            y += font.lineHeight;
        }
    }

    public int getLineCount() {
        return lines.size();
    }
}
