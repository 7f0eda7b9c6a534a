package standin.rtc;

import io.agora.rtc.AgoraVideoEncodedImageReceiver;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraVideoEncodedImageReceiver, the encoded-image receiver a remote video track is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraVideoEncodedImageReceiver.class, isInAndroidSdk = false)
public class ShadowAgoraVideoEncodedImageReceiver extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
