/*
 * Unlike the other handles in this package, it creates its own native object: the constructor
 * stores what init returns, and destroy calls ndestroy before setting cptr to 0.
 */
package io.agora.rtc;

public class AgoraVideoFrameObserver {
    private long cptr;
    public AgoraVideoFrameObserver() {
        cptr = init();
    }

    private native long init();

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native int getVideoPixelFormatPreference();

    public native int getRotationApplied();

    public native int getMirrorApplied();

}
