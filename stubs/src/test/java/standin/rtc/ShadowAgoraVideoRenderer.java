package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native renderer behind AgoraVideoRenderer and for the screen it draws on: each
 * view handle shows the last frame drawn into it, mirrored left to right in mirror mode 1.
 */
@Implements(value = AgoraVideoRenderer.class, isInAndroidSdk = false)
public class ShadowAgoraVideoRenderer extends NativeShadow {
    static final Map<Long, Frame> views = new HashMap<>();
    private long view;
    private boolean mirror;

    /** What the stand-in screen shows in a view, or null. */
    public static VideoFrame shownIn(long view) {
        Frame frame = views.get(view);
        return null == frame ? null : frame.toVideoFrame();
    }

    void draw(Frame frame) {
        if (0 != view) {
            views.put(view, mirror ? frame.turned(0, true) : frame);
        }
    }

    @Implementation
    protected int setRenderMode(int mode) {
        return null == self() || mode < 1 || mode > 3 ? RtcEngine.INVALID : RtcEngine.OK;
    }

    /** 0 auto (no mirror here), 1 mirrored, 2 not mirrored. */
    @Implementation
    protected int setMirror(int mirror) {
        ShadowAgoraVideoRenderer renderer = self();
        if (null == renderer || mirror < 0 || mirror > 2) {
            return RtcEngine.INVALID;
        }
        renderer.mirror = 1 == mirror;
        return RtcEngine.OK;
    }

    @Implementation
    protected int setView(long view) {
        ShadowAgoraVideoRenderer renderer = self();
        if (null == renderer || 0 == view) {
            return RtcEngine.INVALID;
        }
        renderer.view = view;
        return RtcEngine.OK;
    }

    @Implementation
    protected int unsetView() {
        ShadowAgoraVideoRenderer renderer = self();
        if (null == renderer || 0 == renderer.view) {
            return RtcEngine.NOT_READY;
        }
        views.remove(renderer.view);
        renderer.view = 0;
        return RtcEngine.OK;
    }
}
