/*
 * Keeps the long passed at construction and has no other members.
 */
package io.agora.rtc;

public class AgoraRtmChannel {
    private long cptr;

    public AgoraRtmChannel(long cptr){
        this.cptr = cptr;
    }
}
