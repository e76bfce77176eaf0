package com.rennodor.analoglib.client.audio.nativeaudio;

import com.rennodor.analoglib.client.audio.nativeaudio.binary.BinaryDownloadRegistry;
import com.rennodor.analoglib.client.audio.nativeaudio.binary.BinaryExtractor;
import com.rennodor.analoglib.client.audio.nativeaudio.binary.BinaryVersionVerifier;
import com.rennodor.analoglib.config.AnalogLibConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Finds ffmpeg and yt-dlp, and installs or updates them in the library's own bin folder.
 */
public final class NativeMediaBinaryManager {

    /**
     * The two programs the library runs, with what tells a usable copy apart and where to get one.
     */
    public enum Program {
        FFMPEG("ffmpeg"),
        YT_DLP("yt-dlp");

        private final String name;

        Program(String name) {
            this.name = name;
        }

        String fileName() {
            return NativePlatform.CURRENT.isWindows() ? name + ".exe" : name;
        }

        boolean isSufficient(String path) {
            return this == FFMPEG ? BinaryVersionVerifier.isFfmpegSufficient(path) : BinaryVersionVerifier.isYtDlpSufficient(path);
        }

        String foundPath() {
            return this == FFMPEG ? getFfmpegPath() : getYtDlpPath();
        }

        String customPath() {
            return this == FFMPEG ? AnalogLibConfig.Client.customFfmpegPath : AnalogLibConfig.Client.customYtDlpPath;
        }

        List<String> downloadUrls() {
            return this == FFMPEG ? BinaryDownloadRegistry.getFfmpegDownloadUrls() : BinaryDownloadRegistry.getYtDlpDownloadUrls();
        }
    }

    // Probing starts both programs, so the answer is kept until an install or update changes the
    // bin folder, or the custom paths it was found with change.
    private static String cachedKey;
    private static String ffmpegPath;
    private static String ytDlpPath;

    private NativeMediaBinaryManager() {}

    public static Path getBinDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("analoglib").resolve("bin");
    }

    public static synchronized String getFfmpegPath() {
        refresh();
        return ffmpegPath;
    }

    public static synchronized String getYtDlpPath() {
        refresh();
        return ytDlpPath;
    }

    private static void refresh() {
        String key = Program.FFMPEG.customPath() + File.pathSeparator + Program.YT_DLP.customPath();
        if (!key.equals(cachedKey)) {
            String searchPath = System.getenv().getOrDefault("PATH", "");
            ffmpegPath = find(Program.FFMPEG, searchPath);
            ytDlpPath = find(Program.YT_DLP, searchPath);
            cachedKey = key;
        }
    }

    private static synchronized void forgetPaths() {
        cachedKey = null;
    }

    /**
     * The first sufficient copy of the custom path, the bin folder's program and those in the
     * folders of the search path.
     */
    static String find(Program program, String searchPath) {
        List<Path> candidates = new ArrayList<>();
        String custom = program.customPath();
        if (custom != null && !custom.isBlank()) candidates.add(Path.of(custom));
        candidates.add(getBinDir().resolve(program.fileName()));
        for (String dir : searchPath.split(File.pathSeparator)) {
            if (!dir.isEmpty()) candidates.add(Path.of(dir, program.fileName()));
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && program.isSufficient(candidate.toString())) {
                return candidate.toString();
            }
        }
        return null;
    }

    /**
     * Off the client thread, installs each program that is not found; completes with true once
     * both are there.
     */
    public static CompletableFuture<Boolean> installMissing(Consumer<String> progress) {
        return runInBackground(() -> {
            boolean ok = true;
            for (Program program : Program.values()) {
                if (program.foundPath() != null) {
                    progress.accept(program.name + " is already installed at " + program.foundPath());
                } else {
                    ok &= install(program, program.downloadUrls(), progress);
                }
            }
            return ok;
        });
    }

    /**
     * Off the client thread, downloads again the programs in the bin folder; those found
     * elsewhere are left alone.
     */
    public static CompletableFuture<Boolean> triggerSelfUpdate(Consumer<String> progress) {
        return runInBackground(() -> {
            boolean ok = true;
            for (Program program : Program.values()) {
                if (Files.exists(getBinDir().resolve(program.fileName()))) {
                    ok &= install(program, program.downloadUrls(), progress);
                } else if (program.foundPath() != null) {
                    progress.accept(program.name + " at " + program.foundPath() + " is not managed by AnalogLib and was left alone.");
                } else {
                    progress.accept(program.name + " is not installed; /analoglib install sets it up.");
                }
            }
            progress.accept(ok ? "Update finished." : "Update failed; the installed programs were kept.");
            return ok;
        });
    }

    private static CompletableFuture<Boolean> runInBackground(Supplier<Boolean> task) {
        return CompletableFuture.supplyAsync(task, runnable -> {
            Thread thread = new Thread(runnable, "AnalogLib-Installer");
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Tries each address in turn until one gives a program that verifies, which then replaces the
     * one in the bin folder.
     */
    public static boolean install(Program program, List<String> urls, Consumer<String> progress) {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        Path target = getBinDir().resolve(program.fileName());
        // The new copy is checked beside the old one, where the libraries it may need also live.
        Path candidate = getBinDir().resolve("download-" + program.fileName());
        for (String url : urls) {
            Path tempDir = null;
            try {
                progress.accept("Downloading " + program.name + " from " + url);
                tempDir = Files.createTempDirectory("analoglib_download");
                // Every ffmpeg address is an archive; a yt-dlp address is the program itself
                // unless it is a zip.
                String extension = program == Program.FFMPEG ? BinaryExtractor.getArchiveExtension(url) : url.endsWith(".zip") ? ".zip" : "";
                Path download = tempDir.resolve(program.name + extension);
                HttpResponse<Path> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(download));
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP status " + response.statusCode());
                }

                progress.accept("Extracting " + program.name);
                Files.createDirectories(getBinDir());
                BinaryExtractor.extractArchive(download, program.fileName(), candidate);
                BinaryExtractor.ensureExecutable(candidate);

                progress.accept("Verifying " + program.name);
                if (!program.isSufficient(candidate.toString())) {
                    throw new IOException("the downloaded program does not run or is too old");
                }
                Files.move(candidate, target, StandardCopyOption.REPLACE_EXISTING);
                forgetPaths();
                progress.accept("Installed " + program.name + " at " + target);
                return true;
            } catch (Exception e) {
                progress.accept("Download from " + url + " failed: " + (e.getMessage() != null ? e.getMessage() : e));
                try {
                    Files.deleteIfExists(candidate);
                } catch (Exception ignored) {}
            } finally {
                if (tempDir != null) BinaryExtractor.deleteDirectoryRecursively(tempDir);
            }
        }
        progress.accept("Could not download " + program.name + ": no download address worked.");
        return false;
    }
}
