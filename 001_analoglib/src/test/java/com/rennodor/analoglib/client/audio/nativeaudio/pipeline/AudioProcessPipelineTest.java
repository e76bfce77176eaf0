/*
 * Plays a 1000 ms 440 Hz WAV through streamers from NativeAudioLoader.getStreamer() in a started
 * client, from a file path, a file URL, a local web page that yt-dlp resolves and addresses that
 * fail, timing playback and reading the position each track ends at. Further tests read durations,
 * check that two emitters of one streamer stay within about 25 ms of each other and that dropping
 * one frees its source, and that stopping during a slow filter call leaves no OpenAL source
 * behind.
 */
package com.rennodor.analoglib.client.audio.nativeaudio.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennodor.analoglib.TestGame;
import com.rennodor.analoglib.client.audio.api.IRadioStreamer;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeAudioLoader;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeRadioStreamer;
import com.rennodor.analoglib.client.audio.openal.OpenALAudioSource;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Streams through NativeAudioLoader.getStreamer() in the started client: ffmpeg from the build,
 * the yt-dlp stand-in, OpenAL's null device playing in real time.
 */
class AudioProcessPipelineTest {
    private static Path gameDir;
    private static String wav;
    /**
     * Base address of the local server; any path but /tone.wav gets a page linking to tone.wav.
     */
    private static String site;

    @BeforeAll
    static void startGameAndSite() throws Exception {
        gameDir = TestGame.start(true, true);
        byte[] tone = tone(1000);
        wav = gameDir.resolve("tone.wav").toString();
        Files.write(Path.of(wav), tone);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/tone.wav") ? tone : "<html><body><audio src=\"tone.wav\"></audio></body></html>".getBytes(StandardCharsets.UTF_8);
            // /missing still sends the page body, but with status 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A WAV file of a 440 Hz tone, 16-bit stereo at 44100 Hz. */
    private static byte[] tone(int ms) {
        return TestGame.wav(ms, i -> (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
    }

    /** Plays the address; the track's end gives the playback position then, an error its message. */
    private static CompletableFuture<Object> play(IRadioStreamer streamer, String url, long offsetMs) {
        CompletableFuture<Object> end = new CompletableFuture<>();
        streamer.start();
        // Callbacks are set before playTrack so they are in place when the track ends or fails;
        // whichever fires first completes the future.
        streamer.setOnTrackEnd(() -> end.complete(streamer.getCurrentOffsetMs()));
        streamer.setOnError(end::complete);
        streamer.playTrack(url, offsetMs);
        return end;
    }

    private static Object playToEnd(String url, long offsetMs) throws Exception {
        // Each call takes a streamer from getStreamer and waits at most 20 s for its end or error.
        return play(NativeAudioLoader.getStreamer(), url, offsetMs).get(20, TimeUnit.SECONDS);
    }

    @Test
    void aFilePlaysInRealTimeFromTheStartAndFromAnOffsetToItsEnd() throws Exception {
        IRadioStreamer streamer = NativeAudioLoader.getStreamer();
        long started = System.nanoTime();
        // 1000 ms is 44100 frames, filling 22 chunks of 2048 frames; 22 × 2048 = 45056 frames is
        // about 1022 ms, inside the 1000 to 1100 range.
        long end = (Long) play(streamer, wav, 0).get(20, TimeUnit.SECONDS);
        // A 1000 ms file must take more than 900 ms, so it plays in real time rather than as fast
        // as it decodes.
        assertTrue(System.nanoTime() - started > TimeUnit.MILLISECONDS.toNanos(900));
        // The position counts whole chunks of about 46 ms, so the end lies a little past 1000 ms.
        assertTrue(end >= 1000 && end < 1100, "ended at " + end);
        // The same streamer's next track starts at its own offset, not where the last one ended.
        started = System.nanoTime();
        // From 600 ms only 400 ms remain, hence the 300 ms lower bound on the wait.
        end = (Long) play(streamer, "file://" + wav, 600).get(20, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - started > TimeUnit.MILLISECONDS.toNanos(300));
        assertTrue(end >= 1000 && end < 1100, "ended at " + end);
    }

    @Test
    void aWebPagePlaysTheMediaItLinksToThroughYtDlp() throws Exception {
        // The page holds no audio itself; yt-dlp reaches tone.wav through it, so the end must
        // match the file's.
        Object end = playToEnd(site + "page", 0);
        assertTrue(end instanceof Long l && l >= 1000 && l < 1100, String.valueOf(end));
    }

    @Test
    void aMissingFileAndAPageWithoutMediaReachTheErrorCallback() throws Exception {
        assertTrue(playToEnd(gameDir.resolve("missing.wav").toString(), 0) instanceof String);
        // A 404 page must reach the error callback with a message naming yt-dlp; the missing file
        // only needs to give a message.
        assertTrue(String.valueOf(playToEnd(site + "missing", 0)).contains("yt-dlp"));
    }

    @Test
    void fetchDurationTellsTheLengthOfAFileAndAPageAndZeroWhereItCant() throws Exception {
        IRadioStreamer streamer = NativeAudioLoader.getStreamer();
        for (String url : List.of(wav, site + "page", gameDir.resolve("missing.wav").toString())) {
            CompletableFuture<Long> duration = new CompletableFuture<>();
            streamer.fetchDuration(url, duration::complete);
            assertEquals(url.contains("missing") ? 0L : 1000L, duration.get(20, TimeUnit.SECONDS), url);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void twoEmittersPlayInStepAndRetainingOneStopsTheOther() throws Exception {
        IRadioStreamer streamer = NativeAudioLoader.getStreamer();
        streamer.start();
        streamer.addOrUpdateEmitter("a", 3, 0, 0, 1f, 1f, true, 16, 1f, 0.1f, null);
        streamer.addOrUpdateEmitter("b", -3, 0, 0, 1f, 1f, true, 16, 1f, 0.1f, null);
        CompletableFuture<Object> end = play(streamer, wav, 0);
        Thread.sleep(400);
        // The emitters map is private, so it is read by reflection to reach each emitter's OpenAL
        // source.
        Field field = NativeRadioStreamer.class.getDeclaredField("emitters");
        field.setAccessible(true);
        Map<Object, OpenALAudioSource> emitters = (Map<Object, OpenALAudioSource>) field.get(streamer);
        OpenALAudioSource a = emitters.get("a");
        OpenALAudioSource b = emitters.get("b");
        synchronized (streamer) {
            // The frame now heard: the first queued chunk's start plus the offset into the queue.
            long frameA = (a.nextChunkToQueue - AL10.alGetSourcei(a.sourceId, AL10.AL_BUFFERS_QUEUED)) * 2048 + AL10.alGetSourcei(a.sourceId, AL11.AL_SAMPLE_OFFSET);
            long frameB = (b.nextChunkToQueue - AL10.alGetSourcei(b.sourceId, AL10.AL_BUFFERS_QUEUED)) * 2048 + AL10.alGetSourcei(b.sourceId, AL11.AL_SAMPLE_OFFSET);
            // After 400 ms over 4000 frames, about 90 ms, must have been heard, and the two
            // emitters may differ by under 1100 frames, about 25 ms.
            assertTrue(frameA > 4000 && Math.abs(frameA - frameB) < 1100, frameA + " / " + frameB);
        }
        streamer.retainEmitters(List.of("a"));
        assertFalse(streamer.hasEmitter("b"));
        assertEquals(-1, b.sourceId);
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(a.sourceId, AL10.AL_SOURCE_STATE));
        assertTrue(end.get(20, TimeUnit.SECONDS) instanceof Long);
    }

    @Test
    void stopWhileTheWorkerFillsTheEmittersLeavesNoSource() throws Exception {
        // sourceGains counts every OpenAL source, so this count is the baseline stop must return
        // to.
        int sources = TestGame.sourceGains().size();
        IRadioStreamer streamer = NativeAudioLoader.getStreamer();
        CountDownLatch filling = new CountDownLatch(1);
        streamer.start();
        // Emitter a comes before b in the emitters' order; its filter, slow once, keeps the worker
        // filling the emitters while stop runs.
        streamer.addOrUpdateEmitter("a", 3, 0, 0, 1f, 1f, true, 16, 1f, 0.1f, (samples, channels, rate) -> {
            // Only the first call waits 300 ms: it opens the latch, and every later call finds the
            // count at zero and returns at once.
            if (filling.getCount() == 0) return;
            filling.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        });
        streamer.addOrUpdateEmitter("b", -3, 0, 0, 1f, 1f, true, 16, 1f, 0.1f, null);
        play(streamer, wav, 0);
        // The latch opens once the worker is inside a's filter, so stop below runs while b is
        // still to be filled.
        assertTrue(filling.await(10, TimeUnit.SECONDS));
        streamer.stop();
        // 500 ms outlasts the 300 ms filter call, so the worker has left it before the sources are
        // counted.
        Thread.sleep(500);
        assertEquals(sources, TestGame.sourceGains().size());
    }
}
