/*
 * Adjusts and reads playout volume, and attaches or detaches AgoraAudioSink objects, passing
 * AudioSinkWants on attach, all through native methods.
 */
package io.agora.rtc;

public class AgoraAudioTrack {
    private long cptr;

    public AgoraAudioTrack(long cptr){
        this.cptr = cptr;
    }

    public native int adjustPlayoutVolume(int volume);
    public native int getPlayoutVolume(Out volumeOut);
    public native int addAudioSink(AgoraAudioSink sinkObserver, AudioSinkWants wants);
    public native int removeAudioSink(AgoraAudioSink sinkObserver);
}
