// Stand-in for Minecraft's command source: the client's commands need no source data.
package net.minecraft.commands;

public class CommandSourceStack {}
