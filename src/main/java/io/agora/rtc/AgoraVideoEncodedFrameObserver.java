/*
 * Links a Java IVideoEncodedFrameObserver to native state. The constructor stores the callback,
 * then keeps native init's result in cptr; destroy calls native ndestroy and then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraVideoEncodedFrameObserver {
    private long cptr;

    private native long init();
    private IVideoEncodedFrameObserver _VideoEncodedFrameObserver;

    public AgoraVideoEncodedFrameObserver(IVideoEncodedFrameObserver frameObserver){
        // Assigned before init runs, so the callback field is already set when the native side
        // first sees this object.
        this._VideoEncodedFrameObserver = frameObserver;
        this.cptr = this.init();
    }

    private native void ndestroy();
    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }
}
