package standin.rtc;

import io.agora.rtc.PacketOptions;

/**
 * Stands in for a native remote track: one user's subscription to another user's local track,
 * and what has arrived through it.
 */
public abstract class RemoteTrack extends NativeShadow {
    LocalTrack track;
    ShadowAgoraLocalUser subscriber;
    long receivedBytes;
    int frames;

    void link(LocalTrack track, ShadowAgoraLocalUser subscriber, Object options) {
        this.track = track;
        this.subscriber = subscriber;
        track.remotes.add(this);
    }

    void receive(long bytes) {
        receivedBytes += bytes;
        frames++;
        subscriber.conn.rxBytes += bytes;
    }

    /** A media packet the sender's track sent, for this track's packet receivers (none here). */
    void packet(byte[] data, int length, PacketOptions options) {
    }

    int ownerUid() {
        return track.owner.conn.uid;
    }

    /** 2 decoding while the sender's track is enabled, else 0 stopped. */
    int state() {
        return track.enabled ? 2 : 0;
    }
}
