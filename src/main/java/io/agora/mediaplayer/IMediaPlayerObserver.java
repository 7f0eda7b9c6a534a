package io.agora.mediaplayer;

/**
 * Player events, called from native code.
 */
public interface IMediaPlayerObserver {
    void onPlayerStateChanged(Constants.MediaPlayerState state, Constants.MediaPlayerError error);
}
