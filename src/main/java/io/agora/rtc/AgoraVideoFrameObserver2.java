/*
 * Pairs a Java IVideoFrameObserver2 with native state. The constructor stores the callback before
 * calling native init and keeping its result; destroy calls native ndestroy, then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraVideoFrameObserver2 {
    private long cptr;

    private native long init();
    private IVideoFrameObserver2 _VideoFrameObserver2;

    public AgoraVideoFrameObserver2(IVideoFrameObserver2 videoFrameObserver2){
        this._VideoFrameObserver2 = videoFrameObserver2;
        this.cptr = this.init();
    }

    private native void ndestroy();

    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }

}
