/*
 * Callback contract for a media player source; every method gets the AgoraMediaPlayerSource it
 * concerns, and DefaultAgoraMediaPlayerSourceObserver implements each one as a no-op.
 */
package io.agora.rtc;

public interface IAgoraMediaPlayerSourceObserver {
    void onPlayerSourceStateChanged(AgoraMediaPlayerSource agora_media_player, int state, int ec);

    void onPositionChanged(AgoraMediaPlayerSource agora_media_player, long position_ms);

    void onPlayerEvent(AgoraMediaPlayerSource agora_media_player, int playerEvent);

    void onMetaData(AgoraMediaPlayerSource agora_media_player, byte[] data, int length);

    void onCompleted(AgoraMediaPlayerSource agora_media_player);
}
