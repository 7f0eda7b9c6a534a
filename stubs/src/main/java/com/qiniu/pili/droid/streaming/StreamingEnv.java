package com.qiniu.pili.droid.streaming;

import android.content.Context;

/**
 * Stand-in for the camera/streaming product's set-up (the product is absent here): the product
 * loads its native library here; the stand-in has none to load.
 */
public class StreamingEnv {
    public static void init(Context context) {
    }
}
