/*
 * Holds only the long passed in at construction and nothing more.
 */
package io.agora.rtc;

public class AgoraMediaRelayService {

    private long cptr;

    public AgoraMediaRelayService(long cptr){
        this.cptr = cptr;
    }
}
