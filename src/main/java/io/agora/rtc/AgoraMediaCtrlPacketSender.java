/*
 * Sends control packet bytes with an explicit length, either to one peer id or as a broadcast.
 */
package io.agora.rtc;

public class AgoraMediaCtrlPacketSender {
    private long cptr;

    public AgoraMediaCtrlPacketSender(long cptr){
        this.cptr = cptr;
    }

    public native int sendPeer(String peerId, byte[] data, int length);
    public native int sendBroadcast(byte[] data, int length);
}
