// Stand-in for Minecraft's chat screen, through which a click on chat text runs its action.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.translatable("chat_screen.title"));
    }
}
