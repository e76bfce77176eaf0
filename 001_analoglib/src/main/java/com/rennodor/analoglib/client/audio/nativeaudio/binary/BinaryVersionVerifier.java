/*
 * Decides whether an installed yt-dlp or FFmpeg is usable by running it with a version flag and
 * checking the first line of output. probe runs the process. extractFfmpegVersion isolates the
 * version token from FFmpeg's banner. isVersionAtLeast compares the numeric parts produced by
 * parseVersionParts against these minimums.
 */
package com.rennodor.analoglib.client.audio.nativeaudio.binary;

import com.rennodor.analoglib.AnalogLib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public final class BinaryVersionVerifier {
    /**
     * These minimums are compared part by part as numbers, so only their digit groups matter, not
     * the separators.
     */
    public static final String MIN_YTDLP_VERSION = "2026.07.04";
    public static final String MIN_FFMPEG_VERSION = "6.0";

    private BinaryVersionVerifier() {}

    /**
     * The whole trimmed first line is taken as the version. A probe failure or blank output counts
     * as unusable without logging; an older version logs a warning.
     */
    public static boolean isYtDlpSufficient(String executablePath) {
        ExecProbe probe = probe(executablePath, "--version");
        if (!probe.success() || probe.firstLine() == null || probe.firstLine().isBlank()) {
            return false; // Not executable or dead process
        }
        String version = probe.firstLine();
        if (!isVersionAtLeast(version, MIN_YTDLP_VERSION)) {
            AnalogLib.LOGGER.warn("Outdated yt-dlp found at '{}' (version {}). Required version >= {}.",
                    executablePath, version, MIN_YTDLP_VERSION);
            return false;
        }
        return true;
    }

    public static boolean isFfmpegSufficient(String executablePath) {
        ExecProbe probe = probe(executablePath, "-version");
        if (!probe.success() || probe.firstLine() == null || probe.firstLine().isBlank()) {
            return false; // Not executable or dead process
        }
        String version = extractFfmpegVersion(probe.firstLine());
        if (version == null || version.isBlank()) {
            return true; // Version not parseable, presume up-to-date
        }
        if (version.startsWith("N-") || version.toLowerCase(Locale.ROOT).contains("git")) {
            return true; // Git builds are presumed sufficient
        }
        if (!isVersionAtLeast(version, MIN_FFMPEG_VERSION)) {
            AnalogLib.LOGGER.warn("Outdated FFmpeg found at '{}' (version {}). Required version >= {}.",
                    executablePath, version, MIN_FFMPEG_VERSION);
            return false;
        }
        return true;
    }

    public record ExecProbe(boolean success, @Nullable String firstLine) {}

    /**
     * Runs the executable with a single argument, with stderr merged into stdout, and reads only
     * the first line. Success requires the process to finish within 3 seconds with exit code 0. A
     * start failure, read error, timeout or non-zero exit gives (false, null).
     */
    public static ExecProbe probe(String executable, String arg) {
        try {
            Process process = new ProcessBuilder(executable, arg)
                    .redirectErrorStream(true)
                    .start();
            String line = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                line = reader.readLine();
            }
            boolean finished = process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
            if (finished && process.exitValue() == 0) {
                return new ExecProbe(true, line == null ? null : line.trim());
            }
            // Reached on timeout or a non-zero exit. It kills a process that may still be running.
            process.destroyForcibly();
        } catch (Throwable ignored) {}
        return new ExecProbe(false, null);
    }

    @Nullable
    public static String extractFfmpegVersion(String outputLine) {
        if (outputLine == null || outputLine.isBlank()) return null;
        int idx = outputLine.indexOf("version ");
        if (idx != -1) {
            String sub = outputLine.substring(idx + 8).trim();
            int endIdx = sub.indexOf(' ');
            if (endIdx != -1) {
                return sub.substring(0, endIdx).trim();
            }
            return sub;
        }
        return null;
    }

    /**
     * The shorter list is padded with zeros. So 6 against 6.0 is equal and passes, 6.1.1 against
     * 6.0 passes at the second part (1 > 0), and 5.9 fails at the first part. Null or blank
     * inputs, or any exception, give false.
     */
    public static boolean isVersionAtLeast(String candidate, String required) {
        if (candidate == null || candidate.isBlank() || required == null || required.isBlank()) return false;
        try {
            int[] candParts = parseVersionParts(candidate);
            int[] reqParts = parseVersionParts(required);

            int maxLen = Math.max(candParts.length, reqParts.length);
            for (int i = 0; i < maxLen; i++) {
                int c = (i < candParts.length) ? candParts[i] : 0;
                int r = (i < reqParts.length) ? reqParts[i] : 0;
                if (c > r) return true;
                if (c < r) return false;
            }
            return true; // Equal
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Drops one leading lowercase n or v, then splits on runs of non-digits. For example,
     * 'n7.1-static' gives [7, 1]. Tokens too large for an int are skipped, so the array gets
     * shorter instead of an exception being thrown. A string with no digits gives an empty array.
     */
    public static int[] parseVersionParts(String version) {
        String clean = version.trim();
        if (clean.startsWith("n") || clean.startsWith("v")) {
            clean = clean.substring(1);
        }
        String[] tokens = clean.split("[^0-9]+");
        List<Integer> nums = new ArrayList<>();
        for (String t : tokens) {
            if (!t.isEmpty()) {
                try {
                    nums.add(Integer.parseInt(t));
                } catch (NumberFormatException ignored) {}
            }
        }
        int[] res = new int[nums.size()];
        for (int i = 0; i < nums.size(); i++) {
            res[i] = nums.get(i);
        }
        return res;
    }
}
