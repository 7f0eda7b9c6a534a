package standin.rtc;

import io.agora.rtc.*;

import java.util.Arrays;

import org.robolectric.annotation.*;

/**
 * Stands in for the native remote video track behind AgoraRemoteVideoTrack: what has arrived, and
 * the IMediaPacketReceiver field it sets on register and hands packets to.
 */
@Implements(value = AgoraRemoteVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteVideoTrack extends RemoteTrack {
    VideoSubscriptionOptions options;
    int width;
    int height;

    @Override
    void link(LocalTrack track, ShadowAgoraLocalUser subscriber, Object options) {
        super.link(track, subscriber, options);
        this.options = (VideoSubscriptionOptions) options;
    }

    VideoTrackInfo info() {
        return new VideoTrackInfo(ownerUid(), track.id, track.codec, options.getEncodedFrameOnly());
    }

    void packet(byte[] data, int length, PacketOptions packetOptions) {
        IMediaPacketReceiver receiver = RtcEngine.field(real, "_MediaPacketReceiver");
        if (null != receiver) {
            receiver.onMediaPacketReceived(null, Arrays.copyOf(data, length), length, packetOptions);
        }
    }

    @Implementation
    protected RemoteVideoTrackStats getStatistics() {
        ShadowAgoraRemoteVideoTrack r = self();
        return null == r ? null : new RemoteVideoTrackStats(r.ownerUid(), 0, r.width, r.height, 0, 0, 0, 0,
                r.options.getType(), 0, 0, r.frames);
    }

    @Implementation
    protected int registerMediaPacketReceiver(IMediaPacketReceiver receiver) {
        if (null == self() || null == receiver) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_MediaPacketReceiver", receiver);
        return RtcEngine.OK;
    }
}
