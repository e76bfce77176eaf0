package com.rennodor.analoglib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.lwjgl.openal.AL10;

/**
 * Starts the stand-in client for a test, as a player starts the game, on a new game directory.
 */
public final class TestGame {
	private TestGame() {}

	/**
	 * Starts the client (without its typed input) on a new temporary game directory, with the
	 * build's ffmpeg and the yt-dlp stand-in in the library's bin folder where asked.
	 */
	public static Path start(boolean ffmpeg, boolean ytDlp) {
		try {
			Path gameDir = Files.createTempDirectory("analoglib-game");
			if (ffmpeg) installFfmpeg(gameDir);
			if (ytDlp) installYtDlp(gameDir);
			Main.start(gameDir.toFile());
			return gameDir;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies the build's ffmpeg, with the libraries beside it, into the game's bin folder. */
	public static void installFfmpeg(Path gameDir) throws IOException {
		Path source = Path.of(System.getProperty("analoglib.test.ffmpeg")).getParent();
		Path bin = Files.createDirectories(gameDir.resolve("analoglib/bin"));
		try (Stream<Path> files = Files.list(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, bin.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/** Copies the yt-dlp stand-in into the game's bin folder. */
	public static void installYtDlp(Path gameDir) throws IOException {
		Path bin = Files.createDirectories(gameDir.resolve("analoglib/bin"));
		Path target = bin.resolve("yt-dlp");
		Files.copy(Path.of(System.getProperty("analoglib.test.ytdlp")), target, StandardCopyOption.REPLACE_EXISTING);
		target.toFile().setExecutable(true);
	}

	/** Types one line into the client and returns the lines it printed while handling it. */
	public static List<String> type(String line) {
		int before = Main.output().size();
		Main.type(line);
		List<String> all = Main.output();
		return all.subList(before, all.size());
	}

	/** A WAV file's bytes, 16-bit stereo at 44100 Hz and ms long, each frame's sample given for both channels. */
	public static byte[] wav(int ms, IntUnaryOperator sample) {
		int frames = 44100 * ms / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
			.put("data".getBytes()).putInt(frames * 4);
		for (int i = 0; i < frames; i++) {
			short s = (short) sample.applyAsInt(i);
			b.putShort(s).putShort(s);
		}
		return b.array();
	}

	/** The gain of every OpenAL source there is. */
	public static List<Float> sourceGains() {
		List<Float> gains = new ArrayList<>();
		for (int id = 1; id <= 1024; id++) {
			if (AL10.alIsSource(id)) gains.add(AL10.alGetSourcef(id, AL10.AL_GAIN));
		}
		return gains;
	}
}
