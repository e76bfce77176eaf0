package com.rennodor.analoglib.client.audio.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface provided by the consumer to let the audio engine
 * expand playlist URLs into individual resolved tracks.
 */
public interface IPlaylistResolver {
    
    /**
     * One resolved track as reported by the resolver; the engine does not check the url, title or
     * duration values.
     */
    record ResolvedTrack(String url, String title, long duration) {}

    /**
     * Resolves a playlist URL into a list of tracks.
     * Returns a CompletableFuture to allow non-blocking async resolution.
     */
    CompletableFuture<List<ResolvedTrack>> resolve(String playlistUrl);
}
