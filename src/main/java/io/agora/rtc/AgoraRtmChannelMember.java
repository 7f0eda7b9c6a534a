/*
 * Stores the long passed in at construction and declares nothing more.
 */
package io.agora.rtc;

public class AgoraRtmChannelMember {
    private long cptr;

    public AgoraRtmChannelMember(long cptr){
        this.cptr = cptr;
    }
}
