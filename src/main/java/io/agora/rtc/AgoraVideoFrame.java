/*
 * Exposes a video frame whose data sits on the native side. Every method except the constructor is
 * native: size, format, rotation, timestamp, resizing and texture handling. The class keeps only
 * the long given at construction and, unlike several sibling wrappers, has no destroy method.
 */
package io.agora.rtc;

public class AgoraVideoFrame {
    private long cptr;

    public AgoraVideoFrame(long cp){
        this.cptr = cp;
    }

    public native int type();

    public native int format();

    public native int width();

    public native int height();

    public native int size();

    public native int rotation();

    public native void setRotation(int rotation);

    public native long timestampUs();

    public native void setTimestampUs(long timestampUs);

    public native int resize(int width, int height);

    public native TextureId textureId();

    /**
     * Takes a TextureId, such as the one textureId() returns.
     */
    public native void destroyTextureId(TextureId textureId);

    public native int fillTexture(int needYflip, int format, int type, int textureId, TextureId egl);
}
