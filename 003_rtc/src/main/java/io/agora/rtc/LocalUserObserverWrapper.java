/*
 * Wraps a caller's ILocalUserObserver, forwarding each local-user callback to it while recording
 * every local and remote track object the callbacks pass in, so those tracks can be released
 * later. Four copy-on-write lists hold the tracks, one per kind, and each track-carrying callback
 * adds its track once before forwarding. destroy hands the handles of the recorded local tracks to
 * native code in a single call, while unregister calls destroy on each recorded remote track. Each
 * of the two clears the lists it drains and drops the observer reference, after which callbacks
 * still record tracks but forward nothing. A remote audio track is also destroyed as soon as its
 * state callback reports it stopped because the remote side muted or went offline.
 */
package io.agora.rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalUserObserverWrapper implements ILocalUserObserver {
    /**
     * Target of every forwarded callback. destroy and unregister set it to null, and each
     * forwarding method checks for null first, so callbacks that arrive after teardown are
     * absorbed without error.
     */
    private ILocalUserObserver observer;
    /**
     * True from construction until the first unregister, which clears it so a second unregister
     * returns without touching the remote lists again.
     */
    private boolean isRegistered = false;
    /**
     * Local tracks seen in callbacks, drained by destroy. CopyOnWriteArrayList lets callbacks add
     * while teardown iterates a snapshot from toArray, and the contains check before each add
     * keeps each track, compared by equals, listed once.
     */
    private List<AgoraLocalAudioTrack> agoraLocalAudioTracks;
    private List<AgoraLocalVideoTrack> agoraLocalVideoTracks;
    /**
     * Remote tracks seen in callbacks, drained by unregister rather than destroy.
     */
    private List<AgoraRemoteAudioTrack> agoraRemoteAudioTracks;
    private List<AgoraRemoteVideoTrack> agoraRemoteVideoTracks;

    /**
     * Starts registered with empty lists. If observer is null, callbacks only record tracks and
     * forward nothing.
     */
    public LocalUserObserverWrapper(ILocalUserObserver observer) {
        isRegistered = true;
        this.observer = observer;
        agoraLocalAudioTracks = new CopyOnWriteArrayList<>();
        agoraLocalVideoTracks = new CopyOnWriteArrayList<>();
        agoraRemoteAudioTracks = new CopyOnWriteArrayList<>();
        agoraRemoteVideoTracks = new CopyOnWriteArrayList<>();
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    /**
     * Destroy only touches the local track lists. The remote lists and the registration are left
     * for unregister, which destroys the remote tracks whether it comes before or after this.
     */
    public void destroy() {
        // Handles from both local lists are gathered first so the native side receives them in one
        // array, audio handles before video handles.
        List<Long> cptrs = new ArrayList<Long>();
        try {
            // toArray takes a snapshot, so a callback adding a track while this loop runs does not
            // disturb the iteration.
            for (Object obj : agoraLocalAudioTracks.toArray()) {
                // The instanceof test also skips null entries, which the list would hold if a
                // callback had passed a null track.
                if (obj instanceof AgoraLocalAudioTrack) {
                    AgoraLocalAudioTrack track = (AgoraLocalAudioTrack) obj;
                    // A handle of 0 is not collected; for example, audio tracks with handles 5, 0
                    // and 9 contribute only 5 and 9.
                    if (track.getNativeHandle() != 0) {
                        cptrs.add(track.getNativeHandle());
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading one list is printed, and the teardown goes on to the video
            // list.
            e.printStackTrace();
        }
        // Cleared even if the loop above threw, so a later destroy does not see these tracks
        // again.
        agoraLocalAudioTracks.clear();
        try {
            for (Object obj : agoraLocalVideoTracks.toArray()) {
                if (obj instanceof AgoraLocalVideoTrack) {
                    AgoraLocalVideoTrack track = (AgoraLocalVideoTrack) obj;
                    if (track.getNativeHandle() != 0) {
                        cptrs.add(track.getNativeHandle());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        agoraLocalVideoTracks.clear();
        // When no handle was collected, because the lists were empty or every handle was 0, the
        // native call is skipped.
        if (cptrs.size() > 0) {
            // Unboxes the List<Long> into the primitive long[] that the native method takes.
            nativeDestory(cptrs.stream().mapToLong(Long::longValue).toArray());
        }
        // Later callbacks stop being forwarded. destroy has no guard, so a second call finds empty
        // local lists and only repeats this step.
        observer = null;
    }

    /**
     * Releases each recorded remote track through its own destroy method instead of through the
     * native handle array, then clears both remote lists.
     */
    public void unregister() {
        if (!isRegistered) {
            return;
        }
        // The flag is cleared before the teardown, so the early return above turns any repeat call
        // into a no-op.
        isRegistered = false;
        try {
            // Snapshot iteration as in destroy. If one track's destroy throws, the rest of the
            // audio loop is abandoned and the exception is printed, but the video loop still runs.
            for (Object obj : agoraRemoteAudioTracks.toArray()) {
                if (obj instanceof AgoraRemoteAudioTrack) {
                    AgoraRemoteAudioTrack track = (AgoraRemoteAudioTrack) obj;
                    track.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        agoraRemoteAudioTracks.clear();
        try {
            for (Object obj : agoraRemoteVideoTracks.toArray()) {
                if (obj instanceof AgoraRemoteVideoTrack) {
                    AgoraRemoteVideoTrack track = (AgoraRemoteVideoTrack) obj;
                    track.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        agoraRemoteVideoTracks.clear();
        observer = null;
    }

    @Override
    public void onAudioTrackPublishSuccess(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {
        // Every callback that carries a local audio track records it, whether it reports success,
        // start, failure or a state change, so destroy covers any audio track the SDK has
        // reported.
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null) {
            observer.onAudioTrackPublishSuccess(agoraLocalUser, agoraLocalAudioTrack);
        }
    }

    @Override
    public void onAudioTrackPublishStart(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null) {
            observer.onAudioTrackPublishStart(agoraLocalUser, agoraLocalAudioTrack);
        }
    }

    @Override
    public void onAudioTrackUnpublished(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {
        // Unpublishing records the track too and does not remove it; it stays listed until destroy
        // clears the list.
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null) {
            observer.onAudioTrackUnpublished(agoraLocalUser, agoraLocalAudioTrack);
        }
    }

    @Override
    public void onVideoTrackPublishStart(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onVideoTrackPublishStart(agoraLocalUser, agoraLocalVideoTrack);
        }
    }

    @Override
    public void onVideoTrackUnpublished(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onVideoTrackUnpublished(agoraLocalUser, agoraLocalVideoTrack);
        }
    }

    @Override
    public void onAudioTrackPublicationFailure(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack, int error) {
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null) {
            observer.onAudioTrackPublicationFailure(agoraLocalUser, agoraLocalAudioTrack, error);
        }
    }

    @Override
    public void onLocalAudioTrackStateChanged(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack, int state, int error) {
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null) {
            observer.onLocalAudioTrackStateChanged(agoraLocalUser, agoraLocalAudioTrack, state, error);
        }
    }

    /**
     * This statistics callback carries no track object, so it only forwards.
     */
    @Override
    public void onLocalAudioTrackStatistics(AgoraLocalUser agoraLocalUser, LocalAudioStats stats) {
        if (observer != null) {
            observer.onLocalAudioTrackStatistics(agoraLocalUser, stats);
        }
    }

    @Override
    public void onRemoteAudioTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraRemoteAudioTrack agoraRemoteAudioTrack, RemoteAudioTrackStats stats) {
        // Remote tracks are recorded on statistics as well as on subscription, so a track first
        // reported through statistics is still released by unregister.
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null) {
            observer.onRemoteAudioTrackStatistics(agoraLocalUser, agoraRemoteAudioTrack, stats);
        }
    }

    @Override
    public void onUserAudioTrackSubscribed(AgoraLocalUser agoraLocalUser, String userId, AgoraRemoteAudioTrack agoraRemoteAudioTrack) {
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null) {
            observer.onUserAudioTrackSubscribed(agoraLocalUser, userId, agoraRemoteAudioTrack);
        }
    }

    @Override
    public void onUserAudioTrackStateChanged(AgoraLocalUser agoraLocalUser, String userId, AgoraRemoteAudioTrack agoraRemoteAudioTrack, int state, int reason, int elapsed) {
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null) {
            observer.onUserAudioTrackStateChanged(agoraLocalUser, userId, agoraRemoteAudioTrack, state, reason, elapsed);
        }
        // Runs after forwarding so the observer receives the track before it is released. Only
        // state STOPPED with reason REMOTE_MUTED or REMOTE_OFFLINE destroys the track here;
        // STOPPED for any other reason, or any other state, leaves it for unregister.
        if (state == Constants.RemoteAudioState.REMOTE_AUDIO_STATE_STOPPED.value &&
                (reason == Constants.RemoteAudioStateReason.REMOTE_AUDIO_REASON_REMOTE_MUTED.value ||
                        reason == Constants.RemoteAudioStateReason.REMOTE_AUDIO_REASON_REMOTE_OFFLINE.value)) {
            agoraRemoteAudioTrack.destroy();
        }
    }

    @Override
    public void onAudioSubscribeStateChanged(AgoraLocalUser agoraLocalUser, String channel, String uid, int oldState, int newState, int elapseSinceLastState) {
        // From here on, callbacks that carry only ids, states, sizes or data pass straight through
        // without touching the track lists.
        if (observer != null) {
            observer.onAudioSubscribeStateChanged(agoraLocalUser, channel, uid, oldState, newState, elapseSinceLastState);
        }
    }

    @Override
    public void onAudioPublishStateChanged(AgoraLocalUser agoraLocalUser, String channel, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null) {
            observer.onAudioPublishStateChanged(agoraLocalUser, channel, oldState, newState, elapseSinceLastState);
        }
    }

    @Override
    public void onFirstRemoteAudioFrame(AgoraLocalUser agoraLocalUser, String uid, int elapsed) {
        if (observer != null) {
            observer.onFirstRemoteAudioFrame(agoraLocalUser, uid, elapsed);
        }
    }

    @Override
    public void onFirstRemoteAudioDecoded(AgoraLocalUser agoraLocalUser, String uid, int elapsed) {
        if (observer != null) {
            observer.onFirstRemoteAudioDecoded(agoraLocalUser, uid, elapsed);
        }
    }

    @Override
    public void onVideoTrackPublishSuccess(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onVideoTrackPublishSuccess(agoraLocalUser, agoraLocalVideoTrack);
        }
    }

    @Override
    public void onVideoTrackPublicationFailure(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, int error) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onVideoTrackPublicationFailure(agoraLocalUser, agoraLocalVideoTrack, error);
        }
    }

    @Override
    public void onLocalVideoTrackStateChanged(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, int state, int error) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onLocalVideoTrackStateChanged(agoraLocalUser, agoraLocalVideoTrack, state, error);
        }
    }

    @Override
    public void onLocalVideoTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, LocalVideoTrackStats stats) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null) {
            observer.onLocalVideoTrackStatistics(agoraLocalUser, agoraLocalVideoTrack, stats);
        }
    }

    @Override
    public void onUserVideoTrackSubscribed(AgoraLocalUser agoraLocalUser, String userId, VideoTrackInfo info, AgoraRemoteVideoTrack agoraRemoteVideoTrack) {
        if (!agoraRemoteVideoTracks.contains(agoraRemoteVideoTrack)) {
            agoraRemoteVideoTracks.add(agoraRemoteVideoTrack);
        }
        if (observer != null) {
            observer.onUserVideoTrackSubscribed(agoraLocalUser, userId, info, agoraRemoteVideoTrack);
        }
    }

    @Override
    public void onUserVideoTrackStateChanged(AgoraLocalUser agoraLocalUser, String userId, AgoraRemoteVideoTrack agoraRemoteVideoTrack, int state, int reason, int elapsed) {
        // Unlike its audio counterpart, this callback never destroys the track for any state;
        // remote video tracks are released only by unregister.
        if (!agoraRemoteVideoTracks.contains(agoraRemoteVideoTrack)) {
            agoraRemoteVideoTracks.add(agoraRemoteVideoTrack);
        }
        if (observer != null) {
            observer.onUserVideoTrackStateChanged(agoraLocalUser, userId, agoraRemoteVideoTrack, state, reason, elapsed);
        }
    }

    @Override
    public void onRemoteVideoTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraRemoteVideoTrack agoraRemoteVideoTrack, RemoteVideoTrackStats stats) {
        if (!agoraRemoteVideoTracks.contains(agoraRemoteVideoTrack)) {
            agoraRemoteVideoTracks.add(agoraRemoteVideoTrack);
        }
        if (observer != null) {
            observer.onRemoteVideoTrackStatistics(agoraLocalUser, agoraRemoteVideoTrack, stats);
        }
    }

    @Override
    public void onAudioVolumeIndication(AgoraLocalUser agoraLocalUser, AudioVolumeInfo[] speakers, int totalVolume) {
        if (observer != null) {
            observer.onAudioVolumeIndication(agoraLocalUser, speakers, totalVolume);
        }
    }

    @Override
    public void onActiveSpeaker(AgoraLocalUser agoraLocalUser, String uid) {
        if (observer != null) {
            observer.onActiveSpeaker(agoraLocalUser, uid);
        }
    }

    @Override
    public void onRemoteVideoStreamInfoUpdated(AgoraLocalUser agoraLocalUser, RemoteVideoStreamInfo info) {
        if (observer != null) {
            observer.onRemoteVideoStreamInfoUpdated(agoraLocalUser, info);
        }
    }

    @Override
    public void onVideoSubscribeStateChanged(AgoraLocalUser agoraLocalUser, String channel, String uid, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null) {
            observer.onVideoSubscribeStateChanged(agoraLocalUser, channel, uid, oldState, newState, elapseSinceLastState);
        }
    }

    @Override
    public void onVideoPublishStateChanged(AgoraLocalUser agoraLocalUser, String channel, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null) {
            observer.onVideoPublishStateChanged(agoraLocalUser, channel, oldState, newState, elapseSinceLastState);
        }
    }

    @Override
    public void onFirstRemoteVideoFrame(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null) {
            observer.onFirstRemoteVideoFrame(agoraLocalUser, uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null) {
            observer.onFirstRemoteVideoDecoded(agoraLocalUser, uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoFrameRendered(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null) {
            observer.onFirstRemoteVideoFrameRendered(agoraLocalUser, uid, width, height, elapsed);
        }
    }

    @Override
    public void onVideoSizeChanged(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int rotation) {
        if (observer != null) {
            observer.onVideoSizeChanged(agoraLocalUser, uid, width, height, rotation);
        }
    }

    @Override
    public void onUserInfoUpdated(AgoraLocalUser agoraLocalUser, String uid, int msg, int val) {
        if (observer != null) {
            observer.onUserInfoUpdated(agoraLocalUser, uid, msg, val);
        }
    }

    @Override
    public void onIntraRequestReceived(AgoraLocalUser agoraLocalUser) {
        if (observer != null) {
            observer.onIntraRequestReceived(agoraLocalUser);
        }
    }

    @Override
    public void onRemoteSubscribeFallbackToAudioOnly(AgoraLocalUser agoraLocalUser, String uid, int isFallbackOrRecover) {
        if (observer != null) {
            observer.onRemoteSubscribeFallbackToAudioOnly(agoraLocalUser, uid, isFallbackOrRecover);
        }
    }

    @Override
    public void onStreamMessage(AgoraLocalUser agoraLocalUser, String uid, int streamId, byte[] data) {
        if (observer != null) {
            observer.onStreamMessage(agoraLocalUser, uid, streamId, data);
        }
    }

    @Override
    public void onUserStateChanged(AgoraLocalUser agoraLocalUser, String uid, int state) {
        if (observer != null) {
            observer.onUserStateChanged(agoraLocalUser, uid, state);
        }
    }

    @Override
    public void onAudioMetaDataReceived(AgoraLocalUser agoraLocalUser, String uid, byte[] metaData) {
        if (observer != null) {
            observer.onAudioMetaDataReceived(agoraLocalUser, uid, metaData);
        }
    }

    /**
     * Receives the nonzero handles of the local tracks collected by destroy, audio before video,
     * and is called only with a nonempty array.
     */
    private native void nativeDestory(long[] handles);


}
