package standin.rtc;

import io.agora.rtc.AgoraVideoEncodedFrameObserver;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraVideoEncodedFrameObserver, the encoded-video observer a local user is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraVideoEncodedFrameObserver.class, isInAndroidSdk = false)
public class ShadowAgoraVideoEncodedFrameObserver extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
