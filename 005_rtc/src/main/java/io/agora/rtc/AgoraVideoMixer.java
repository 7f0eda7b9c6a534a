/*
 * Java handle for a native video mixer, built from an existing long. Track, layout, image,
 * background and rotation settings all go straight to native void methods, so no result code
 * reaches Java. destroy calls ndestroy while cptr still holds its value, then zeroes it.
 */
package io.agora.rtc;

public class AgoraVideoMixer {
    private long cptr;

    public AgoraVideoMixer(long cptr) {
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native void addVideoTrack(AgoraVideoTrack videoTrack);

    public native void removeVideoTrack(AgoraVideoTrack videoTrack);

    public native void setStreamLayout(String userId, MixerLayoutConfig layoutConfig);

    public native void setImageSource(String url, MixerLayoutConfig imageConfig);

    public native void delStreamLayout(String userId);

    public native void refresh(String layoutName);

    public native void setBackgroundColor(int red, int green, int blue, int opacity);

    public native void setBackgroundUrl(int width, int height, int fillMode, String url);

    /**
     * Rotation is passed as a byte, unlike the int parameters used elsewhere in this class.
     */
    public native void setRotation(byte rotation);


}
