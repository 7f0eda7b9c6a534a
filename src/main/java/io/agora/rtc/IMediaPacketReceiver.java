package io.agora.rtc;

/**
 * Receives the media packets of a remote track; length counts the bytes of packet used.
 */
public interface IMediaPacketReceiver {
    int onMediaPacketReceived(AgoraMediaPacketReceiver source, byte[] packet, int length, PacketOptions packetOption);
}
