// Stand-in for Minecraft's list of option rows, only the members the mods call: each row holds
// one full-width option or two half-width ones.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class OptionsList implements GuiEventListener {
    private final List<Entry> children = new ArrayList<>();

    /** The live list of rows. */
    public List<Entry> children() {
        return children;
    }

    public void addBig(OptionInstance<?> option) {
        children.add(new Entry(List.of(option)));
    }

    /** Adds one row of two options; a null second one leaves the first alone in its row. */
    public void addSmall(OptionInstance<?> left, OptionInstance<?> right) {
        children.add(new Entry(Arrays.stream(new OptionInstance<?>[] { left, right }).filter(Objects::nonNull).toList()));
    }

    public static class Entry implements GuiEventListener {
        private final List<OptionInstance<?>> options;

        Entry(List<OptionInstance<?>> options) {
            this.options = options;
        }

        public List<OptionInstance<?>> getOptions() {
            return options;
        }
    }
}
