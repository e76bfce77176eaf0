/*
 * Covers finding and downloading the media programs. A client started without them shows the
 * install prompt; a local HTTP server then serves ffmpeg as a zip after a 404 and as a tar.xz,
 * yt-dlp as a bare file and an outdated script, and the status command and path getters must name
 * the installed files. find is checked for its order, custom path, bin folder, then each
 * search-path entry, skipping outdated programs, and ffmpeg's version rules are checked on scripts
 * printing a version line.
 */
package com.rennodor.analoglib.client.audio.nativeaudio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeMediaBinaryManager.Program;
import com.rennodor.analoglib.client.audio.nativeaudio.binary.BinaryVersionVerifier;
import com.rennodor.analoglib.config.AnalogLibConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Finding the media programs in their order, and installing them from a server on this machine
 * as a new user would, with /analoglib telling the state before and after.
 */
class NativeMediaBinaryManagerTest {
    static Path gameDir;
    /**
     * The game's analoglib/bin folder, where TestGame puts programs and install writes them.
     */
    static Path bin;

    @BeforeAll
    static void startGame() {
        gameDir = TestGame.start(false, false);
        bin = gameDir.resolve("analoglib/bin");
        TestGame.type("join");
    }

    /** A program that answers with the given line, as the media programs tell their version. */
    static Path script(Path dir, String name, String line) throws IOException {
        Path file = Files.createDirectories(dir).resolve(name);
        // A shell script, so these tests need /bin/sh.
        Files.writeString(file, "#!/bin/sh\necho '" + line + "'\n");
        file.toFile().setExecutable(true);
        return file;
    }

    @Test
    void statusThenInstallFromZipTarXzAndBareProgramPastFailingAddresses() throws Exception {
        String status = String.join("\n", TestGame.type("/analoglib"));
        assertTrue(status.contains("are not installed") && status.contains("[click: /analoglib install]"), status);
        // The build's ffmpeg needs its libraries beside it; a static build would not.
        TestGame.installFfmpeg(gameDir);
        // Keeps the libraries copied beside it but removes ffmpeg itself, so the installs below
        // must supply it.
        Files.delete(bin.resolve("ffmpeg"));
        Path ffmpeg = Path.of(System.getProperty("analoglib.test.ffmpeg"));
        Path served = Files.createTempDirectory("served");
        // Placed under build/bin, which the tar below packs; the zip uses the same entry path, so
        // both archives hold the program two folders deep.
        Files.copy(ffmpeg, Files.createDirectories(served.resolve("build/bin")).resolve("ffmpeg"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("ffmpeg.zip")))) {
            zip.putNextEntry(new ZipEntry("build/bin/ffmpeg"));
            Files.copy(ffmpeg, zip);
        }
        // Runs the system tar; exit code 0 means ffmpeg.tar.xz was written beside build.
        assertEquals(0, new ProcessBuilder("tar", "-cJf", "ffmpeg.tar.xz", "build").directory(served.toFile()).start().waitFor());
        Files.copy(Path.of(System.getProperty("analoglib.test.ytdlp")), served.resolve("yt-dlp"));
        // Prints an old yt-dlp version, served to show that an outdated download is refused.
        script(served, "old", "2020.01.01");

        // Port 0 lets the system pick a free port, read back below for the base address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path minus its leading slash names a file under served; anything else
            // gets 404 with no body.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        List<String> lines = new ArrayList<>();

        // none.zip does not exist, so the first address fails with 404 and the install goes on to
        // the zip.
        assertTrue(NativeMediaBinaryManager.install(Program.FFMPEG, List.of(base + "none.zip", base + "ffmpeg.zip"), lines::add));
        assertTrue(lines.contains("Download from " + base + "none.zip failed: HTTP status 404"), lines.toString());
        // Removed again so the tar.xz install starts with no ffmpeg in place.
        Files.delete(bin.resolve("ffmpeg"));
        assertTrue(NativeMediaBinaryManager.install(Program.FFMPEG, List.of(base + "ffmpeg.tar.xz"), lines::add));
        assertTrue(NativeMediaBinaryManager.install(Program.YT_DLP, List.of(base + "yt-dlp"), lines::add));
        assertEquals(bin.resolve("ffmpeg").toString(), NativeMediaBinaryManager.getFfmpegPath());
        assertEquals(bin.resolve("yt-dlp").toString(), NativeMediaBinaryManager.getYtDlpPath());
        assertFalse(NativeAudioLoader.isMissing());
        status = String.join("\n", TestGame.type("/analoglib"));
        assertTrue(status.contains(bin.resolve("ffmpeg").toString()) && status.contains(bin.resolve("yt-dlp").toString()), status);

        // An outdated download is no better than none: the installed program stays.
        byte[] installed = Files.readAllBytes(bin.resolve("yt-dlp"));
        assertFalse(NativeMediaBinaryManager.install(Program.YT_DLP, List.of(base + "none", base + "old"), lines::add));
        assertEquals("Could not download yt-dlp: no download address worked.", lines.get(lines.size() - 1));
        assertArrayEquals(installed, Files.readAllBytes(bin.resolve("yt-dlp")));
        // No file named download-yt-dlp may remain in bin after the refused install.
        assertFalse(Files.exists(bin.resolve("download-yt-dlp")));
        server.stop(0);
    }

    @Test
    void customPathThenBinFolderThenSearchPathPassingOverOutdatedOnes() throws IOException {
        Path dir = Files.createTempDirectory("order");
        // Every script prints the minimum yt-dlp version, so all three pass the version check at
        // first.
        String newest = BinaryVersionVerifier.MIN_YTDLP_VERSION;
        Path custom = script(dir.resolve("custom"), "yt-dlp", newest);
        Path inBin = script(bin, "yt-dlp", newest);
        Path onPath = script(dir.resolve("path"), "yt-dlp", newest);
        // The first search-path entry names a folder that is never created, so find must pass over
        // it.
        String searchPath = dir.resolve("empty") + File.pathSeparator + onPath.getParent();

        AnalogLibConfig.Client.customYtDlpPath = custom.toString();
        assertEquals(custom.toString(), NativeMediaBinaryManager.find(Program.YT_DLP, searchPath));
        // Each overwrite with an old version makes find fall through to the next place.
        script(custom.getParent(), "yt-dlp", "2020.01.01");
        assertEquals(inBin.toString(), NativeMediaBinaryManager.find(Program.YT_DLP, searchPath));
        script(bin, "yt-dlp", "2020.01.01");
        assertEquals(onPath.toString(), NativeMediaBinaryManager.find(Program.YT_DLP, searchPath));
        script(onPath.getParent(), "yt-dlp", "2020.01.01");
        assertNull(NativeMediaBinaryManager.find(Program.YT_DLP, searchPath));
        // Reset because the config field is static and read by later tests.
        AnalogLibConfig.Client.customYtDlpPath = "";
    }

    @Test
    void ffmpegVersionRules() throws IOException {
        Path dir = Files.createTempDirectory("versions");
        assertTrue(BinaryVersionVerifier.isFfmpegSufficient(script(dir, "git", "ffmpeg version N-118000-g1a2b3c Copyright").toString()));
        assertTrue(BinaryVersionVerifier.isFfmpegSufficient(script(dir, "new", "ffmpeg version n7.1 Copyright").toString()));
        assertFalse(BinaryVersionVerifier.isFfmpegSufficient(script(dir, "old", "ffmpeg version n5.1.2 Copyright").toString()));
        assertTrue(BinaryVersionVerifier.isFfmpegSufficient(script(dir, "unparsable", "ffmpeg development build").toString()));
    }
}
