/*
 * Sends media packet bytes with a length and PacketOptions; AgoraService accepts it for both audio
 * and video packet tracks.
 */
package io.agora.rtc;

public class AgoraMediaPacketSender {
    private long cptr;

    public AgoraMediaPacketSender(long cptr){
        this.cptr = cptr;
    }

    public native int send(byte[] data, int length, PacketOptions options);

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
