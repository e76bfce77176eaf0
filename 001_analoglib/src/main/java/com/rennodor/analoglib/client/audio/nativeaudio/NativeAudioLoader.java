package com.rennodor.analoglib.client.audio.nativeaudio;

import com.rennodor.analoglib.client.audio.api.IRadioStreamer;

/**
 * Tells whether the media programs are there, and hands out streamers once they are.
 */
public final class NativeAudioLoader {
    private NativeAudioLoader() {}

    /**
     * True when ffmpeg is found, so streams can be decoded; yt-dlp is needed only for web pages.
     */
    public static boolean isInstalled() {
        return NativeMediaBinaryManager.getFfmpegPath() != null;
    }

    /**
     * True when ffmpeg or yt-dlp is not found.
     */
    public static boolean isMissing() {
        return NativeMediaBinaryManager.getFfmpegPath() == null || NativeMediaBinaryManager.getYtDlpPath() == null;
    }

    /**
     * A new streamer, or null while ffmpeg is missing.
     */
    public static IRadioStreamer getStreamer() {
        return isInstalled() ? new NativeRadioStreamer() : null;
    }
}
