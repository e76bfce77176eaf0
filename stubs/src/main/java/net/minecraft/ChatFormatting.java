// Stand-in for Minecraft's text formatting codes, only the members the mods call. A colour
// prints as its ANSI escape.
package net.minecraft;

public enum ChatFormatting {
    BLACK(30),
    DARK_BLUE(34),
    DARK_GREEN(32),
    DARK_AQUA(36),
    DARK_RED(31),
    DARK_PURPLE(35),
    GOLD(33),
    GRAY(37),
    DARK_GRAY(90),
    BLUE(94),
    GREEN(92),
    AQUA(96),
    RED(91),
    LIGHT_PURPLE(95),
    YELLOW(93),
    WHITE(97),
    BOLD(1);

    private final int ansiCode;

    ChatFormatting(int ansiCode) {
        this.ansiCode = ansiCode;
    }

    public boolean isColor() {
        return this != BOLD;
    }

    /** The ANSI escape that a terminal shows this formatting with. */
    public String ansi() {
        return "\u001B[" + ansiCode + "m";
    }
}
