/*
 * Stores the long handed to its constructor and declares nothing else.
 */
package io.agora.rtc;

public class AgoraLogWriter {
    private long cptr;

    public AgoraLogWriter(long cptr){
        this.cptr = cptr;
    }
}
