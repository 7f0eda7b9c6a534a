package io.agora.mediaplayer;

/**
 * A media source the app supplies instead of a url (MediaPlayer.openWithCustomSource); native code
 * reads it.
 */
public interface IMediaPlayerCustomDataProvider {
}
