// Stand-in for NeoForge's frame event, only the members the mods call.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /** Posted before each frame. */
    public static class Pre extends RenderFrameEvent {}
}
