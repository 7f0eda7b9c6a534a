package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native remote video track behind AgoraRemoteVideoTrack: state, track info, what
 * has arrived, the IMediaPacketReceiver field it sets on register and hands packets to, and the
 * encoded-image receivers it hands encoded images to.
 */
@Implements(value = AgoraRemoteVideoTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteVideoTrack extends RemoteTrack {
    VideoSubscriptionOptions options;
    int width;
    int height;
    private final List<AgoraVideoEncodedImageReceiver> receivers = new ArrayList<>();

    @Override
    void link(LocalTrack track, ShadowAgoraLocalUser subscriber, Object options) {
        super.link(track, subscriber, options);
        this.options = (VideoSubscriptionOptions) options;
    }

    VideoTrackInfo info() {
        return new VideoTrackInfo(ownerUid(), track.id, track.codec, options.getEncodedFrameOnly());
    }

    @Override
    void packet(byte[] data, int length, PacketOptions packetOptions) {
        IMediaPacketReceiver receiver = RtcEngine.field(real, "_MediaPacketReceiver");
        if (null != receiver) {
            receiver.onMediaPacketReceived(null, Arrays.copyOf(data, length), length, packetOptions);
        }
    }

    void image(byte[] image, int length, EncodedVideoFrameInfo info) {
        for (AgoraVideoEncodedImageReceiver receiver : receivers) {
            IVideoEncodedImageReceiver target = RtcEngine.field(receiver, "_VideoEncodedImageReceiver");
            target.onEncodedVideoImageReceived(receiver, Arrays.copyOf(image, length), length, info);
        }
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
    protected int registerVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver) {
        ShadowAgoraRemoteVideoTrack remote = self();
        return add(null == remote ? null : remote.receivers, receiver);
    }

    @Implementation
    protected int unregisterVideoEncodedImageReceiver(AgoraVideoEncodedImageReceiver receiver) {
        ShadowAgoraRemoteVideoTrack remote = self();
        return remove(null == remote ? null : remote.receivers, receiver);
    }

    @Implementation
    protected RemoteVideoTrackStats getStatistics() {
        ShadowAgoraRemoteVideoTrack r = self();
        // Only the uid, the size, the subscription type and the frame count are filled in; every
        // other value is fixed at 0 here. Agora's remote track reports measured values such as
        // bitrates and delay in those places.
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

    @Implementation
    protected int unregisterMediaPacketReceiver(IMediaPacketReceiver receiver) {
        return null == receiver ? RtcEngine.INVALID : unregister("_MediaPacketReceiver", receiver);
    }
}
