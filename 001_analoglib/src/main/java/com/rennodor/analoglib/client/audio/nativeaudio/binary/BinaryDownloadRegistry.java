/*
 * Builds fixed-order lists of download URLs for the yt-dlp and FFmpeg binaries that match the OS,
 * CPU architecture and libc reported by NativePlatform.CURRENT. Each URL is a release base joined
 * to a file name for that platform. For FFmpeg, platform combinations without a known build
 * produce an empty list.
 */
package com.rennodor.analoglib.client.audio.nativeaudio.binary;

import com.rennodor.analoglib.client.audio.nativeaudio.NativePlatform;

import java.util.ArrayList;
import java.util.List;

public final class BinaryDownloadRegistry {
    /**
     * Release base prefixes. A platform-specific asset name is appended to each one to form a full
     * URL.
     */
    private static final String YTDLP_OFFICIAL_BASE = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";
    private static final String YTDLP_NIGHTLY_BASE = "https://github.com/yt-dlp/yt-dlp-nightly-builds/releases/latest/download/";
    private static final String BTBN_FFMPEG_BASE = "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/";

    private BinaryDownloadRegistry() {}

    /**
     * The URL from the first base comes first. The same file name under the second base is added
     * as a second entry, except for .zip assets. For example, Linux on ARM32 maps to a .zip name,
     * so the list has one URL; Linux on x86_64 with glibc gets two.
     */
    public static List<String> getYtDlpDownloadUrls() {
        NativePlatform platform = NativePlatform.CURRENT;
        String filename = getYtDlpBinaryName(platform);
        if (filename == null) return List.of();
        List<String> urls = new ArrayList<>(2);
        urls.add(YTDLP_OFFICIAL_BASE + filename);
        // Zipped assets are only fetched from the first base.
        if (!filename.endsWith(".zip")) {
            urls.add(YTDLP_NIGHTLY_BASE + filename);
        }
        return urls;
    }

    /**
     * Picks the yt-dlp asset name. On Linux, musl and glibc get separate names for ARM64 and for
     * any architecture other than ARM32, while ARM32 gets one zipped build whatever the libc. Any
     * OS not listed falls back to the bare name.
     */
    private static String getYtDlpBinaryName(NativePlatform platform) {
        return switch (platform.getOs()) {
            case WINDOWS -> platform.getArch() == NativePlatform.Arch.ARM64 ? "yt-dlp_arm64.exe" : "yt-dlp.exe";
            case MACOS -> "yt-dlp_macos";
            case LINUX -> {
                if (platform.getArch() == NativePlatform.Arch.ARM64) {
                    yield platform.getLibc() == NativePlatform.Libc.MUSL ? "yt-dlp_musllinux_aarch64" : "yt-dlp_linux_aarch64";
                } else if (platform.getArch() == NativePlatform.Arch.ARM32) {
                    yield "yt-dlp_linux_armv7l.zip";
                } else {
                    yield platform.getLibc() == NativePlatform.Libc.MUSL ? "yt-dlp_musllinux" : "yt-dlp_linux";
                }
            }
            default -> "yt-dlp";
        };
    }

    /**
     * Appends URLs in a fixed order for each platform. Windows or macOS on architectures other
     * than the listed ones, Linux with any libc other than GLIBC, and every other OS leave the
     * list empty. The entries are .zip or .tar.xz archives, not bare executables.
     */
    public static List<String> getFfmpegDownloadUrls() {
        NativePlatform platform = NativePlatform.CURRENT;
        List<String> list = new ArrayList<>();

        switch (platform.getOs()) {
            case WINDOWS -> {
                if (platform.getArch() == NativePlatform.Arch.X86_64) {
                    list.add("https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip");
                    // Two more archives from the shared base, the master build and then the 7.1
                    // build, after the first entry.
                    list.add(BTBN_FFMPEG_BASE + "ffmpeg-master-latest-win64-gpl.zip");
                    list.add(BTBN_FFMPEG_BASE + "ffmpeg-n7.1-latest-win64-gpl-7.1.zip");
                } else if (platform.getArch() == NativePlatform.Arch.ARM64) {
                    list.add(BTBN_FFMPEG_BASE + "ffmpeg-master-latest-winarm64-gpl.zip");
                    list.add(BTBN_FFMPEG_BASE + "ffmpeg-n7.1-latest-winarm64-gpl-7.1.zip");
                }
            }
            case MACOS -> {
                if (platform.getArch() == NativePlatform.Arch.ARM64) {
                    list.add("https://ffmpeg.martin-riedl.de/redirect/latest/macos/arm64/release/ffmpeg.zip");
                    list.add("https://ffmpeg.martin-riedl.de/redirect/latest/macos/arm64/snapshot/ffmpeg.zip");
                } else if (platform.getArch() == NativePlatform.Arch.X86_64) {
                    list.add("https://evermeet.cx/ffmpeg/getrelease/zip");
                }
            }
            case LINUX -> {
                // Only glibc Linux is covered, so musl systems get no FFmpeg URL.
                if (platform.getLibc() == NativePlatform.Libc.GLIBC) {
                    if (platform.getArch() == NativePlatform.Arch.X86_64) {
                        list.add(BTBN_FFMPEG_BASE + "ffmpeg-master-latest-linux64-gpl.tar.xz");
                        list.add(BTBN_FFMPEG_BASE + "ffmpeg-n7.1-latest-linux64-gpl-7.1.tar.xz");
                    } else if (platform.getArch() == NativePlatform.Arch.ARM64) {
                        list.add(BTBN_FFMPEG_BASE + "ffmpeg-master-latest-linuxarm64-gpl.tar.xz");
                        list.add(BTBN_FFMPEG_BASE + "ffmpeg-n7.1-latest-linuxarm64-gpl-7.1.tar.xz");
                    }
                }
            }
            default -> {}
        }

        return list;
    }
}
