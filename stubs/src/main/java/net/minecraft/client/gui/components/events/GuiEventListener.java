// Stand-in for Minecraft's screen child: anything a screen holds in its list of children.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {}
