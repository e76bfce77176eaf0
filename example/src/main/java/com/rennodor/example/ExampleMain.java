package com.rennodor.example;

import com.rennodor.analoglib.api.ClientAudioAPI;
import com.rennodor.analoglib.api.IActiveStream;

import java.io.File;

import net.minecraft.client.main.Main;
import net.minecraft.world.phys.Vec3;

/**
 * Calls the library's ClientAudioAPI as another mod would: starts the stand-in client on the game
 * directory run/, enters a world and plays the given address (a file, a direct media address or
 * a web page), as a static stream, or as a spatial stream at x y z when they follow the address.
 * Typed input keeps working meanwhile, as in the client alone.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 4) {
            System.out.println("Usage: <address> [x y z]");
            return;
        }
        Main.start(new File("run"));
        Main.type("join");

        ClientAudioAPI api = new ClientAudioAPI();
        Vec3 position = args.length == 4
                ? new Vec3(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]))
                : null;
        IActiveStream stream = position != null
                ? api.playSpatialStream(args[0], 1.0f, false, position)
                : api.playStaticStream(args[0], 1.0f, false);

        Thread monitor = new Thread(() -> report(api, stream, position), "Example-Monitor");
        monitor.setDaemon(true);
        monitor.start();

        Main.readInput();
        api.stopAllStreams();
        System.exit(0);
    }

    /**
     * Once a second, while the stream is listed, prints what it does, and moves a spatial stream
     * half a block along x.
     */
    private static void report(ClientAudioAPI api, IActiveStream stream, Vec3 position) {
        try {
            while (api.getActiveStreams().contains(stream)) {
                System.out.printf("[EXAMPLE] playing: %s, loudness: %.3f, active streams: %d%n",
                        stream.isPlaying(), stream.getLoudness(), api.getActiveStreams().size());
                if (position != null) {
                    position = new Vec3(position.x + 0.5, position.y, position.z);
                    stream.updatePosition(position, new Vec3(0.5, 0, 0));
                }
                Thread.sleep(1000);
            }
            System.out.println("[EXAMPLE] The stream is no longer listed.");
        } catch (InterruptedException ignored) {
        }
    }
}
