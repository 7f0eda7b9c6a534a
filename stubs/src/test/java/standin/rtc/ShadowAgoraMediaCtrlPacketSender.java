package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native media-control packet sender behind AgoraMediaCtrlPacketSender: packets
 * go to one user of the channel, or to all, through the receivers those users registered.
 */
@Implements(value = AgoraMediaCtrlPacketSender.class, isInAndroidSdk = false)
public class ShadowAgoraMediaCtrlPacketSender extends NativeShadow {
    ShadowAgoraLocalUser user;

    private int send(List<ShadowAgoraRtcConn> peers, byte[] data, int length) {
        if (null == data || length < 0 || length > data.length) {
            return RtcEngine.INVALID;
        }
        for (ShadowAgoraRtcConn peer : peers) {
            for (AgoraMediaCtrlPacketReceiver receiver : peer.user.ctrlReceivers) {
                IMediaCtrlPacketReceiver target = RtcEngine.field(receiver, "_MediaCtrlPacketReceiver");
                target.onMediaCtrlPacketReceived(receiver, user.conn.uid, Arrays.copyOf(data, length), length);
            }
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int sendPeer(String peerId, byte[] data, int length) {
        ShadowAgoraMediaCtrlPacketSender sender = self();
        if (null == sender || !sender.user.conn.connected) {
            return RtcEngine.NOT_READY;
        }
        ShadowAgoraRtcConn peer = sender.user.conn.peer(peerId);
        return null == peer ? RtcEngine.INVALID : sender.send(List.of(peer), data, length);
    }

    @Implementation
    protected int sendBroadcast(byte[] data, int length) {
        ShadowAgoraMediaCtrlPacketSender sender = self();
        if (null == sender || !sender.user.conn.connected) {
            return RtcEngine.NOT_READY;
        }
        return sender.send(sender.user.conn.peers(), data, length);
    }
}
