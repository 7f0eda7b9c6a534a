package standin.rtc;

import io.agora.rtc.AgoraRemoteAudioTrack;
import io.agora.rtc.RemoteAudioTrackStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native remote audio track behind AgoraRemoteAudioTrack: state and what has
 * arrived.
 */
@Implements(value = AgoraRemoteAudioTrack.class, isInAndroidSdk = false)
public class ShadowAgoraRemoteAudioTrack extends RemoteTrack {
    int channels;
    int sampleRate;

    RemoteAudioTrackStats stats() {
        return new RemoteAudioTrackStats(ownerUid(), channels, sampleRate, receivedBytes);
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
