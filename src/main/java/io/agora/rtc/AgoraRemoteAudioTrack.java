/*
 * Wraps a native remote audio track whose handle the caller supplies; the handle goes to the
 * AgoraAudioTrack base and is also kept here for this class's statistics, state and receiver
 * calls.
 */
package io.agora.rtc;

/**
 * Has no destroy method.
 */
public class AgoraRemoteAudioTrack extends AgoraAudioTrack {

    /**
     * Holds the same value that the constructor passes to super.
     */
    private long cptr;

    public AgoraRemoteAudioTrack(long cptr){
        super(cptr);
        this.cptr = cptr;
    }

    /**
     * Each result is paired with destroyStatistics.
     */
    public native RemoteAudioTrackStats getStatistics();
    public native void destroyStatistics(RemoteAudioTrackStats stats);
    public native int getState();
    public native int registerMediaPacketReceiver(AgoraMediaPacketReceiver receiver);
    public native int unregisterMediaPacketReceiver(AgoraMediaPacketReceiver receiver);
}
