// Stand-in for NeoForge's loading environment, only the members the mods call.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The stand-in is always the client. */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
