package io.agora.mediaplayer;

/**
 * Receives the player's decoded audio frames from native code.
 */
public interface IMediaPlayerAudioFrameObserver {
}
