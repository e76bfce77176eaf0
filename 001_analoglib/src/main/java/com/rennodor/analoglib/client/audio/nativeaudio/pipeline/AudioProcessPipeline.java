package com.rennodor.analoglib.client.audio.nativeaudio.pipeline;

import com.mojang.logging.LogUtils;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager;
import com.rennodor.analoglib.util.AudioFormatUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Runs the ffmpeg process that decodes one track to raw PCM, resolving web pages through yt-dlp
 * first. Each start begins a new generation, so workers of a replaced process can tell they are
 * stale.
 */
public class AudioProcessPipeline {
    private static final Logger LOGGER = LogUtils.getLogger();

    private int generation = 0;
    private Process ffmpegProcess = null;

    /**
     * A started generation and its ffmpeg process, whose standard output is 16-bit little-endian
     * stereo PCM at 44100 Hz.
     */
    public record ActivePipeline(int generation, Process ffmpegProcess) {}

    /**
     * Stops the running process and starts ffmpeg on the url, offsetMs into the track.
     *
     * @return the new generation, or null when the input can't be had (onError is told why) or
     *         stop() ran meanwhile
     */
    public ActivePipeline start(String url, long offsetMs, Consumer<String> onError) {
        int gen;
        synchronized (this) {
            stop();
            gen = generation;
        }
        // Resolving may take seconds, so it runs outside the lock and stop() never waits for it.
        String input = resolveInput(url, onError);
        String ffmpeg = NativeMediaBinaryManager.getFfmpegPath();
        if (input == null) return null;
        if (ffmpeg == null) {
            onError.accept("FFmpeg was not found; install it with /analoglib install.");
            return null;
        }
        List<String> command = new ArrayList<>(List.of(ffmpeg, "-nostdin", "-hide_banner", "-loglevel", "error"));
        if (offsetMs > 0) {
            command.addAll(List.of("-ss", String.format(Locale.ROOT, "%.3f", offsetMs / 1000.0)));
        }
        command.addAll(List.of("-i", input, "-vn", "-f", "s16le", "-ac", "2", "-ar", "44100", "-"));
        synchronized (this) {
            if (gen != generation) return null;
            try {
                // ffmpeg's errors go to the game's own error output, so a full pipe never blocks it.
                ffmpegProcess = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (Exception e) {
                onError.accept("FFmpeg could not be started: " + e.getMessage());
                return null;
            }
            LOGGER.info("[AUDIO-ENGINE] Started FFmpeg (gen: {}) for {}", gen, input);
            return new ActivePipeline(gen, ffmpegProcess);
        }
    }

    /** Ends the running process; no generation started before stays active. */
    public synchronized void stop() {
        generation++;
        if (ffmpegProcess != null) {
            ffmpegProcess.destroy();
            ffmpegProcess = null;
        }
    }

    public synchronized boolean isGenerationActive(int gen) {
        return gen == generation;
    }

    /**
     * What ffmpeg opens for the url: a local file by its path, a direct media address as it is,
     * and any other address through yt-dlp; null, with onError told why, when yt-dlp can't be had
     * or can't resolve the page.
     */
    static String resolveInput(String url, Consumer<String> onError) {
        if (AudioFormatUtils.isLocalFile(url)) return AudioFormatUtils.resolveLocalPath(url);
        if (AudioFormatUtils.isDirectMediaUrl(url)) return url;
        String ytDlp = NativeMediaBinaryManager.getYtDlpPath();
        if (ytDlp == null) {
            onError.accept("yt-dlp was not found; install it with /analoglib install.");
            return null;
        }
        try {
            Process process = new ProcessBuilder(ytDlp, "-g", "-f", "bestaudio/best", "--no-playlist", url).start();
            List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().toList();
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() == 0 && !lines.isEmpty() && !lines.get(0).isBlank()) {
                return lines.get(0).trim();
            }
            onError.accept("yt-dlp could not resolve " + url + ": " + error);
        } catch (Exception e) {
            onError.accept("yt-dlp could not be run: " + e.getMessage());
        }
        return null;
    }
}
