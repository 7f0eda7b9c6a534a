/*
 * Sends encoded audio frames through native calls keyed by cptr, which destroy releases once and
 * then sets to 0.
 */
package io.agora.rtc;

class AgoraAudioEncodedFrameSender {
    private long cptr;

    public AgoraAudioEncodedFrameSender(long cptr) {
        this.cptr = cptr;
    }

    public int sendEncodedAudioFrame(byte[] data, EncodedAudioFrameInfo info) {
        // Null or empty data, or a null info, returns -1 without reaching native code.
        if (data == null || data.length == 0 || info == null) {
            return -1;
        }
        return nativeSend(cptr, data, data.length, info);
    }

    public synchronized void destroy(){
        if (cptr != 0) {
           nativeDestroy(cptr);
            cptr = 0;
        }
    }

    private native void nativeDestroy(long cptr);
    private native int nativeSend(long cptr, byte[] data, int length, EncodedAudioFrameInfo info);
}
