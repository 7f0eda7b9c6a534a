/*
 * Holds a long passed in by the caller; no method here acts on it.
 */
package io.agora.rtc;

public class AgoraVideoBeautyFilter {
    private long cptr;
    public AgoraVideoBeautyFilter(long cp) {
        this.cptr = cp;
    }
}
