package standin.rtc;

import io.agora.rtc.AgoraRtmService;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native RTM service behind AgoraRtmService: a handle.
 */
@Implements(value = AgoraRtmService.class, isInAndroidSdk = false)
public class ShadowAgoraRtmService extends NativeShadow {
}
