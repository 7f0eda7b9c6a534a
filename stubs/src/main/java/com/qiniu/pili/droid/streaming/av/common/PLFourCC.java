package com.qiniu.pili.droid.streaming.av.common;

/**
 * Stand-in for the camera/streaming product's pixel format codes (the product is absent here):
 * the four-character codes of the formats, as integers.
 */
public class PLFourCC {
    public static final int FOURCC_I420 = ('I') | ('4' << 8) | ('2' << 16) | ('0' << 24);
    public static final int FOURCC_NV21 = ('N') | ('V' << 8) | ('2' << 16) | ('1' << 24);
}
