package standin.rtc;

import io.agora.rtc.AgoraAudioEncodedFrameSender;
import io.agora.rtc.EncodedAudioFrameInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
            if (track.enabled) {
                track.channels = info.getNumberOfChannels();
                track.sampleRate = info.getSampleRateHz();
                track.send(len);
                for (RemoteTrack remote : track.remotes) {
                    ((ShadowAgoraRemoteAudioTrack) remote).channels = track.channels;
                    ((ShadowAgoraRemoteAudioTrack) remote).sampleRate = track.sampleRate;
                }
            }
        }
        return RtcEngine.OK;
    }
}
