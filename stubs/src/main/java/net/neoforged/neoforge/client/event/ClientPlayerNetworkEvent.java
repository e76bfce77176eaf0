// Stand-in for NeoForge's client connection events, only the members the mods call.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {}
}
