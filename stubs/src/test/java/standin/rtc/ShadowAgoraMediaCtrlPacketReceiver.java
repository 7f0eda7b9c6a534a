package standin.rtc;

import io.agora.rtc.AgoraMediaCtrlPacketReceiver;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraMediaCtrlPacketReceiver, the media-control packet receiver a local user is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraMediaCtrlPacketReceiver.class, isInAndroidSdk = false)
public class ShadowAgoraMediaCtrlPacketReceiver extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
