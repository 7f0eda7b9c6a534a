/*
 * Stores the long handed to its constructor and has no other members.
 */
package io.agora.rtc;

public class AgoraRtmpLocalUser {
    private long cptr;

    public AgoraRtmpLocalUser(long cptr){
        this.cptr = cptr;
    }

}
