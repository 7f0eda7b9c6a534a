package cn.priladex.avd;

import android.opengl.GLSurfaceView;

/**
 * Plain stand-in for the GL renderer that draws frames into a GLSurfaceView: it keeps the members
 * VideoRenderer calls and the display settings, and hands each frame to the view as a redraw
 * request (from any thread, needing no GL thread) instead of drawing it.
 */
class VideoRendererView {
    private final GLSurfaceView surface;
    private VideoRenderer.ScalingType scalingType = VideoRenderer.ScalingType.Scale_Aspect_Fit;
    private boolean mirror;
    private boolean autoRotation;
    private boolean stopped;
    private VideoRenderer.I420Frame lastFrame;
    private int width;
    private int height;

    private final VideoRenderer.Callbacks rendererCallback = new VideoRenderer.Callbacks() {
        @Override
        public void setSize(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            if (stopped) {
                return;
            }
            lastFrame = frame;
            if (null != surface) {
                surface.postInvalidate();
            }
        }
    };

    VideoRendererView(GLSurfaceView surface, boolean mirror) {
        this.surface = surface;
        this.mirror = mirror;
    }

    VideoRenderer.Callbacks getRendererCallback() {
        return rendererCallback;
    }

    GLSurfaceView getSurface() {
        return surface;
    }

    void setScalingType(VideoRenderer.ScalingType type) {
        scalingType = type;
    }

    VideoRenderer.ScalingType getScalingType() {
        return scalingType;
    }

    void setAutoRotation(boolean enable) {
        autoRotation = enable;
    }

    void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    boolean getMirror() {
        return mirror;
    }

    void onStop() {
        stopped = true;
    }

    void onRsume() {
        stopped = false;
    }

    /** Fills the view black: the last frame is dropped. */
    void refresh() {
        lastFrame = null;
        if (null != surface) {
            surface.postInvalidate();
        }
    }

    void dispose() {
        lastFrame = null;
    }
}
