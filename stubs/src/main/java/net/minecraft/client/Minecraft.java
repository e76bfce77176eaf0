// Stand-in for Minecraft's client: its screens, world, player, tasks and the 20 ticks a second of
// the client thread, with OpenAL opened as the game's sound engine opens it.
package net.minecraft.client;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Minecraft {
    /** The GUI size of the window. */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;
    private static volatile Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;
    /** Ticks run since the client thread started. */
    public volatile int tickCount;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final boolean soundOpen;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        soundOpen = openSoundDevice();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private static boolean openSoundDevice() {
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            Main.print("[ERROR] No OpenAL device could be opened; the game goes on without sound");
            return false;
        }
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        return true;
    }

    /** Opens the screen, or closes the open one with null; at no world, null is the title screen. */
    public void setScreen(Screen newScreen) {
        if (newScreen == null && level == null) newScreen = new TitleScreen();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, WIDTH, HEIGHT);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(newScreen, newScreen.children()));
        }
    }

    /** Queues a task for the client thread, which runs it before its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** True in a singleplayer world while a screen that pauses the game is open. */
    public boolean isPaused() {
        Screen open = screen;
        return level != null && open != null && open.isPauseScreen();
    }

    /** Leaves the world for the title screen. */
    public void disconnect() {
        player = null;
        level = null;
        setScreen(null);
    }

    /** The client thread: the queued tasks as they come, and a tick each 50 ms. */
    public void run() {
        long nextTick = System.nanoTime();
        while (true) {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            long now = System.nanoTime();
            if (now >= nextTick) {
                nextTick += 50_000_000L;
                tick();
            } else {
                try {
                    Thread.sleep(Math.min(2, (nextTick - now) / 1_000_000L + 1));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void tick() {
        try {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            Screen open = screen;
            if (open != null) open.tick();
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
            LocalPlayer listener = player;
            if (listener != null && soundOpen) {
                AL10.alListener3f(AL10.AL_POSITION, (float) listener.getX(), (float) listener.getY(), (float) listener.getZ());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        tickCount++;
    }
}
