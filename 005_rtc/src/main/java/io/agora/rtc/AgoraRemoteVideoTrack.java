/*
 * Native-backed handle for a remote video track that holds only the long given at construction.
 * Statistics and track info come back as objects with paired destroy calls, and encoded-image and
 * media-packet receivers are unregistered by passing the same instance that was registered.
 */
package io.agora.rtc;

public class AgoraRemoteVideoTrack {
    private long cptr;

    public AgoraRemoteVideoTrack(long cptr) {
        this.cptr = cptr;
    }

    public native RemoteVideoTrackStats getStatistics();

    public native void destroyStatistics(RemoteVideoTrackStats stats);

    public native int getState();

    public native VideoTrackInfo getTrackInfo();

    public native void destroyTrackInfo(VideoTrackInfo info);

    public native int registerVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver);

    public native int unregisterVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver);

    public native int registerMediaPacketReceiver(AgoraMediaPacketReceiver packetReceiver);

    public native int unregisterMediaPacketReceiver(AgoraMediaPacketReceiver packetReceiver);


}
