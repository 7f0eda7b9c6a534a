package io.agora.rtc2.gl;

import io.agora.base.internal.video.EglBase;

/**
 * Stand-in for the engine's provider of shared EGL contexts (no EGL here): the one local context
 * that capturers create their textures in.
 */
public class EglBaseProvider {
    private static final EglBaseProvider INSTANCE = new EglBaseProvider();

    private final EglBase.Context mLocalContext = new EglBase.Context() {
    };

    public static EglBaseProvider instance() {
        return INSTANCE;
    }

    public EglBase.Context getLocalEglBaseContext() {
        return mLocalContext;
    }
}
