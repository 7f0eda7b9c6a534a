/*
 * No-op IAgoraMediaPlayerSourceObserver: each callback has an empty body, so a subclass can
 * override only the state, position, event, metadata or completion callbacks it needs.
 */
package io.agora.rtc;

public class DefaultAgoraMediaPlayerSourceObserver implements IAgoraMediaPlayerSourceObserver {
    @Override
    public void onPlayerSourceStateChanged(AgoraMediaPlayerSource agora_media_player, int state, int ec) {

    }

    @Override
    public void onPositionChanged(AgoraMediaPlayerSource agora_media_player, long position_ms) {

    }

    @Override
    public void onPlayerEvent(AgoraMediaPlayerSource agora_media_player, int playerEvent) {

    }

    @Override
    public void onMetaData(AgoraMediaPlayerSource agora_media_player, byte[] data, int length) {

    }

    @Override
    public void onCompleted(AgoraMediaPlayerSource agora_media_player) {

    }
}
