package standin.rtc;

import io.agora.rtc.AgoraVideoFrameObserver2;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraVideoFrameObserver2, the frame observer a local user is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraVideoFrameObserver2.class, isInAndroidSdk = false)
public class ShadowAgoraVideoFrameObserver2 extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
