package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native local audio track behind AgoraLocalAudioTrack: enabling, state,
 * statistics, the publish volume, which scales the PCM it sends, and local playback (or ear
 * monitoring), which plays that PCM to its own user too.
 */
@Implements(value = AgoraLocalAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraLocalAudioTrack extends LocalTrack {
    private int publishVolume = 100;
    private boolean localPlayback;
    private boolean earMonitor;

    @Override
    boolean video() {
        return false;
    }

    /** Sends one 16-bit PCM frame at the publish volume to every subscriber. */
    void pushPcm(byte[] data, int bytes, int channels, int sampleRate) {
        byte[] pcm = Pcm.scaled(data, bytes, publishVolume);
        this.channels = channels;
        this.sampleRate = sampleRate;
        if (send(bytes)) {
            level = Pcm.level(pcm);
            owner.record(pcm, channels, sampleRate);
            if (localPlayback || earMonitor) {
                owner.play(owner.conn.uid, pcm, channels, sampleRate);
            }
            for (RemoteTrack remote : remotes) {
                ((ShadowAgoraAudioTrack) remote).hear(pcm, channels, sampleRate);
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
        return null == track ? RtcEngine.INVALID : track.enabled ? 1 : 0;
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
        ShadowAgoraLocalAudioTrack track = self();
        if (null == track || volume < 0 || volume > 100) {
            return RtcEngine.INVALID;
        }
        track.publishVolume = volume;
        return RtcEngine.OK;
    }

    @Implementation
    protected int getPublishVolume(Out volumeOut) {
        ShadowAgoraLocalAudioTrack track = self();
        if (null == track || null == volumeOut) {
            return RtcEngine.INVALID;
        }
        volumeOut.set(track.publishVolume);
        return RtcEngine.OK;
    }

    @Implementation
    protected int enableLocalPlayback(int enabled) {
        ShadowAgoraLocalAudioTrack track = self();
        if (null == track) {
            return RtcEngine.INVALID;
        }
        track.localPlayback = 0 != enabled;
        return RtcEngine.OK;
    }

    @Implementation
    protected int enableEarMonitor(int enabled, int includeAudioFilters) {
        ShadowAgoraLocalAudioTrack track = self();
        if (null == track) {
            return RtcEngine.INVALID;
        }
        // includeAudioFilters is ignored in this stub, so ear monitoring plays the same scaled PCM
        // either way; the real track uses it to choose whether audio filters apply to the
        // monitored sound.
        track.earMonitor = 0 != enabled;
        return RtcEngine.OK;
    }
}
