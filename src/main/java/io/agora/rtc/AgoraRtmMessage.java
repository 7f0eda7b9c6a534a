/*
 * Keeps just the long its constructor receives and has no methods.
 */
package io.agora.rtc;

public class AgoraRtmMessage {
    private long cptr;

    public AgoraRtmMessage(long cptr){
        this.cptr = cptr;
    }
}
