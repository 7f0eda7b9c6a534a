package io.agora.rtc.ss.gles;

/**
 * One frame held in a GL texture: its format, texture id, texture transform and time (ms).
 */
public class ImgTexFrame {
    public final ImgTexFormat mFormat;
    public final int mTextureId;
    public final float[] mTexMatrix;
    public final long pts;

    public ImgTexFrame(ImgTexFormat format, int textureId, float[] texMatrix, long pts) {
        mFormat = format;
        mTextureId = textureId;
        mTexMatrix = texMatrix;
        this.pts = pts;
    }
}
