package io.agora.base.internal.video;

/**
 * Stand-in for the engine's EGL wrapper (no EGL here): only its context type, which texture frames
 * carry to say what GL context their texture lives in.
 */
public interface EglBase {
    interface Context {
    }
}
