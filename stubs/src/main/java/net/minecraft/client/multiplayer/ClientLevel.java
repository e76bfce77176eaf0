// Stand-in for Minecraft's client world: the text-only client keeps no world data.
package net.minecraft.client.multiplayer;

public class ClientLevel {}
