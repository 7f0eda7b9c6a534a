/*
 * Three callbacks, each passed the AgoraAudioDeviceManager involved, for volume, device state and
 * routing.
 */
package io.agora.rtc;

public interface IAudioDeviceManagerObserver {
    void onVolumeIndication(AgoraAudioDeviceManager agora_audio_device_manager, int volume);

    void onDeviceStateChanged(AgoraAudioDeviceManager agora_audio_device_manager);

    void onRoutingChanged(AgoraAudioDeviceManager agora_audio_device_manager, int routing);

}
