/*
 * Sends an ExternalVideoFrame through native send on a wrapper around a caller-supplied long.
 * destroy calls native ndestroy, then sets cptr to 0.
 */
package io.agora.rtc;

public class AgoraVideoFrameSender {
    private long cptr;

    public AgoraVideoFrameSender(long cp) {
        this.cptr = cp;
    }

    public native int send(ExternalVideoFrame externalVideoFrame);

    private native void ndestroy();

    public void destroy() {
        this.ndestroy();
        this.cptr = 0;

    }
}
