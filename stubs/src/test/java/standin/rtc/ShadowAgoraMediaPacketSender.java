package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native packet sender behind AgoraMediaPacketSender: each packet goes out
 * through the tracks made from it, and the remote tracks hand it to their packet receivers.
 */
@Implements(value = AgoraMediaPacketSender.class, isInAndroidSdk = false)
public class ShadowAgoraMediaPacketSender extends SourceShadow {
    @Implementation
    protected int send(byte[] data, int length, PacketOptions options) {
        SourceShadow sender = self();
        if (null == sender || null == data || length < 0 || length > data.length) {
            return RtcEngine.INVALID;
        }
        for (LocalTrack track : sender.tracks) {
            if (track.send(length)) {
                for (RemoteTrack remote : track.remotes) {
                    remote.packet(data, length, options);
                }
            }
        }
        return RtcEngine.OK;
    }
}
