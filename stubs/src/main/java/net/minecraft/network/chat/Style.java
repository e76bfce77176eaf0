// Stand-in for Minecraft's text style, only the members the mods call.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);
    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style applyFormat(ChatFormatting format) {
        // In this stub, any format that is not a colour sets bold, italic and reset included;
        // Minecraft sets the matching flag, and reset clears the style.
        return format.isColor() ? withColor(format) : withBold(true);
    }

    /** This style, with what it leaves unset taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
