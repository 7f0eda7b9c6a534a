package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import cn.priladex.avd.VideoRenderer;

/**
 * One slot for a remote user's video: the app's GLSurfaceView and the renderer drawing into it.
 * The conference binds a stream to the first window whose renderer has no video id (an idle
 * window) and shows it; the mix overlay rectangle says where the stream goes in a mixed frame.
 */
public class RTCVideoWindow {

    /**
     * Told when the window's mix overlay rectangle changes.
     */
    public interface OverlayRectListener {
        void onOverlayRectChanged(RTCVideoWindow window);
    }

    private final GLSurfaceView mGLSurfaceView;
    private final VideoRenderer mRenderer;
    private Rect mMixOverlayRect;
    private RectF mMixOverlayRectF;
    private OverlayRectListener mOverlayRectListener;

    public RTCVideoWindow(GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
        mRenderer = new VideoRenderer(glSurfaceView);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public VideoRenderer getVideoRender() {
        return mRenderer;
    }

    public VideoRenderer getRenderer() {
        return mRenderer;
    }

    public void setVisibility(int visibility) {
        mGLSurfaceView.setVisibility(visibility);
    }

    /**
     * The overlay in pixels of the mixed frame; the fractional form, when also set, wins.
     */
    public void setMixOverlayRect(Rect rect) {
        mMixOverlayRect = rect;
        notifyOverlayRectChanged();
    }

    public Rect getMixOverlayRect() {
        return mMixOverlayRect;
    }

    /**
     * The overlay as fractions of the mixed frame.
     */
    public void setMixOverlayRectF(RectF rectF) {
        mMixOverlayRectF = rectF;
        notifyOverlayRectChanged();
    }

    public RectF getMixOverlayRectF() {
        return mMixOverlayRectF;
    }

    public void setOverlayRectListener(OverlayRectListener listener) {
        mOverlayRectListener = listener;
    }

    /**
     * Frees the renderer; the window cannot show video afterwards.
     */
    public void release() {
        mRenderer.dispose();
    }

    private void notifyOverlayRectChanged() {
        if (mOverlayRectListener != null) {
            mOverlayRectListener.onOverlayRectChanged(this);
        }
    }
}
