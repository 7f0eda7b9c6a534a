package standin.rtc;

import io.agora.rtc.AgoraMediaPacketReceiver;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraMediaPacketReceiver, the media packet receiver a remote audio track is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraMediaPacketReceiver.class, isInAndroidSdk = false)
public class ShadowAgoraMediaPacketReceiver extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
