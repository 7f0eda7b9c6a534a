/*
 * Screen capture source initialized from a window id and a Rectangle. The capture region can be
 * changed later, and the content hint is passed as an int.
 */
package io.agora.rtc;

public class AgoraScreenCapturer {
    private long cptr;

    public AgoraScreenCapturer(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native int initWithWindowId(long windowId, Rectangle rectangle);
    public native int setContentHint(int contentHint);
    public native int updateScreenCaptureRegion(Rectangle rectangle);
}
