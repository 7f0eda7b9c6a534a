/*
 * Holds an IMediaPacketReceiver and gets cptr from native init() after storing it, so the receiver
 * is already set when init runs.
 */
package io.agora.rtc;

public class AgoraMediaPacketReceiver {
    private long cptr;
    private IMediaPacketReceiver _MediaPacketReceiver;

    public AgoraMediaPacketReceiver(IMediaPacketReceiver receiver){
        this._MediaPacketReceiver = receiver;
        this.cptr = init();
    }

    private native long init();

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
