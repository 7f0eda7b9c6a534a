package standin;

import cn.priladex.avd.VideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native video renderer behind VideoRenderer: a handle for the callbacks the
 * Java code hands it; frames the stand-in engine renders go to those callbacks through render().
 */
@Implements(value = VideoRenderer.class, isInAndroidSdk = false)
public class ShadowVideoRenderer {

    /** Renders a frame into the renderer with that handle: its size, then the frame. */
    static void render(long handle, VideoRenderer.I420Frame frame) {
        Object callbacks = ShadowAVDEngine.fromHandle(handle);
        if (callbacks instanceof VideoRenderer.Callbacks) {
            ((VideoRenderer.Callbacks) callbacks).setSize(frame.width, frame.height);
            ((VideoRenderer.Callbacks) callbacks).renderFrame(frame);
        }
    }

    @Implementation
    protected static long nativeCreateVideoRendererWrapper(VideoRenderer.Callbacks callbacks) {
        return ShadowAVDEngine.newHandle(callbacks);
    }

    @Implementation
    protected static void freeWrappedVideoRenderer(long handle) {
        ShadowAVDEngine.freeHandle(handle);
    }
}
