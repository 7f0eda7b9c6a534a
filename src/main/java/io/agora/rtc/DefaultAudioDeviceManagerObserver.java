/*
 * Empty implementation of every IAudioDeviceManagerObserver callback, letting a subclass override
 * only the volume, device-state or routing events it cares about.
 */
package io.agora.rtc;

public class DefaultAudioDeviceManagerObserver implements IAudioDeviceManagerObserver {
    @Override
    public void onVolumeIndication(AgoraAudioDeviceManager agora_audio_device_manager, int volume) {

    }

    @Override
    public void onDeviceStateChanged(AgoraAudioDeviceManager agora_audio_device_manager) {

    }

    @Override
    public void onRoutingChanged(AgoraAudioDeviceManager agora_audio_device_manager, int routing) {

    }
}
