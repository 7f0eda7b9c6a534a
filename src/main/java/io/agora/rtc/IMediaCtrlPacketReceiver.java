package io.agora.rtc;

/**
 * Receives media-control packets another user sent to this one or to all; remoteUid is the
 * sender's numeric uid.
 */
public interface IMediaCtrlPacketReceiver {
    int onMediaCtrlPacketReceived(AgoraMediaCtrlPacketReceiver receiver, int remoteUid, byte[] mediaCtrlPacket, int length);
}
