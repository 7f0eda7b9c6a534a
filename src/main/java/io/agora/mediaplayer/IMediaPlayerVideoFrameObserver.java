package io.agora.mediaplayer;

/**
 * Receives the player's decoded video frames from native code.
 */
public interface IMediaPlayerVideoFrameObserver {
}
