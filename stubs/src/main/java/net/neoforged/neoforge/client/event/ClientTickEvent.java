// Stand-in for NeoForge's client tick event, only the members the mods call.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted at the end of each client tick. */
    public static class Post extends ClientTickEvent {}
}
