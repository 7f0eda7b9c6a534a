/*
 * Returns 0 for every media packet, ignoring the bytes, length and PacketOptions.
 */
package io.agora.rtc;

public class DefaultMediaPacketReceiver implements IMediaPacketReceiver {
    @Override
    public int onMediaPacketReceived(AgoraMediaPacketReceiver source, byte[] packet, int length, PacketOptions packetOption) {
        return 0;
    }
}
