/*
 * Nothing is published to any server here, unlike in the Agora SDK. Each state and publish
 * callback runs on the caller's thread before addPublishStreamUrl, removePublishStreamUrl or
 * setLiveTranscoding returns, whereas the SDK reports them as the network connection goes on.
 */
package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native RTMP streaming service behind AgoraRtmpStreamingService (no stream
 * leaves the machine): it takes rtmp:// urls of a connected connection, checks the transcoding
 * layout against its canvas, and answers through the IRtmpStreamingObserver field it sets on
 * register.
 */
@Implements(value = AgoraRtmpStreamingService.class, isInAndroidSdk = false)
public class ShadowAgoraRtmpStreamingService extends NativeShadow {
    static final int IDLE = 0, CONNECTING = 1, RUNNING = 2, FAILURE = 4, ERROR_INVALID_ARGUMENT = 1;
    ShadowAgoraRtcConn conn;
    private LiveTranscoding transcoding;
    private final Set<String> urls = new HashSet<>();

    private IRtmpStreamingObserver observer() {
        return RtcEngine.<IRtmpStreamingObserver>or(RtcEngine.field(real, "_RtmpStreamingObserver"), new DefaultRtmpStreamingObserver());
    }

    private static boolean inside(LiveTranscoding t, int x, int y, int width, int height) {
        return x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= t.getWidth() && y + height <= t.getHeight();
    }

    @Implementation
    protected int addPublishStreamUrl(String url, int transcodingEnabled) {
        ShadowAgoraRtmpStreamingService service = self();
        if (null == service || null == url || !url.matches("rtmps?://.+") || service.urls.contains(url)) {
            return RtcEngine.INVALID;
        }
        if (!service.conn.connected) {
            return RtcEngine.NOT_READY;
        }
        AgoraRtmpStreamingService java = (AgoraRtmpStreamingService) real;
        service.observer().onRtmpStreamingStateChanged(java, url, CONNECTING, 0);
        if (0 != transcodingEnabled && null == service.transcoding) {
            service.observer().onRtmpStreamingStateChanged(java, url, FAILURE, ERROR_INVALID_ARGUMENT);
            service.observer().onStreamPublished(java, url, ERROR_INVALID_ARGUMENT);
            return RtcEngine.OK;
        }
        service.urls.add(url);
        service.observer().onRtmpStreamingStateChanged(java, url, RUNNING, 0);
        service.observer().onStreamPublished(java, url, 0);
        return RtcEngine.OK;
    }

    @Implementation
    protected int removePublishStreamUrl(String url) {
        ShadowAgoraRtmpStreamingService service = self();
        if (null == service || !service.urls.remove(url)) {
            return RtcEngine.INVALID;
        }
        service.observer().onRtmpStreamingStateChanged((AgoraRtmpStreamingService) real, url, IDLE, 0);
        service.observer().onStreamUnpublished((AgoraRtmpStreamingService) real, url);
        return RtcEngine.OK;
    }

    @Implementation
    protected int setLiveTranscoding(LiveTranscoding transcoding) {
        ShadowAgoraRtmpStreamingService service = self();
        if (null == service || null == transcoding || transcoding.getWidth() <= 0 || transcoding.getHeight() <= 0) {
            return RtcEngine.INVALID;
        }
        TranscodingUser user = transcoding.getTranscodingUsers();
        RtcImage mark = transcoding.getWatermark();
        if (null != user && !inside(transcoding, user.getX(), user.getY(), user.getWidth(), user.getHeight())
                || null != mark && !inside(transcoding, mark.getX(), mark.getY(), mark.getWidth(), mark.getHeight())) {
            return RtcEngine.INVALID;
        }
        service.transcoding = transcoding;
        service.observer().onTranscodingUpdated((AgoraRtmpStreamingService) real);
        return RtcEngine.OK;
    }

    @Implementation
    protected int registerObserver(IRtmpStreamingObserver observer) {
        if (null == self() || null == observer) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_RtmpStreamingObserver", observer);
        return RtcEngine.OK;
    }

    @Implementation
    protected int unregisterObserver(IRtmpStreamingObserver observer) {
        return null == observer ? RtcEngine.INVALID : unregister("_RtmpStreamingObserver", observer);
    }
}
