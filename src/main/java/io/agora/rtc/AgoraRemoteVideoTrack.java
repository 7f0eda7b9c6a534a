/*
 * Remote video track that reports state, statistics and track info, and registers encoded image
 * and media packet receivers. The statistics and track info objects each go back through their own
 * destroy method.
 */
package io.agora.rtc;

public class AgoraRemoteVideoTrack {
    private long cptr;

    private IMediaPacketReceiver _MediaPacketReceiver;

    public AgoraRemoteVideoTrack(long cptr){
        this.cptr = cptr;
    }


    public native RemoteVideoTrackStats getStatistics();
    public native void destroyStatistics(RemoteVideoTrackStats stats);
    public native int getState();
    public native VideoTrackInfo getTrackInfo();
    public native void destroyTrackInfo(VideoTrackInfo trackInfo);
    public native int registerVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver);
    public native int unregisterVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver);
    /**
     * Takes the IMediaPacketReceiver interface directly, not the AgoraMediaPacketReceiver wrapper.
     */
    public native int registerMediaPacketReceiver(IMediaPacketReceiver receiver);
    public native int unregisterMediaPacketReceiver(IMediaPacketReceiver receiver);

}
