package standin.rtc;

import io.agora.rtc.AgoraAudioSink;

import org.robolectric.annotation.*;

/**
 * Stands in for the native peer of AgoraAudioSink, the audio sink a remote audio track is handed: init hands out its handle, ndestroy frees it.
 */
@Implements(value = AgoraAudioSink.class, isInAndroidSdk = false)
public class ShadowAgoraAudioSink extends NativeShadow {
    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected void ndestroy() {
        release();
    }
}
