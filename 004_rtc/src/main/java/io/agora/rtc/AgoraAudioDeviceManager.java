/*
 * Audio device manager wrapper that keeps the long it was built with and works only through native
 * methods. It creates AgoraRecordDevice objects by id, sets and reads microphone and speaker
 * volume and mute, and registers observers.
 */
package io.agora.rtc;

public class AgoraAudioDeviceManager {
    private long cptr;

    private IAudioDeviceManagerObserver _AudioDeviceManagerObserver;

    public AgoraAudioDeviceManager(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    /**
     * Runs ndestroy while cptr still holds its value, then resets the field to zero.
     */
    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native AgoraRecordDevice createRecordingDeviceSource(String id);
    public native int setMicrophoneVolume(int volume);
    public native int getMicrophoneVolume(Out volumeOut);
    public native int setSpeakerVolume(int volume);
    public native int getSpeakerVolume(Out volumeOut);
    public native int setMicrophoneMute(int mute);
    public native int getMicrophoneMute(Out muteOut);
    public native int setSpeakerMute(int mute);
    public native int getSpeakerMute(Out muteOut);
    public native int registerObserver(IAudioDeviceManagerObserver observer);
    public native int unregisterObserver(IAudioDeviceManagerObserver observer);
}
