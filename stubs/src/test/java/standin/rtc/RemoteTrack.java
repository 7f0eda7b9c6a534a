package standin.rtc;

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

    int ownerUid() {
        return track.owner.conn.uid;
    }

    /** 2 decoding while the sender's track is enabled, else 0 stopped. */
    int state() {
        return track.enabled ? 2 : 0;
    }
}
