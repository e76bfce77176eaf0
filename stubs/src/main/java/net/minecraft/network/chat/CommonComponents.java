// Stand-in for Minecraft's shared texts, only the members the mods call.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {}

    /** Joins the texts as a narrator reads them, one sentence each. */
    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent joined = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) joined.append(Component.literal(". "));
            joined.append(parts[i]);
        }
        return joined;
    }
}
