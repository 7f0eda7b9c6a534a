package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native local video track behind AgoraLocalVideoTrack: enabling, encoder
 * settings, state and statistics.
 */
@Implements(value = AgoraLocalVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraLocalVideoTrack extends ShadowAgoraVideoTrack {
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
        // Only codec and bitrate are kept in this stub; other settings such as dimensions and
        // frame rate are ignored, unlike the real track, which encodes with them.
        track.codec = config.getCodecType();
        track.targetBitrate = config.getBitrate();
        return RtcEngine.OK;
    }

    @Implementation
    protected int enableSimulcastStream(int enabled, SimulcastStreamConfig simulcastStreamConfig) {
        return null == self() || 0 != enabled && null == simulcastStreamConfig ? RtcEngine.INVALID : RtcEngine.OK;
    }

    @Implementation
    protected int getState() {
        LocalTrack track = self();
        return null == track ? RtcEngine.INVALID : track.state();
    }

    @Implementation
    protected LocalVideoTrackStats getStatistics() {
        LocalTrack t = self();
        return null == t ? null : new LocalVideoTrackStats(1, t.bytesSent, 0, t.sentFrames, 0, 0, 0, 0, 0,
                t.targetBitrate, 0, 0, t.width, t.height, 0);
    }
}
