package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native remote audio track behind AgoraRemoteAudioTrack: state and what has
 * arrived, in the sender's format.
 */
@Implements(value = AgoraRemoteAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteAudioTrack extends RemoteTrack {
    RemoteAudioTrackStats stats() {
        return new RemoteAudioTrackStats(ownerUid(), track.channels, track.sampleRate, receivedBytes);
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
}
