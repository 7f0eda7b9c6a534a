/*
 * Sends encoded video bytes plus an EncodedVideoFrameInfo through native send, on a wrapper around
 * a caller-supplied long. destroy calls native ndestroy, then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraVideoEncodedImageSender {
    private long cptr;
    public AgoraVideoEncodedImageSender(long cp){
        this.cptr = cp;
    }

    public native int send(byte[] mesage, int encodedVideoLength, EncodedVideoFrameInfo encodedVideoFrameInfo);

    private native void ndestroy();

    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }
}
