package standin.rtc;

import java.util.*;

/**
 * Stands in for a native local track: the source it was made from, the user it is published by,
 * what it has sent, and the remote tracks, renderers and mixers its media goes on to.
 */
public abstract class LocalTrack extends NativeShadow {
    private static int nextId = 1;
    final int id = nextId++;
    SourceShadow source;
    ShadowAgoraLocalUser owner;
    boolean enabled;
    int codec;
    int targetBitrate;
    int sentFrames;
    long bytesSent;
    long windowBytes;
    int level;
    int channels;
    int sampleRate;
    int width;
    int height;
    final List<RemoteTrack> remotes = new ArrayList<>();
    final List<ShadowAgoraVideoRenderer> renderers = new ArrayList<>();
    final List<ShadowAgoraVideoMixer> mixers = new ArrayList<>();

    abstract boolean video();

    /** 0 stopped, 1 capturing / recording, 3 failed (the source gives nothing). */
    int state() {
        return !enabled ? 0 : source.ready() ? 1 : 3;
    }

    void enable(int enabled) {
        this.enabled = 0 != enabled;
        if (null != owner) {
            owner.trackChanged(this);
        }
    }

    /** A media unit leaves through this track if it is live: counted, and counted at every subscriber. */
    boolean send(long bytes) {
        if (!enabled || null == owner || !owner.conn.connected) {
            return false;
        }
        sentFrames++;
        bytesSent += bytes;
        windowBytes += bytes;
        owner.conn.txBytes += bytes;
        for (RemoteTrack remote : remotes) {
            remote.receive(bytes);
        }
        return true;
    }

    void pushFrame(Frame frame) {
        if (!enabled) {
            return;
        }
        width = frame.width;
        height = frame.height;
        for (ShadowAgoraVideoRenderer renderer : renderers) {
            renderer.draw(frame);
        }
        for (ShadowAgoraVideoMixer mixer : mixers) {
            mixer.update(this, frame);
        }
        if (send(frame.bytes())) {
            for (RemoteTrack remote : remotes) {
                remote.subscriber.showFrame((ShadowAgoraRemoteVideoTrack) remote, frame);
            }
        }
    }
}
