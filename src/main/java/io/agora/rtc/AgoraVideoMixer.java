/*
 * Drives a video mixer entirely through native calls. Tracks and image sources are registered
 * under a String uid, layouts are set or deleted per uid, and background, rotation and a refresh
 * are exposed separately. Every native method returns void, so no result code reaches Java;
 * destroy calls ndestroy and then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraVideoMixer {
    private long cptr;
    public AgoraVideoMixer(long cp) {
        this.cptr = cp;
    }

    private native void ndestroy();
    public void destroy() {
        this.ndestroy();
        this.cptr = 0;
    }

    public native void addVideoTrack(String uid, AgoraVideoTrack videoTrack);

    public native void removeVideoTrack(String uid, AgoraVideoTrack videoTrack);

    public native void setStreamLayout(String uid, MixerLayoutConfig layoutConfig);

    public native void delStreamLayout(String uid);

    /**
     * The uid, layout and index are passed to native code as given; this class checks none of
     * them.
     */
    public native void addImageSource(String uid, MixerLayoutConfig layoutConfig, int index);

    public native void refresh();

    public native  void setBackgroundColor(int width, int height, int index, int argb);

    public native void setBackgroundUrl(int width, int height, int index, String imagePath);

    public native void setRotation(byte rotation);
}
