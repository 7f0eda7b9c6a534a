package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's preview texture hook (the product is absent here):
 * told when the preview surface opens, its size, each frame drawn and its closing.
 */
public interface SurfaceTextureCallback {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();

    /**
     * Returns the texture to show instead of texId, or texId itself.
     */
    int onDrawFrame(int texId, int width, int height, float[] transformMatrix);
}
