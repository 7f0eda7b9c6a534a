/*
 * Holds only the long given to its constructor and nothing else.
 */
package io.agora.rtc;

public class AgoraRtmChannelAttributes {
    private long cptr;

    public AgoraRtmChannelAttributes(long cptr){
        this.cptr = cptr;
    }
}
