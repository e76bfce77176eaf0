package com.rennodor.analoglib.client.audio.nativeaudio.pipeline;

import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a track's length from the header ffmpeg prints when it opens the media.
 */
public final class MediaDurationProber {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d{2}):(\\d{2})\\.(\\d+)");

    private MediaDurationProber() {}

    /**
     * Hands the callback, on a thread of its own, the track's length in ms, or 0 where it can't
     * be told (a live stream, a missing binary, a page yt-dlp can't resolve).
     */
    public static void fetchDuration(String url, Consumer<Long> callback) {
        Thread thread = new Thread(() -> callback.accept(probe(url)), "MediaDurationProber");
        thread.setDaemon(true);
        thread.start();
    }

    private static long probe(String url) {
        String input = AudioProcessPipeline.resolveInput(url, message -> {});
        String ffmpeg = NativeMediaBinaryManager.getFfmpegPath();
        if (input == null || ffmpeg == null) return 0L;
        try {
            // With no output named, ffmpeg only prints the input's header, on its error output.
            Process process = new ProcessBuilder(ffmpeg, "-nostdin", "-hide_banner", "-i", input).redirectErrorStream(true).start();
            String header = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            Matcher m = DURATION.matcher(header);
            if (!m.find()) return 0L;
            // The fraction's first three digits are the ms, so "00:01:02.50" is 62,500 ms.
            long fraction = Long.parseLong((m.group(4) + "00").substring(0, 3));
            return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000 + fraction;
        } catch (Exception e) {
            return 0L;
        }
    }
}
