/*
 * Receives control packets and returns 0 without reading the byte array or its length.
 */
package io.agora.rtc;

public class DefaultMediaCtrlPacketReceiver implements IMediaCtrlPacketReceiver {
    @Override
    public int onMediaCtrlPacketReceived(AgoraMediaCtrlPacketReceiver receiver, int remoteUid, byte[] mediaCtrlPacket, int length) {
        return 0;
    }
}
