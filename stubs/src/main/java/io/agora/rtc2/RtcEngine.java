package io.agora.rtc2;

import android.content.Context;

/**
 * Stand-in for the client engine of the rtc2 API (its native library is not here): only what the
 * cloud spatial audio engine uses. create() makes an engine with a non-zero native handle, and
 * loadExtension loads an extension library the way the engine does.
 */
public class RtcEngine {
    private static long sNextHandle = 1;

    private final long mNativeHandle;

    private RtcEngine() {
        synchronized (RtcEngine.class) {
            mNativeHandle = sNextHandle++;
        }
    }

    /**
     * Refuses a missing context or app id, as the engine does.
     */
    public static synchronized RtcEngine create(Context context, String appId) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and app id are needed");
        }
        return new RtcEngine();
    }

    /**
     * Loads lib{name}.so; false when it cannot be loaded.
     */
    public static boolean loadExtension(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public long getNativeHandle() {
        return mNativeHandle;
    }
}
