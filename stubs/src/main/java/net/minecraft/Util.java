// Stand-in for Minecraft's utilities, only the members the mods call: the text-only client prints
// what it would open.
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The operating system's file browser and web browser. */
    public static final class OS {
        private OS() {}

        public void openPath(Path path) {
            Main.print("[OPEN] " + path);
        }

        public void openUri(String uri) {
            Main.print("[OPEN] " + uri);
        }
    }
}
