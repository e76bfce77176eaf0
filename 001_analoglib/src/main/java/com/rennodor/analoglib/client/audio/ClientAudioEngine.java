package com.rennodor.analoglib.client.audio;

import com.rennodor.analoglib.AnalogLib;
import com.rennodor.analoglib.client.audio.api.IPlaylistResolver;
import com.rennodor.analoglib.client.audio.api.IRadioStreamer;
import com.rennodor.analoglib.client.audio.engine.PauseStateManager;
import com.rennodor.analoglib.client.audio.engine.StreamSessionManager;
import com.rennodor.analoglib.client.audio.nativeaudio.NativeRadioStreamer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Client audio engine: follows the game pause, stops every stream on request and expands
 * playlist addresses through the caller's resolver.
 */
public class ClientAudioEngine {
	/** How long resolveUrl waits for the playlist resolver. */
	private static final long RESOLVE_TIMEOUT_SECONDS = 15;
	private static final PauseStateManager PAUSE_STATE = new PauseStateManager();
	private static final StreamSessionManager SESSIONS = new StreamSessionManager();
	/** Streamers already paused when the game paused, such as those on standby; they stay paused. */
	private static final Set<IRadioStreamer> PAUSED_BEFORE_GAME = ConcurrentHashMap.newKeySet();
	private static volatile IPlaylistResolver playlistResolver;

	/**
	 * Pauses every playing streamer when the game pauses, and resumes them when it resumes.
	 */
	public static void checkPauseState() {
		PAUSE_STATE.checkPauseState(() -> {
			for (NativeRadioStreamer streamer : NativeRadioStreamer.getActiveStreamers()) {
				if (streamer.isPaused()) {
					PAUSED_BEFORE_GAME.add(streamer);
				} else {
					// A streamer that is not playing ignores the pause.
					streamer.pause();
				}
			}
		}, pauseDuration -> {
			// Every other streamer resumes, also one started during the pause, which began paused.
			for (NativeRadioStreamer streamer : NativeRadioStreamer.getActiveStreamers()) {
				if (!PAUSED_BEFORE_GAME.contains(streamer)) {
					streamer.resume();
				}
			}
			PAUSED_BEFORE_GAME.clear();
			// Time spent paused does not count toward the standby expiry.
			SESSIONS.adjustStandbyForPauseDuration(pauseDuration);
		});
	}

	/**
	 * @return True while the game is paused.
	 */
	public static boolean isGamePaused() {
		return PAUSE_STATE.isGamePaused();
	}

	/**
	 * Stops every streamer and clears the session state.
	 * @param trigger What asked for the stop, for the log.
	 * @param deactivate Passed on to the session manager.
	 */
	public static void stopAll(String trigger, boolean deactivate) {
		AnalogLib.LOGGER.info("[AUDIO-ENGINE] Stopping all streams (trigger: {})", trigger);
		for (NativeRadioStreamer streamer : NativeRadioStreamer.getActiveStreamers()) {
			streamer.stop();
		}
		SESSIONS.stopAll(trigger, deactivate);
	}

	/**
	 * Sets the caller's resolver that expands playlist addresses.
	 * @param resolver The resolver, or null for none.
	 */
	public static void setPlaylistResolver(IPlaylistResolver resolver) {
		playlistResolver = resolver;
	}

	/**
	 * Resolves an address to the one to play.
	 * @param url The address given by the caller.
	 * @return The first track of the resolver's result, else the address unchanged.
	 */
	public static String resolveUrl(String url) {
		IPlaylistResolver resolver = playlistResolver;
		if (resolver == null || url == null) return url;
		try {
			List<IPlaylistResolver.ResolvedTrack> tracks = resolver.resolve(url).get(RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (tracks != null && !tracks.isEmpty() && tracks.get(0).url() != null) {
				return tracks.get(0).url();
			}
		} catch (Exception e) {
			AnalogLib.LOGGER.warn("[AUDIO-ENGINE] Playlist resolving failed for {}: {}", url, e.toString());
		}
		return url;
	}
}
