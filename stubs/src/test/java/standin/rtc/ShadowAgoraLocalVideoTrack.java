package standin.rtc;

import io.agora.rtc.AgoraLocalVideoTrack;
import io.agora.rtc.LocalVideoTrackStats;
import io.agora.rtc.SimulcastStreamConfig;
import io.agora.rtc.VideoEncoderConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native local video track behind AgoraLocalVideoTrack: enabling, encoder and
 * simulcast settings, state and statistics.
 */
@Implements(value = AgoraLocalVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraLocalVideoTrack extends ShadowAgoraVideoTrack {
    SimulcastStreamConfig simulcast;

    @Implementation
    protected void setEnabled(int enabled) {
        LocalTrack track = self();
        if (null != track) {
            track.enable(enabled);
        }
    }

    @Implementation
    protected int setVideoEncoderConfig(VideoEncoderConfig config) {
        LocalTrack track = self();
        if (null == track || null == config || config.getBitrate() < 0) {
            return RtcEngine.INVALID;
        }
        track.codec = config.getCodecType();
        track.targetBitrate = config.getBitrate();
        if (null != track.owner) {
            track.owner.conn.uplinkChanged();
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int enableSimulcastStream(int enabled, SimulcastStreamConfig config) {
        ShadowAgoraLocalVideoTrack track = self();
        if (null == track || 0 != enabled && null == config) {
            return RtcEngine.INVALID;
        }
        track.simulcast = 0 == enabled ? null : config;
        return RtcEngine.OK;
    }

    @Implementation
    protected int getState() {
        LocalTrack track = self();
        return null == track ? RtcEngine.INVALID : track.state();
    }

    LocalVideoTrackStats stats() {
        return new LocalVideoTrackStats(null == simulcast ? 1 : 2, bytesSent, 0, sentFrames, 0, 0, 0, 0, 0,
                targetBitrate, 0, 0, width, height, 0);
    }

    @Implementation
    protected LocalVideoTrackStats getStatistics() {
        ShadowAgoraLocalVideoTrack track = self();
        return null == track ? null : track.stats();
    }
}
