/*
 * Holds a caller-supplied long; no method here acts on it.
 */
package io.agora.rtc;

public class AgoraVideoFrameMemoryPool {
    private long cptr;

    public AgoraVideoFrameMemoryPool(long cp){
        this.cptr = cp;
    }
}
