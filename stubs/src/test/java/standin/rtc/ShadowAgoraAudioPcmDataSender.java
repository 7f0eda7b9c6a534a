package standin.rtc;

import io.agora.rtc.AgoraAudioPcmDataSender;

import org.robolectric.annotation.*;

/**
 * Stands in for the native PCM sender behind AgoraAudioPcmDataSender: each frame sent goes out
 * through the audio tracks made from it.
 */
@Implements(value = AgoraAudioPcmDataSender.class, isInAndroidSdk = false)
public class ShadowAgoraAudioPcmDataSender extends SourceShadow {
    @Implementation
    protected int send(byte[] data, int bitsPerSample, int numOfChannels, int sampleRate, int trackId,
            int numOfSamplesPerChannel) {
        SourceShadow sender = self();
        int bytes = numOfSamplesPerChannel * numOfChannels * bitsPerSample / 8;
        if (null == sender || null == data || 16 != bitsPerSample || numOfChannels < 1 || sampleRate <= 0
                || bytes <= 0 || data.length < bytes) {
            return RtcEngine.INVALID;
        }
        for (LocalTrack track : sender.tracks) {
            ((ShadowAgoraLocalAudioTrack) track).pushPcm(data, bytes, numOfChannels, sampleRate);
        }
        return RtcEngine.OK;
    }
}
