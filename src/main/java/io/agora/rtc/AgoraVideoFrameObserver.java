/*
 * Creates native state in the constructor by storing native init's result in cptr, and destroy
 * calls native ndestroy and then zeroes cptr. The four query methods are native, take no arguments
 * and return int; unlike AgoraVideoFrameObserver2, no Java callback is stored.
 */
package io.agora.rtc;

public class AgoraVideoFrameObserver {
    private long cptr;

    public AgoraVideoFrameObserver(){
        this.cptr = this.init();
    }

    private native long init();

    private native void ndestroy();

    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }

    public native int getVideoPixelFormatPreference();

    public native int getRotationApplied();

    public native int getMirrorApplied();

    public native int throughTheInterface();
}
