/*
 * Turns a downloaded file into an executable at a destination path. extractArchive picks a method
 * from the file name's suffix. Zip files are streamed with java.util.zip. Tar files are unpacked
 * by the system tar command into a temporary directory, which is searched and then removed. Any
 * other file is copied unchanged. ensureExecutable prepares a file for running on non-Windows
 * systems by setting the execute bit and, on macOS, removing the quarantine attribute.
 */
package com.rennodor.analoglib.client.audio.nativeaudio.binary;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.client.audio.nativeaudio.NativePlatform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BinaryExtractor {
    private BinaryExtractor() {}

    /**
     * Maps a URL to an archive suffix that extractArchive recognises. .tgz is reported as .tar.gz,
     * and anything unrecognised, including null, as .zip. For example, a URL ending in -gpl.tar.xz
     * gives .tar.xz.
     */
    public static String getArchiveExtension(String url) {
        if (url == null) return ".zip";
        if (url.endsWith(".tar.xz")) return ".tar.xz";
        if (url.endsWith(".tar.gz") || url.endsWith(".tgz")) return ".tar.gz";
        return ".zip";
    }

    public static void extractArchive(Path archiveFile, String targetExecutableName, Path destination) throws IOException {
        // Only the archive's own file name is checked, case-insensitively, so FFMPEG.ZIP still
        // takes the zip path.
        String name = archiveFile.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) {
            extractExecutableFromZip(archiveFile, targetExecutableName, destination);
        } else if (name.endsWith(".tar.xz") || name.endsWith(".tar.gz") || name.endsWith(".tar") || name.endsWith(".tgz")) {
            extractExecutableFromTar(archiveFile, targetExecutableName, destination);
        } else {
            // Not an archive, so the downloaded file itself is treated as the executable.
            Files.copy(archiveFile, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies the first entry whose last path component equals the target name, at any depth, and
     * then stops. Throws if no entry matches.
     */
    public static void extractExecutableFromZip(Path zipFile, String targetFileName, Path destination) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Backslashes are normalised so entries stored with Windows separators still pass
                // the '/' test below.
                String name = entry.getName().replace('\\', '/');
                // The leading '/' prevents partial matches: with target ffmpeg.exe, bin/ffmpeg.exe
                // matches but bin/myffmpeg.exe does not.
                if (name.endsWith("/" + targetFileName) || name.equals(targetFileName)) {
                    Files.createDirectories(destination.getParent());
                    // The stream is positioned at this entry, so only that entry's bytes are
                    // written.
                    Files.copy(zis, destination, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }
        throw new IOException("Target executable " + targetFileName + " not found in zip archive " + zipFile);
    }

    /**
     * Relies on a tar executable on the PATH that can read the archive's compression. The target
     * is searched for in the whole extracted tree.
     */
    public static void extractExecutableFromTar(Path archiveFile, String targetExecutableName, Path destination) throws IOException {
        Path tempExtractDir = Files.createTempDirectory("analoglib_tar");
        try {
            // Output is discarded so a full pipe cannot stall the child process.
            Process process = new ProcessBuilder("tar", "-xf", archiveFile.toAbsolutePath().toString(), "-C", tempExtractDir.toAbsolutePath().toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();

            boolean finished = process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
            // When the wait times out, the || short-circuits, so exitValue is never called on a
            // still-running process.
            if (!finished || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IOException("Failed to extract tar archive (exit code: " + (finished ? process.exitValue() : "timed out") + ")");
            }

            // The first regular file with exactly this name anywhere in the tree is used.
            Path found = findFileRecursively(tempExtractDir, targetExecutableName);
            if (found == null) {
                throw new IOException("Target executable " + targetExecutableName + " is not found inside extracted tar archive " + archiveFile);
            }

            Files.createDirectories(destination.getParent());
            Files.copy(found, destination, StandardCopyOption.REPLACE_EXISTING);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Tar extraction was interrupted: ", e);
        } finally {
            // The temporary directory is removed on success, on failure and after an interrupt.
            deleteDirectoryRecursively(tempExtractDir);
        }
    }

    /**
     * Returns null instead of throwing when nothing matches. If there are several matches, the
     * walk order decides which is returned.
     */
    public static Path findFileRecursively(Path root, String targetName) throws IOException {
        try (java.util.stream.Stream<Path> stream = Files.walk(root)) {
            return stream.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().equals(targetName))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Reverse path order puts children before their parents, so each directory is already empty
     * when it is deleted. Every error, including the result of File::delete, is ignored.
     */
    public static void deleteDirectoryRecursively(Path dir) {
        try {
            if (Files.exists(dir)) {
                try (java.util.stream.Stream<Path> stream = Files.walk(dir)) {
                    stream.sorted(java.util.Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing on Windows. Elsewhere it sets the execute permission for all users, because
     * ownerOnly is false. Failures are only logged.
     */
    public static void ensureExecutable(Path file) {
        if (NativePlatform.CURRENT.isWindows()) return;
        try {
            File f = file.toFile();
            if (!f.canExecute()) {
                f.setExecutable(true, false);
            }
        } catch (Throwable t) {
            AnalogLib.LOGGER.warn("Failed to set executable bit on {}", file, t);
        }

        // Strips the quarantine attribute so macOS does not block the downloaded binary. Any
        // failure, a missing attribute included, is ignored, and the wait is capped at 5 seconds.
        if (NativePlatform.CURRENT.getOs() == NativePlatform.OS.MACOS) {
            try {
                Process p = new ProcessBuilder("xattr", "-d", "com.apple.quarantine", file.toAbsolutePath().toString())
                        .redirectErrorStream(true)
                        .start();
                p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Throwable ignored) {}
        }
    }
}
