package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native raw-frame sender behind AgoraVideoFrameSender: each I420 frame goes out
 * through the video tracks made from it.
 */
@Implements(value = AgoraVideoFrameSender.class, isInAndroidSdk = false)
public class ShadowAgoraVideoFrameSender extends SourceShadow {
    @Implementation
    protected int send(ExternalVideoFrame externalVideoFrame) {
        SourceShadow sender = self();
        ExternalVideoFrame f = externalVideoFrame;
        Frame frame = null == sender || null == f || 1 != f.getFormat() || null == f.getBuffer() || f.getStride() <= 0
                || f.getHeight() <= 0 ? null : Frame.i420(f.getBuffer(), f.getStride(), f.getHeight());
        if (null == frame) {
            return RtcEngine.INVALID;
        }
        for (LocalTrack track : sender.tracks) {
            track.pushFrame(frame);
        }
        return RtcEngine.OK;
    }
}
