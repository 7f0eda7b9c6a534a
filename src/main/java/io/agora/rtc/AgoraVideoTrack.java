/*
 * Adds or removes an AgoraVideoRenderer through native calls that return int, passing the type
 * argument through unchanged.
 */
package io.agora.rtc;

public class AgoraVideoTrack {
    private long cptr;

    public AgoraVideoTrack(long cp) {
        this.cptr = cp;
    }

    public native int addRenderer(AgoraVideoRenderer videoRenderer, int type);

    public native int removeRenderer(AgoraVideoRenderer videoRenderer, int type);
}
