package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native encoded-audio sender behind AgoraAudioEncodedFrameSender: each frame
 * sent goes out through the audio tracks made from it (the stand-in decodes nothing).
 */
@Implements(value = AgoraAudioEncodedFrameSender.class, isInAndroidSdk = false)
public class ShadowAgoraAudioEncodedFrameSender extends SourceShadow {
    @Implementation
    protected int send(byte[] data, int len, EncodedAudioFrameInfo info) {
        SourceShadow sender = self();
        if (null == sender || null == data || null == info || len < 0 || len > data.length) {
            return RtcEngine.INVALID;
        }
        for (LocalTrack track : sender.tracks) {
            track.channels = info.getNumberOfChannels();
            track.sampleRate = info.getSampleRateHz();
            track.send(len);
        }
        return RtcEngine.OK;
    }
}
