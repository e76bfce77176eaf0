// Stand-in for NeoForge's client command handler: the client's dispatcher, which runs what the
// chat box sends as a command.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class ClientCommandHandler {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return DISPATCHER;
    }

    /** Runs a command typed without its slash; a failure is said in chat. */
    public static void runCommand(String command) {
        try {
            DISPATCHER.execute(command, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            Main.chat(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Main.chat(Component.translatable("command.failed").withStyle(ChatFormatting.RED));
        }
    }
}
