/*
 * Keeps the long given to its constructor and nothing else.
 */
package io.agora.rtc;

public class AgoraFileUploaderService {
    private long cptr;

    public AgoraFileUploaderService(long cptr){
        this.cptr = cptr;
    }
}
