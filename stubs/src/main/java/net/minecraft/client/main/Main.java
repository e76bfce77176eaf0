// Stand-in for Minecraft's client start: boots the text-only client with the mods on the class
// path, then takes typed lines as the player's input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private static final String RESET = "\u001B[0m";
    private static final List<String> OUTPUT = new ArrayList<>();
    /** The parts of each chat message, with the styles they show with. */
    private static final List<List<Part>> CHAT = new ArrayList<>();
    private static Minecraft minecraft;

    private Main() {}

    private record Part(String text, Style style) {}

    /** Starts the client on the game directory args[0] (default: the working directory) and reads typed lines. */
    public static void main(String[] args) throws IOException {
        // The game directory is the first plain argument here, with the working directory as the
        // default; Minecraft's own Main reads it from a --gameDir option, among many other
        // options.
        start(new File(args.length > 0 ? args[0] : "."));
        readInput();
        System.exit(0);
    }

    /** Hands each typed line to the client thread, until quit or the end of the input. */
    public static void readInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) type(line.trim());
        }
    }

    /** Boots the client and returns once the title screen is open and the client thread runs. */
    public static void start(File gameDir) {
        gameDir.mkdirs();
        minecraft = new Minecraft(gameDir);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            ModList.get().loadMods(loader);
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            ModList.get().getMods().forEach(mod -> namespaces.add(mod.getModId()));
            Language.getInstance().load(loader, namespaces);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(ClientCommandHandler.getDispatcher()));
        minecraft.setScreen(new TitleScreen());
        // Here the client loop runs on a new daemon thread given the name Minecraft uses for its
        // client thread, and the starting thread stays free for typed input; Minecraft's own Main
        // renames the starting thread and runs the client loop on it.
        Thread clientThread = new Thread(minecraft::run, "Render thread");
        clientThread.setDaemon(true);
        clientThread.start();
    }

    /** Hands one typed line to the client thread and returns once it is handled (for wait: once its ticks have passed). */
    public static void type(String line) {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            int ticks = 0;
            try {
                ticks = handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
                print("[ERROR] " + line + ": " + e);
            } finally {
                done.complete(minecraft.tickCount + ticks);
            }
        });
        int until = done.join();
        while (minecraft.tickCount < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A copy of every line the client printed so far. */
    public static List<String> output() {
        synchronized (OUTPUT) {
            return new ArrayList<>(OUTPUT);
        }
    }

    /** Prints a line of the client's output. */
    public static void print(String line) {
        synchronized (OUTPUT) {
            OUTPUT.add(line);
            System.out.println(line);
        }
    }

    /** Shows a message in the chat: colours as ANSI escapes, click and hover actions beside their text. */
    public static void chat(Component message) {
        List<Part> parts = new ArrayList<>();
        collect(message, Style.EMPTY, parts);
        StringBuilder text = new StringBuilder();
        for (Part part : parts) {
            Style style = part.style();
            // Each line of the text gets its colour of its own, so no colour runs on into the next line.
            String[] lines = part.text().split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) text.append('\n');
                if (!lines[i].isEmpty()) text.append(style.getColor() != null ? style.getColor().ansi() + lines[i] + RESET : lines[i]);
            }
            if (style.getClickEvent() != null) text.append(" [click: ").append(style.getClickEvent().getValue()).append("]");
            Component hover = style.getHoverEvent() == null ? null : style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hover != null) text.append(" [hover: ").append(hover.getString()).append("]");
        }
        synchronized (OUTPUT) {
            CHAT.add(parts);
            for (String line : text.toString().split("\n")) print("[CHAT] " + line);
        }
    }

    private static void collect(Component component, Style parent, List<Part> parts) {
        Style style = component.getStyle().applyTo(parent);
        String own = ((MutableComponent) component).getContentText();
        if (!own.isEmpty()) parts.add(new Part(own, style));
        component.getSiblings().forEach(sibling -> collect(sibling, style, parts));
    }

    /** Handles a typed line on the client thread; returns the ticks to wait before the next one. */
    private static int handle(String line) {
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).trim();
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "join" -> {
                minecraft.player = new LocalPlayer(0, 64, 0);
                minecraft.level = new ClientLevel();
                minecraft.setScreen(null);
                print("Joined a singleplayer world");
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            }
            case "leave" -> minecraft.disconnect();
            case "esc" -> {
                if (screen == null && minecraft.level != null) {
                    minecraft.setScreen(new PauseScreen());
                } else if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "screen" -> printScreen(screen);
            case "click" -> click(screen, rest);
            case "set" -> set(screen, rest);
            case "sound" -> minecraft.setScreen(new SoundOptionsScreen(screen, minecraft.options));
            case "mods" -> ModList.get().getMods().forEach(mod -> print("[MOD] " + mod.getModId() + " " + mod.getVersion() + " (" + mod.getDisplayName() + ")"));
            case "config" -> {
                Screen config = ModList.get().getModContainerById(rest).flatMap(mod -> mod.getCustomExtension(IConfigScreenFactory.class))
                        .map(factory -> factory.createScreen(minecraft, screen)).orElse(null);
                if (config != null) minecraft.setScreen(config);
                else print("[ERROR] No config screen for mod " + rest);
            }
            case "tp" -> {
                if (minecraft.player == null) print("[ERROR] Not in a world");
                else minecraft.player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            }
            case "wait" -> {
                return Integer.parseInt(rest);
            }
            default -> {
                if (line.startsWith("/")) ClientCommandHandler.runCommand(line.substring(1));
                else print("[ERROR] Unknown input: " + line + " (try /<command>, join, leave, esc, screen, click, set, sound, mods, config, tp, wait, quit)");
            }
        }
        return 0;
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            print("[SCREEN] none");
            return;
        }
        print("[SCREEN] " + screen.getTitle().getString());
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        graphics.getDrawnText().forEach(text -> print("  " + text));
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button) {
                print("  [" + button.getMessage().getString() + "]" + (button.active ? "" : " (inactive)"));
            } else if (child instanceof OptionsList list) {
                for (OptionsList.Entry row : list.children()) {
                    StringBuilder text = new StringBuilder(" ");
                    row.getOptions().forEach(option -> text.append(" {").append(option.getMessage().getString()).append("}"));
                    print(text.toString());
                }
            }
        }
    }

    /** Presses the button with that text, else clicks the chat text that carries it. */
    private static void click(Screen screen, String text) {
        List<Button> buttons = new ArrayList<>();
        if (screen != null) screen.children().forEach(child -> { if (child instanceof Button b) buttons.add(b); });
        List<Button> exact = buttons.stream().filter(b -> b.getMessage().getString().equals(text)).toList();
        List<Button> starting = buttons.stream().filter(b -> b.getMessage().getString().startsWith(text)).toList();
        Button button = !exact.isEmpty() ? exact.get(0) : starting.size() == 1 ? starting.get(0) : null;
        if (button != null) {
            if (!button.active) print("[ERROR] The button " + text + " is inactive");
            button.onPress();
            return;
        }
        List<List<Part>> chat;
        synchronized (OUTPUT) {
            chat = new ArrayList<>(CHAT);
        }
        for (int i = chat.size() - 1; i >= 0; i--) {
            for (Part part : chat.get(i)) {
                if (part.text().startsWith(text) && part.style().getClickEvent() != null) {
                    new ChatScreen().handleComponentClicked(part.style());
                    return;
                }
            }
        }
        print("[ERROR] No button or chat text " + text);
    }

    /** Sets the slider of the option row with that caption, as dragging it does. */
    @SuppressWarnings("unchecked")
    private static void set(Screen screen, String args) {
        int space = args.lastIndexOf(' ');
        String caption = space < 0 ? args : args.substring(0, space);
        for (GuiEventListener child : screen != null ? screen.children() : List.<GuiEventListener>of()) {
            if (!(child instanceof OptionsList list)) continue;
            for (OptionsList.Entry row : list.children()) {
                for (OptionInstance<?> option : row.getOptions()) {
                    if (option.getCaption().getString().equals(caption) && option.values() instanceof OptionInstance.UnitDouble) {
                        ((OptionInstance<Double>) option).set(Double.parseDouble(args.substring(space + 1)));
                        print("[SET] " + option.getMessage().getString());
                        return;
                    }
                }
            }
        }
        print("[ERROR] No slider " + caption);
    }
}
