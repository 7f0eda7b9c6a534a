package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native screen capturer behind AgoraScreenCapturer: it takes a window and a
 * region (refusing an empty one) and captures once it has them.
 */
@Implements(value = AgoraScreenCapturer.class, isInAndroidSdk = false)
public class ShadowAgoraScreenCapturer extends SourceShadow {
    private Rectangle region;

    @Override
    boolean ready() {
        return null != region;
    }

    private static boolean empty(Rectangle r) {
        return null == r || r.getWidth() <= 0 || r.getHeight() <= 0;
    }

    @Implementation
    protected int initWithWindowId(long windowId, Rectangle rectangle) {
        ShadowAgoraScreenCapturer capturer = self();
        if (null == capturer || empty(rectangle)) {
            return RtcEngine.INVALID;
        }
        capturer.region = rectangle;
        return RtcEngine.OK;
    }

    @Implementation
    protected int setContentHint(int contentHint) {
        return null == self() ? RtcEngine.INVALID : RtcEngine.OK;
    }

    @Implementation
    protected int updateScreenCaptureRegion(Rectangle rectangle) {
        ShadowAgoraScreenCapturer capturer = self();
        if (null == capturer || null == capturer.region) {
            return RtcEngine.NOT_READY;
        }
        return initWithWindowId(0, rectangle);
    }
}
