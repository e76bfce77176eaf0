/*
 * Checks engine behaviour in a started client: typing esc pauses the native streamers with their
 * offset frozen and resumes them, the stop-all command ends every stream, and a playlist
 * resolver's first track is played. It borrows ActiveStreamImplTest's start method, API and
 * helpers.
 */
package com.rennodor.analoglib.client.audio;

import static com.rennodor.analoglib.TestGame.sourceGains;
import static com.rennodor.analoglib.client.audio.ActiveStreamImplTest.API;
import static com.rennodor.analoglib.client.audio.ActiveStreamImplTest.waitFor;
import static com.rennodor.analoglib.client.audio.ActiveStreamImplTest.wav;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.api.IActiveStream;
import com.rennodor.analoglib.client.audio.api.IPlaylistResolver.ResolvedTrack;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeRadioStreamer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine in the started client: game pause, /analoglib stop-all and the playlist resolver.
 */
class ClientAudioEngineTest {

	@BeforeAll
	static void startGame() {
		// Starts a fresh client on a new game directory and overwrites
		// ActiveStreamImplTest.gameDir, where wav then writes its files.
		ActiveStreamImplTest.startGame();
	}

	@Test
	void gamePausePausesAndResumesStreams() throws Exception {
		String file = wav("pause.wav", 8000);
		IActiveStream stream = API.playStaticStream(file, 1.0f, false);
		assertTrue(waitFor(() -> stream.getLoudness() > 0));
		// The streamer is picked by the file path it plays, so the offsets read below belong to
		// this stream.
		NativeRadioStreamer streamer = NativeRadioStreamer.getActiveStreamers().stream()
			.filter(s -> file.equals(s.getCurrentTrackUrl())).findFirst().orElseThrow();
		TestGame.type("esc");
		assertTrue(waitFor(streamer::isPaused));
		Thread.sleep(200);
		// Read 200 ms into the pause, then again 500 ms later; while paused the two readings must
		// match.
		long offset = streamer.getCurrentOffsetMs();
		Thread.sleep(500);
		assertEquals(offset, streamer.getCurrentOffsetMs());
		assertTrue(stream.isPlaying());
		// Streams started during the pause are heard at their gain once it ends.
		API.playStaticStream(file, 1.0f, false);
		API.playSpatialStream(file, 1.0f, false, new Vec3(2, 64, 0));
		TestGame.type("esc");
		assertTrue(waitFor(() -> !streamer.isPaused() && streamer.getCurrentOffsetMs() > offset));
		// The three streams of this test need sources, and none may still sit at gain 0 after the
		// resume.
		assertTrue(waitFor(() -> sourceGains().size() >= 3 && !sourceGains().contains(0.0f)), sourceGains().toString());
		API.stopAllStreams();
	}

	@Test
	void stopAllCommandStopsStreams() throws Exception {
		IActiveStream stream = API.playStaticStream(wav("stop.wav", 8000), 1.0f, false);
		assertTrue(waitFor(() -> stream.getLoudness() > 0));
		List<String> out = TestGame.type("/analoglib stop-all");
		// Success is recognised by the green ANSI colour code in the command's printed reply.
		assertTrue(out.stream().anyMatch(line -> line.contains(ChatFormatting.GREEN.ansi())), out.toString());
		assertFalse(stream.isPlaying());
		assertTrue(API.getActiveStreams().isEmpty());
	}

	@Test
	void resolverFirstTrackPlays() throws Exception {
		String first = wav("first.wav", 3000);
		ClientAudioEngine.setPlaylistResolver(url -> CompletableFuture.completedFuture(List.of(
			new ResolvedTrack(first, "First", 3000), new ResolvedTrack("missing.wav", "Second", 3000))));
		// The resolver set just before answers this address with two tracks, and the first, a real
		// file, must become audible.
		IActiveStream stream = API.playStaticStream("https://playlist.invalid/list", 1.0f, false);
		// Cleared at once so no later test sees this resolver.
		ClientAudioEngine.setPlaylistResolver(null);
		assertTrue(waitFor(() -> stream.getLoudness() > 0));
		stream.stop();
	}
}
