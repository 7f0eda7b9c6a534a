/*
 * Holds a caller-supplied long; no method here acts on it.
 */
package io.agora.rtc;

public class AgoraVideoSink {
    private long cptr;
    public AgoraVideoSink(long cp) {
        this.cptr = cp;
    }
}
