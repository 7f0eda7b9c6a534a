package standin.rtc;

import io.agora.rtc.AgoraLocalAudioTrack;
import io.agora.rtc.LocalAudioTrackStats;
import io.agora.rtc.Out;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native local audio track behind AgoraLocalAudioTrack: enabling, state,
 * statistics and publish volume, which scales the PCM it sends.
 */
@Implements(value = AgoraLocalAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraLocalAudioTrack extends LocalTrack {
    @Override
    boolean video() {
        return false;
    }

    /** Sends one PCM frame (16-bit samples) at the publish volume to every subscriber. */
    void pushPcm(byte[] data, int bytes, int channels, int sampleRate) {
        if (!enabled) {
            return;
        }
        byte[] pcm = Pcm.scaled(data, bytes, publishVolume);
        this.channels = channels;
        this.sampleRate = sampleRate;
        level = Pcm.level(pcm);
        if (send(bytes)) {
            owner.recorded(pcm, channels, sampleRate);
            for (RemoteTrack remote : remotes) {
                remote.level = level;
                remote.subscriber.play((ShadowAgoraRemoteAudioTrack) remote, pcm, channels, sampleRate);
            }
        }
    }

    @Implementation
    protected void setEnabled(int enabled) {
        LocalTrack track = self();
        if (null != track) {
            track.enable(enabled);
        }
    }

    @Implementation
    protected int isEnabled() {
        LocalTrack track = self();
        return null != track && track.enabled ? 1 : 0;
    }

    @Implementation
    protected int getState() {
        LocalTrack track = self();
        return null == track ? RtcEngine.INVALID : track.state();
    }

    @Implementation
    protected LocalAudioTrackStats getStats() {
        LocalTrack track = self();
        return null == track ? null : new LocalAudioTrackStats(track.sentFrames, track.enabled ? 1 : 0);
    }

    @Implementation
    protected int adjustPublishVolume(int volume) {
        LocalTrack track = self();
        if (null == track || volume < 0 || volume > 100) {
            return RtcEngine.INVALID;
        }
        track.publishVolume = volume;
        return RtcEngine.OK;
    }

    @Implementation
    protected int getPublishVolume(Out volumeOut) {
        LocalTrack track = self();
        if (null == track || null == volumeOut) {
            return RtcEngine.INVALID;
        }
        volumeOut.set(track.publishVolume);
        return RtcEngine.OK;
    }
}
