/*
 * Plays generated WAV files and unreachable addresses through one shared ClientAudioAPI in a
 * client started with ffmpeg and the test yt-dlp, then polls the active-stream list, loudness and
 * the OpenAL sources left over. ClientAudioEngineTest imports the API and the wav and waitFor
 * helpers and reuses the start method, which reassigns gameDir.
 */
package com.rennodor.analoglib.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.api.ClientAudioAPI;
import com.rennodor.analoglib.api.IActiveStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Streams played through ClientAudioAPI in the started client: looping, ending, loudness, failure.
 */
class ActiveStreamImplTest {
	static final ClientAudioAPI API = new ClientAudioAPI();
	static Path gameDir;

	@BeforeAll
	static void startGame() {
		gameDir = TestGame.start(true, true);
		TestGame.type("join");
	}

	/** Writes a 44.1 kHz 16-bit stereo WAV file of a loud square wave lasting ms. */
	static String wav(String name, int ms) throws Exception {
		// The square wave turns every 50 frames.
		return Files.write(gameDir.resolve(name), TestGame.wav(ms, i -> i / 50 % 2 == 0 ? 20000 : -20000)).toString();
	}

	/** Polls the condition for up to ten seconds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks 50 ms apart, about ten seconds in all; the loop stops early once the
		// condition holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	void loopingStreamPlaysOnWhileOnceStreamEnds() throws Exception {
		String file = wav("short.wav", 500);
		IActiveStream looping = API.playStaticStream(file, 1.0f, true);
		IActiveStream once = API.playStaticStream(file, 1.0f, false);
		assertTrue(waitFor(() -> !API.getActiveStreams().contains(once)));
		// The 500 ms file has by now run out several times over, so a loud looping stream shows it
		// restarted instead of ending.
		Thread.sleep(1500);
		assertTrue(waitFor(() -> looping.getLoudness() > 0.3f));
		// Compared as whole lists, so the check also fails on any extra stream, including one an
		// earlier test left playing.
		assertEquals(List.of(looping), List.copyOf(API.getActiveStreams()));
		looping.stop();
	}

	@Test
	void loudnessFollowsTheAudio() throws Exception {
		IActiveStream stream = API.playStaticStream(wav("loud.wav", 5000), 1.0f, false);
		assertTrue(waitFor(() -> stream.getLoudness() > 0.3f));
		stream.stop();
		assertEquals(0.0f, stream.getLoudness());
	}

	@Test
	void failingAddressLeavesTheList() throws Exception {
		// Port 1 on localhost serves as an address that cannot be reached, failing as the missing
		// file does.
		IActiveStream page = API.playStaticStream("http://localhost:1/page", 1.0f, false);
		IActiveStream file = API.playStaticStream(gameDir.resolve("missing.wav").toString(), 1.0f, false);
		assertTrue(waitFor(() -> !API.getActiveStreams().contains(page) && !API.getActiveStreams().contains(file)));
		// sourceGains lists every OpenAL source that exists, so an empty list means the failed
		// streams released theirs.
		assertTrue(waitFor(() -> TestGame.sourceGains().isEmpty()));
	}

	@Test
	void endedStreamsFreeTheirSources() throws Exception {
		String file = wav("end.wav", 300);
		IActiveStream spatial = API.playSpatialStream(file, 1.0f, false, new Vec3(2, 64, 0));
		IActiveStream stat = API.playStaticStream(file, 1.0f, false);
		assertTrue(waitFor(() -> !spatial.isPlaying() && !stat.isPlaying()));
		assertTrue(waitFor(() -> TestGame.sourceGains().isEmpty()));
	}

	@Test
	void aSpatialStreamMovedWhileItPlaysQueuesEachChunkOnceInOrder() throws Exception {
		// Each frame's sample counts the frames, so a chunk queued twice or skipped breaks the count.
		String file = Files.write(gameDir.resolve("count.wav"), TestGame.wav(2000, i -> i % 30000)).toString();
		AtomicInteger heard = new AtomicInteger();
		AtomicBoolean inOrder = new AtomicBoolean(true);
		// The filter gets float samples interleaved by channel; stepping by channels reads each
		// frame's first channel, and times 32768 restores the stored count, so frame 123 arrives
		// as 123/32768 and rounds back to 123.
		IActiveStream stream = API.playSpatialStream(file, 1.0f, false, new Vec3(2, 64, 0), (samples, channels, rate) -> {
			for (int i = 0; i < samples.length; i += channels) {
				if (Math.round(samples[i] * 32768) != heard.getAndIncrement() % 30000) inOrder.set(false);
			}
		});
		while (stream.isPlaying()) {
			stream.updatePosition(new Vec3(2, 64, 0), Vec3.ZERO);
		}
		assertTrue(inOrder.get());
		// 2000 ms at 44100 frames a second is 88200 frames, each heard exactly once.
		assertEquals(88200, heard.get());
	}
}
