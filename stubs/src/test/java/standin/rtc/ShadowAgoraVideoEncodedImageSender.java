package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native encoded-image sender behind AgoraVideoEncodedImageSender: each image
 * goes out through the video tracks made from it to the subscribers' encoded-frame observers and
 * the remote tracks' encoded-image receivers.
 */
@Implements(value = AgoraVideoEncodedImageSender.class, isInAndroidSdk = false)
public class ShadowAgoraVideoEncodedImageSender extends SourceShadow {
    @Implementation
    protected int send(byte[] mesage, int encodedVideoLength, EncodedVideoFrameInfo encodedVideoFrameInfo) {
        SourceShadow sender = self();
        if (null == sender || null == mesage || null == encodedVideoFrameInfo || encodedVideoLength < 0
                || encodedVideoLength > mesage.length) {
            return RtcEngine.INVALID;
        }
        for (LocalTrack track : sender.tracks) {
            if (track.send(encodedVideoLength)) {
                track.width = encodedVideoFrameInfo.getWidth();
                track.height = encodedVideoFrameInfo.getHeight();
                for (RemoteTrack remote : track.remotes) {
                    remote.subscriber.encodedImage(remote, mesage, encodedVideoLength, encodedVideoFrameInfo);
                    ((ShadowAgoraRemoteVideoTrack) remote).image(mesage, encodedVideoLength, encodedVideoFrameInfo);
                }
            }
        }
        return RtcEngine.OK;
    }
}
