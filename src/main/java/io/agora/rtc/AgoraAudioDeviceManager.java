/*
 * Exposes an audio device manager whose device source creation, microphone and speaker volume and
 * mute, and observer registration are all native methods, while destroy releases it once through
 * ndestroy.
 */
package io.agora.rtc;

public class AgoraAudioDeviceManager {
    private long cptr;

    public AgoraAudioDeviceManager(long cptr) {
        this.cptr = cptr;
    }

    public synchronized void destroy() {
        if (cptr != 0) {
            ndestroy();
            // Zeroing cptr turns a repeat destroy into a no-op; the method is synchronized so two
            // threads cannot both pass the check.
            cptr = 0;
        }
    }

    private native void ndestroy();

    public native AgoraRecordDevice createRecordingDeviceSource(String device_id);

    public native int setMicrophoneVolume(int volume);

    public native int getMicrophoneVolume(Out<Integer> volume);

    public native int setSpeakerVolume(int volume);

    public native int getSpeakerVolume(Out<Integer> volume);

    public native int setMicrophoneMute(int on);

    public native int getMicrophoneMute(Out<Integer> mute);

    public native int setSpeakerMute(int on);

    public native int getSpeakerMute(Out<Integer> mute);

    public native int registerObserver(IAudioDeviceManagerObserver observer);

    public native int unregisterObserver(IAudioDeviceManagerObserver observer);

    private IAudioDeviceManagerObserver _AudioDeviceManagerObserver;
}
