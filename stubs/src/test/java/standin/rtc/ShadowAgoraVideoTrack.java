/*
 * Renderers are kept in a Java list on the shadow rather than in the SDK's native track.
 */
package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native video track behind AgoraVideoTrack: the renderers its frames are drawn
 * by.
 */
@Implements(value = AgoraVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraVideoTrack extends LocalTrack {
    @Override
    boolean video() {
        return true;
    }

    @Implementation
    protected int addRenderer(AgoraVideoRenderer videoRenderer, int type) {
        LocalTrack track = self();
        ShadowAgoraVideoRenderer renderer = of(videoRenderer, ShadowAgoraVideoRenderer.class);
        if (null == track || null == renderer || track.renderers.contains(renderer)) {
            return RtcEngine.INVALID;
        }
        track.renderers.add(renderer);
        return RtcEngine.OK;
    }

    @Implementation
    protected int removeRenderer(AgoraVideoRenderer videoRenderer, int type) {
        LocalTrack track = self();
        return null != track && track.renderers.remove(of(videoRenderer, ShadowAgoraVideoRenderer.class))
                ? RtcEngine.OK : RtcEngine.INVALID;
    }
}
