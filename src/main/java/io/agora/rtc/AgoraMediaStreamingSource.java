/*
 * Keeps the long its constructor receives and declares no other members.
 */
package io.agora.rtc;

public class AgoraMediaStreamingSource {

    private long cptr;

    public AgoraMediaStreamingSource(long cptr){
        this.cptr = cptr;
    }
}
