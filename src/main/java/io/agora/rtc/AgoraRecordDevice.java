/*
 * Recording device made by AgoraAudioDeviceManager.createRecordingDeviceSource and turned into a
 * track by AgoraService.createRecordingDeviceAudioTrack. It inits, starts or stops recording, and
 * registers audio frame observers.
 */
package io.agora.rtc;

public class AgoraRecordDevice {
    private long cptr;

    private IAudioFrameObserver _AudioFrameObserver;

    public AgoraRecordDevice(long cptr){
        this.cptr = cptr;
    }

    public native int audioDeviceInitRecording();
    public native int startRecording();
    public native int stopRecording();
    public native int registerAudioFrameObserver(IAudioFrameObserver observer);
    public native int unregisterAudioFrameObserver(IAudioFrameObserver observer);

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
