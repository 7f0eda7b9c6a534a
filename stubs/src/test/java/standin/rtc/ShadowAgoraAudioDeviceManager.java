/*
 * Keeps microphone volume, microphone mute, speaker volume and speaker mute at indexes 0 to 3 of
 * one array, starting at 255, 0, 255, 0; each accepted set is reported to the registered observer.
 */
package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native audio device manager behind AgoraAudioDeviceManager: recording devices,
 * and microphone and speaker volume (0..255) and mute, read back through Out holders; each change
 * is told to the IAudioDeviceManagerObserver field it sets on register.
 */
@Implements(value = AgoraAudioDeviceManager.class, isInAndroidSdk = false)
public class ShadowAgoraAudioDeviceManager extends NativeShadow {
    private final int[] settings = {255, 0, 255, 0};

    private int set(int which, int value, int max) {
        ShadowAgoraAudioDeviceManager manager = self();
        if (null == manager || value < 0 || value > max) {
            return RtcEngine.INVALID;
        }
        manager.settings[which] = value;
        IAudioDeviceManagerObserver observer = RtcEngine.field(real, "_AudioDeviceManagerObserver");
        if (null != observer) {
            observer.onDeviceStateChanged((AgoraAudioDeviceManager) real);
        }
        return RtcEngine.OK;
    }

    private int get(int which, Out<Integer> out) {
        ShadowAgoraAudioDeviceManager manager = self();
        if (null == manager || null == out) {
            return RtcEngine.INVALID;
        }
        out.set(manager.settings[which]);
        return RtcEngine.OK;
    }

    @Implementation
    protected AgoraRecordDevice createRecordingDeviceSource(String device_id) {
        return null == self() || null == device_id ? null
                : (AgoraRecordDevice) RtcEngine.create(AgoraRecordDevice.class, ShadowAgoraRecordDevice.class).real;
    }

    @Implementation
    protected int setMicrophoneVolume(int volume) {
        return set(0, volume, 255);
    }

    @Implementation
    protected int getMicrophoneVolume(Out<Integer> volume) {
        return get(0, volume);
    }

    @Implementation
    protected int setMicrophoneMute(int on) {
        return set(1, on, 1);
    }

    @Implementation
    protected int getMicrophoneMute(Out<Integer> mute) {
        return get(1, mute);
    }

    @Implementation
    protected int setSpeakerVolume(int volume) {
        return set(2, volume, 255);
    }

    @Implementation
    protected int getSpeakerVolume(Out<Integer> volume) {
        return get(2, volume);
    }

    @Implementation
    protected int setSpeakerMute(int on) {
        return set(3, on, 1);
    }

    @Implementation
    protected int getSpeakerMute(Out<Integer> mute) {
        return get(3, mute);
    }

    @Implementation
    protected int registerObserver(IAudioDeviceManagerObserver observer) {
        return null == observer ? RtcEngine.INVALID : register("_AudioDeviceManagerObserver", observer);
    }

    @Implementation
    protected int unregisterObserver(IAudioDeviceManagerObserver observer) {
        return null == observer ? RtcEngine.INVALID : unregister("_AudioDeviceManagerObserver", observer);
    }
}
