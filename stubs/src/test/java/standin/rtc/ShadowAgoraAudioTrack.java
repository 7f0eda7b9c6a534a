package standin.rtc;

import android.os.SystemClock;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native audio track behind AgoraAudioTrack (a remote audio track is one): the
 * PCM arriving through it is played at its playout volume and handed to the IAudioSink fields of
 * the sinks added to it.
 */
@Implements(value = AgoraAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraAudioTrack extends RemoteTrack {
    private int playoutVolume = 100;
    private final List<AgoraAudioSink> sinks = new ArrayList<>();

    /** 16-bit PCM that arrived: to the sinks and the subscriber's playback, at the playout volume. */
    void hear(byte[] data, int channels, int sampleRate) {
        byte[] pcm = Pcm.scaled(data, data.length, playoutVolume);
        for (AgoraAudioSink sink : sinks) {
            IAudioSink target = RtcEngine.field(sink, "_AudioSink");
            target.onAudioFrame(sink, new AudioPcmFrame((int) SystemClock.uptimeMillis(), pcm.length / 2 / channels,
                    sampleRate, channels, 2, (short) (pcm[0] & 0xff | pcm[1] << 8)));
        }
        subscriber.play(ownerUid(), pcm, channels, sampleRate);
    }

    @Implementation
    protected int adjustPlayoutVolume(int volume) {
        ShadowAgoraAudioTrack track = self();
        if (null == track || volume < 0 || volume > 100) {
            return RtcEngine.INVALID;
        }
        track.playoutVolume = volume;
        return RtcEngine.OK;
    }

    @Implementation
    protected int getPlayoutVolume(Out volumeOut) {
        ShadowAgoraAudioTrack track = self();
        if (null == track || null == volumeOut) {
            return RtcEngine.INVALID;
        }
        volumeOut.set(track.playoutVolume);
        return RtcEngine.OK;
    }

    @Implementation
    protected int addAudioSink(AgoraAudioSink sinkObserver, AudioSinkWants wants) {
        ShadowAgoraAudioTrack track = self();
        return add(null == track ? null : track.sinks, sinkObserver);
    }

    @Implementation
    protected int removeAudioSink(AgoraAudioSink sinkObserver) {
        ShadowAgoraAudioTrack track = self();
        return remove(null == track ? null : track.sinks, sinkObserver);
    }
}
