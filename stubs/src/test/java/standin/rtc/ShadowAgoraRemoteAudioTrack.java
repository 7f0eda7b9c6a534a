/*
 * Packets reach registered receivers only when packet is called, each receiver getting its own
 * copy cut to length, instead of arriving over the network as they do in the Agora SDK.
 */
package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native remote audio track behind AgoraRemoteAudioTrack: state, what has
 * arrived, in the sender's format, and the media packet receivers it hands packets to.
 */
@Implements(value = AgoraRemoteAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteAudioTrack extends ShadowAgoraAudioTrack {
    private final List<AgoraMediaPacketReceiver> receivers = new ArrayList<>();

    RemoteAudioTrackStats stats() {
        return new RemoteAudioTrackStats(ownerUid(), track.channels, track.sampleRate, receivedBytes);
    }

    @Override
    void packet(byte[] data, int length, PacketOptions options) {
        for (AgoraMediaPacketReceiver receiver : receivers) {
            IMediaPacketReceiver target = RtcEngine.field(receiver, "_MediaPacketReceiver");
            target.onMediaPacketReceived(receiver, Arrays.copyOf(data, length), length, options);
        }
    }

    @Implementation
    protected RemoteAudioTrackStats getStatistics() {
        ShadowAgoraRemoteAudioTrack remote = self();
        return null == remote ? null : remote.stats();
    }

    @Implementation
    protected int getState() {
        RemoteTrack remote = self();
        return null == remote ? RtcEngine.INVALID : remote.state();
    }

    @Implementation
    protected int registerMediaPacketReceiver(AgoraMediaPacketReceiver receiver) {
        ShadowAgoraRemoteAudioTrack remote = self();
        return add(null == remote ? null : remote.receivers, receiver);
    }

    @Implementation
    protected int unregisterMediaPacketReceiver(AgoraMediaPacketReceiver receiver) {
        ShadowAgoraRemoteAudioTrack remote = self();
        return remove(null == remote ? null : remote.receivers, receiver);
    }
}
