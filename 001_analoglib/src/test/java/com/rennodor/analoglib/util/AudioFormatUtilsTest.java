/*
 * Checks that resolveLocalPath turns file: addresses, with one or three slashes, into plain paths
 * and returns other addresses unchanged.
 */
package com.rennodor.analoglib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AudioFormatUtilsTest {
    @Test
    void fileUrlsBecomeUnixOrDrivePathsAndOtherAddressesStay() {
        assertEquals("/home/a.mp3", AudioFormatUtils.resolveLocalPath("file:///home/a.mp3"));
        assertEquals("/home/a.mp3", AudioFormatUtils.resolveLocalPath("file:/home/a.mp3"));
        // With a drive letter the leading slash is dropped, giving C:/music/a.mp3.
        assertEquals("C:/music/a.mp3", AudioFormatUtils.resolveLocalPath("file:///C:/music/a.mp3"));
        assertEquals("https://example.com/a.mp3", AudioFormatUtils.resolveLocalPath("https://example.com/a.mp3"));
    }
}
