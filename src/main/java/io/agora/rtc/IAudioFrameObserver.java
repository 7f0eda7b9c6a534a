/*
 * Four audio frame callbacks, each given the AgoraLocalUser and an AudioFrame and returning an
 * int; only the before-mixing one also gets a uid.
 */
package io.agora.rtc;

public interface IAudioFrameObserver {
    int onRecordAudioFrame(AgoraLocalUser agora_local_user, AudioFrame frame);

    int onPlaybackAudioFrame(AgoraLocalUser agora_local_user, AudioFrame frame);

    int onMixedAudioFrame(AgoraLocalUser agora_local_user, AudioFrame frame);

    int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser agora_local_user, int uid, AudioFrame frame);

}
