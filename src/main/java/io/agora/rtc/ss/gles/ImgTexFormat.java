package io.agora.rtc.ss.gles;

/**
 * The format of a texture frame: its color format and size.
 */
public class ImgTexFormat {
    public static final int COLOR_EXTERNAL_OES = 3;

    public final int mColorFormat;
    public final int mWidth;
    public final int mHeight;

    public ImgTexFormat(int colorFormat, int width, int height) {
        mColorFormat = colorFormat;
        mWidth = width;
        mHeight = height;
    }
}
