/*
 * Holds only the long passed at construction and declares nothing else.
 */
package io.agora.rtc;

public class AgoraRtmpConn {
    private long cptr;

    public AgoraRtmpConn(long cptr){
        this.cptr = cptr;
    }

}
