/*
 * Detects the running machine once, when the class loads, and keeps the result in CURRENT; every
 * other member only reads those three fixed values. The OS and architecture come from the os.name
 * and os.arch system properties, and the C library from a look at /lib on Linux alone.
 */
package com.rennodor.analoglib.client.audio.nativeaudio;

import java.io.File;
import java.util.Locale;

/**
 * The operating system, processor architecture and C library of the running machine, which decide
 * the media programs' download addresses and file names.
 */
public final class NativePlatform {
    public enum OS { WINDOWS, MACOS, LINUX, UNKNOWN }

    public enum Arch { X86_64, ARM64, ARM32, UNKNOWN }

    public enum Libc { GLIBC, MUSL, UNKNOWN }

    public static final NativePlatform CURRENT = detect();

    private final OS os;
    private final Arch arch;
    private final Libc libc;

    private NativePlatform(OS os, Arch arch, Libc libc) {
        this.os = os;
        this.arch = arch;
        this.libc = libc;
    }

    private static NativePlatform detect() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        OS os = osName.startsWith("windows") ? OS.WINDOWS
                : osName.startsWith("mac") ? OS.MACOS
                : osName.startsWith("linux") ? OS.LINUX
                : OS.UNKNOWN;

        String archName = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // The ARM64 names are tested before the arm prefix, since arm64 also starts with arm and
        // would otherwise count as ARM32; an absent os.arch gives UNKNOWN.
        Arch arch = archName.equals("amd64") || archName.equals("x86_64") ? Arch.X86_64
                : archName.equals("aarch64") || archName.equals("arm64") ? Arch.ARM64
                : archName.startsWith("arm") ? Arch.ARM32
                : Arch.UNKNOWN;

        Libc libc = Libc.UNKNOWN;
        if (os == OS.LINUX) {
            // musl systems carry their dynamic loader as /lib/ld-musl-<arch>.so.1; glibc ones don't.
            String[] libs = new File("/lib").list((dir, name) -> name.startsWith("ld-musl-"));
            // If /lib can't be listed, list returns null and the system counts as glibc; outside
            // Linux the libc stays UNKNOWN.
            libc = libs != null && libs.length > 0 ? Libc.MUSL : Libc.GLIBC;
        }
        return new NativePlatform(os, arch, libc);
    }

    public OS getOs() {
        return os;
    }

    public Arch getArch() {
        return arch;
    }

    public Libc getLibc() {
        return libc;
    }

    public boolean isWindows() {
        return os == OS.WINDOWS;
    }
}
