/*
 * Implements every IAudioFrameObserver callback by returning 0 and leaving the AudioFrame
 * untouched; a subclass overrides just the record, playback, mixed or per-user stage it needs.
 */
package io.agora.rtc;

public class DefaultAudioFrameObserver implements IAudioFrameObserver {
    @Override
    public int onRecordAudioFrame(AgoraLocalUser user, AudioFrame audioFrame) {
        return 0;
    }

    @Override
    public int onPlaybackAudioFrame(AgoraLocalUser user, AudioFrame audioFrame) {
        return 0;
    }

    @Override
    public int onMixedAudioFrame(AgoraLocalUser user, AudioFrame audioFrame) {
        return 0;
    }

    @Override
    public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser user, int uid, AudioFrame audioFrame) {
        return 0;
    }
}
