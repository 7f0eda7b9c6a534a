package io.agora.rtc.utils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Small helpers the VAD classes share.
 */
public class Utils {
    /**
     * The bytes from the buffer's position to its limit. The position is left where it was, so the
     * same frame can be read again (VAD, then its dump).
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static void checkDirectoryExistsOrCreate(String path) {
        new File(path).mkdirs();
    }
}
