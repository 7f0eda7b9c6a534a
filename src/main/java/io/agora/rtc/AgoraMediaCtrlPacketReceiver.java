/*
 * Wraps an IMediaCtrlPacketReceiver for AgoraLocalUser.registerMediaControlPacketReceiver. The
 * receiver is stored before native init() supplies cptr, so it is already set when init runs.
 */
package io.agora.rtc;

public class AgoraMediaCtrlPacketReceiver {
    private long cptr;
    private IMediaCtrlPacketReceiver _MediaCtrlPacketReceiver;

    public AgoraMediaCtrlPacketReceiver(IMediaCtrlPacketReceiver receiver){
        this._MediaCtrlPacketReceiver = receiver;
        this.cptr = init();
    }

    private native long init();

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
