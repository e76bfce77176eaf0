// Stand-in for NeoForge's side marker, only the members the mods call.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
