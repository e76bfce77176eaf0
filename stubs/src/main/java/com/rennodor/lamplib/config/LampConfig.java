/*
 * Stand-in for the config library's config (com.rennodor.lamplib.config), only the members the
 * mods call: options built in categories and groups, kept in config/<id>.properties under the game
 * directory as "key = value" lines, each under a "# comment" line, and edited on a screen.
 */
package com.rennodor.lamplib.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class LampConfig {

    private final String id;
    /** Category and group titles (Strings) and options, in the order the screen shows them. */
    final List<Object> entries;
    private final Map<String, LampOption<?>> options = new LinkedHashMap<>();

    private LampConfig(String id, List<Object> entries) {
        this.id = id;
        this.entries = entries;
        for (Object entry : entries) {
            if (entry instanceof LampOption<?> option) options.put(option.key, option);
        }
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    private Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(id + ".properties");
    }

    /**
     * Reads the file into the options through their setters, then writes it back, so a missing
     * file is created and a missing or unparsable line gets the current value.
     */
    public void load() {
        Path file = file();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int equals = line.indexOf('=');
                    if (line.trim().startsWith("#") || equals < 0) continue;
                    LampOption<?> option = options.get(line.substring(0, equals).trim());
                    if (option != null) option.load(line.substring(equals + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        save();
    }

    /** Writes every option's current value under its comment. */
    public void save() {
        StringBuilder text = new StringBuilder();
        for (LampOption<?> option : options.values()) {
            text.append("# ").append(option.comment).append('\n')
                    .append(option.key).append(" = ").append(option.get()).append("\n\n");
        }
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns a Screen over the given parent Screen. */
    public Object generateScreen(Object parent) {
        return new LampConfigScreen(this, id, (Screen) parent);
    }

    public static final class Builder {
        private final String id;
        private final List<Object> entries = new ArrayList<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder category(String id, String title) {
            entries.add(title);
            return this;
        }

        public Builder group(String id, String title) {
            entries.add(title);
            return this;
        }

        public Builder option(LampOption<?> option) {
            entries.add(option);
            return this;
        }

        public Builder endGroup() {
            return this;
        }

        public Builder endCategory() {
            return this;
        }

        public LampConfig build() {
            return new LampConfig(id, entries);
        }
    }
}
