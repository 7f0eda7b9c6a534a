/*
 * Sends encoded audio frames, a byte array with its length and frame info, through a native method
 * on its long.
 */
package io.agora.rtc;

public class AgoraAudioEncodedFrameSender {
    private long cptr;

    public AgoraAudioEncodedFrameSender(long cptr){
        this.cptr = cptr;
    }

    public native int send(byte[] data, int len, EncodedAudioFrameInfo info);

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
