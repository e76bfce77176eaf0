// Stand-in for Minecraft's text component, only the members the mods call.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The whole text, with translations filled in and without styles. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
