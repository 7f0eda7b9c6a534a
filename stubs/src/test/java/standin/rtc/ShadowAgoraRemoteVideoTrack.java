package standin.rtc;

import io.agora.rtc.AgoraRemoteVideoTrack;
import io.agora.rtc.IMediaPacketReceiver;
import io.agora.rtc.PacketOptions;
import io.agora.rtc.RemoteVideoTrackStats;
import io.agora.rtc.VideoSubscriptionOptions;
import io.agora.rtc.VideoTrackInfo;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native remote video track behind AgoraRemoteVideoTrack: state, track info,
 * what has arrived, and the IMediaPacketReceiver field it sets on register and hands packets to.
 */
@Implements(value = AgoraRemoteVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteVideoTrack extends RemoteTrack {
    VideoSubscriptionOptions options;
    int width;
    int height;

    VideoTrackInfo info() {
        return new VideoTrackInfo(ownerUid(), track.id, track.codec, options.getEncodedFrameOnly());
    }

    RemoteVideoTrackStats stats() {
        return new RemoteVideoTrackStats(ownerUid(), 0, width, height, 0, 0, 0, 0,
                null != ((ShadowAgoraLocalVideoTrack) track).simulcast ? options.getType() : 0, 0, 0, frames);
    }

    void packet(byte[] data, int length, PacketOptions packetOptions) {
        IMediaPacketReceiver receiver = RtcEngine.field(real, "_MediaPacketReceiver");
        if (null != receiver) {
            receiver.onMediaPacketReceived(null, Arrays.copyOf(data, length), length, packetOptions);
        }
    }

    @Implementation
    protected RemoteVideoTrackStats getStatistics() {
        ShadowAgoraRemoteVideoTrack remote = self();
        return null == remote ? null : remote.stats();
    }

    @Implementation
    protected int getState() {
        RemoteTrack remote = self();
        return null == remote ? RtcEngine.INVALID : remote.state();
    }

    @Implementation
    protected VideoTrackInfo getTrackInfo() {
        ShadowAgoraRemoteVideoTrack remote = self();
        return null == remote ? null : remote.info();
    }

    @Implementation
    protected int registerMediaPacketReceiver(IMediaPacketReceiver receiver) {
        if (null == self() || null == receiver) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_MediaPacketReceiver", receiver);
        return RtcEngine.OK;
    }

    @Implementation
    protected int unregisterMediaPacketReceiver(IMediaPacketReceiver receiver) {
        if (null == self() || receiver != RtcEngine.field(real, "_MediaPacketReceiver")) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_MediaPacketReceiver", null);
        return RtcEngine.OK;
    }
}
