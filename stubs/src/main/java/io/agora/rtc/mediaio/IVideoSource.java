package io.agora.rtc.mediaio;

/**
 * Stand-in for the client engine's custom video source interface (the engine is not here): the
 * engine hands the source its frame consumer when it takes it, starts it, and stops and disposes
 * of it when it lets it go.
 */
public interface IVideoSource {
    boolean onInitialize(IVideoFrameConsumer consumer);

    boolean onStart();

    void onStop();

    void onDispose();
}
