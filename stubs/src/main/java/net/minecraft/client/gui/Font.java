// Stand-in for Minecraft's font, only the members the mods call: each character is 6 units wide.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
