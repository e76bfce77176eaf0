package com.rennodor.analoglib.util;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * Shared utility methods for audio format detection and classification.
 */
public final class AudioFormatUtils {

    private AudioFormatUtils() {}

    /**
     * File extensions recognised as audio formats.
     * Includes .m3u8 because it is the extension for an HLS playlist manifest.
     */
    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            ".mp3", ".ogg", ".wav", ".flac", ".aac", ".m4a", ".opus", ".m3u8");


    /**
     * Checks if the given string ends with a recognised audio file extension.
     *
     * @param name a filename, URL, or path; may be {@code null}
     * @return {@code true} if the string ends with a known audio extension
     */
    public static boolean isAudioExtension(String name) {
        // A null name is not an audio file.
        if (name == null) return false;
        // Matching ignores case, so ".MP3" and ".mp3" are both accepted; Locale.ROOT avoids
        // locale-specific lowercasing.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Heuristic check for direct media URLs that can be passed straight to
     * FFmpeg without a yt-dlp resolution step.
     * <p>
     * A URL is considered direct if it:
     * <ul>
     *     <li>Starts with {@code file:} or is an absolute Unix path ({@code /…}), or</li>
     *     <li>Begins with a Windows drive letter ({@code C:\}), or</li>
     *     <li>Ends with a known audio extension (from {@link #AUDIO_EXTENSIONS}), or</li>
     *     <li>Contains {@code /audio/} in the path</li>
     * </ul>
     *
     * @param url a URL or local path; may be {@code null}
     * @return {@code true} if FFmpeg should be able to consume this URL directly
     */
    public static boolean isDirectMediaUrl(String url) {
        if (url == null || url.isBlank()) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // A second character of ':' catches drive letters such as "C:\" or "C:/"; the length check
        // needs at least three characters, so "C:" alone does not match.
        if (url.startsWith("file:") || url.startsWith("/") || (url.length() > 2 && url.charAt(1) == ':')) {
            return true;
        }
        if (isAudioExtension(lower)) {
            return true;
        }
        // Any URL whose path contains "/audio/" counts as direct, even without an audio extension.
        return lower.contains("/audio/");
    }

    /**
     * Normalizes a local file URL to a raw filesystem path.
     * <p>
     * Strips {@code file:///} or {@code file:/} prefixes.  Leaves http/https
     * URLs unchanged.
     *
     * @param url a file URL or raw path
     * @return the raw path, or the original if not a file URL; empty for {@code null}
     */
    public static String resolveLocalPath(String url) {
        if (url == null) return "";
        String path;
        if (url.startsWith("file:///")) path = url.substring(7);
        else if (url.startsWith("file:/")) path = url.substring(5);
        else return url;
        // "file:/home/a.mp3" becomes "/home/a.mp3", keeping the Unix path's leading slash, while
        // "file:///C:/a.mp3" becomes "C:/a.mp3", as a Windows drive path has no slash before it.
        return path.length() > 2 && path.charAt(2) == ':' ? path.substring(1) : path;
    }

    /**
     * Checks whether a given URL or path string refers to a local file.
     *
     * @param pathOrUrl can be a {@code file:} URL, raw path, or http URL
     * @return {@code true} if it is a {@code file:} URL or a path that exists on the local filesystem
     */
    public static boolean isLocalFile(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isBlank()) return false;
        // Any file: URL counts as local without checking that the file exists.
        if (pathOrUrl.startsWith("file:")) return true;

        // Check if the raw path is a real file on disk
        try {
            // An invalid path or a denied access check returns false instead of throwing.
            return new File(pathOrUrl).exists();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
