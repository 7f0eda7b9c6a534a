/*
 * Sits between the native layer and a caller-supplied ILocalUserObserver, forwarding each callback
 * to it while keeping every local and remote audio or video track object that a callback delivers.
 * Four copy-on-write lists hold those tracks, and a callback carrying a track adds it unless the
 * list already contains it. destroy() collects the nonzero native handles of the local tracks and
 * frees them in one native call, while unregister() calls destroy() on each remote track; both
 * then clear the lists they used and drop the observer. After either call, callbacks still record
 * tracks but forward nothing.
 */
package io.agora.rtc.internal;

import io.agora.rtc.AgoraLocalAudioTrack;
import io.agora.rtc.AgoraLocalUser;
import io.agora.rtc.AgoraLocalVideoTrack;
import io.agora.rtc.AgoraRemoteAudioTrack;
import io.agora.rtc.AgoraRemoteVideoTrack;
import io.agora.rtc.AudioVolumeInfo;
import io.agora.rtc.Constants;
import io.agora.rtc.ILocalUserObserver;
import io.agora.rtc.LocalAudioStats;
import io.agora.rtc.LocalVideoTrackStats;
import io.agora.rtc.RemoteAudioTrackStats;
import io.agora.rtc.RemoteVideoStreamInfo;
import io.agora.rtc.RemoteVideoTrackStats;
import io.agora.rtc.VideoTrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns cleanup of the tracks seen through callbacks: the caller's observer only receives them, and
 * this wrapper later releases them.
 */
public class LocalUserObserverWrapper implements ILocalUserObserver {

    /**
     * Local tracks gathered from publish, state and statistics callbacks, released natively by
     * destroy(); the contains check relies on the track type's equals to skip duplicates.
     */
    private List<AgoraLocalAudioTrack> agoraLocalAudioTracks;
    private List<AgoraLocalVideoTrack> agoraLocalVideoTracks;
    /**
     * Remote tracks gathered from subscribe, state and statistics callbacks, released one by one
     * by unregister().
     */
    private List<AgoraRemoteAudioTrack> agoraRemoteAudioTracks;
    private List<AgoraRemoteVideoTrack> agoraRemoteVideoTracks;
    /**
     * Target of every forwarded callback; each override checks it for null, so forwarding stops
     * silently once destroy() or unregister() clears it.
     */
    private ILocalUserObserver observer;
    /**
     * Set true at construction; destroy() clears it unconditionally, and unregister() returns at
     * once when it is already false, so calling destroy() first leaves the remote tracks
     * unreleased.
     */
    private boolean isRegistered = false;

    public boolean isRegistered() {
        return isRegistered;
    }

    /**
     * The observer is not checked for null; a null observer simply means callbacks only record
     * tracks.
     */
    public LocalUserObserverWrapper(ILocalUserObserver observer) {
        isRegistered = true;
        this.observer = observer;
        agoraLocalAudioTracks = new CopyOnWriteArrayList<>();
        agoraLocalVideoTracks = new CopyOnWriteArrayList<>();
        agoraRemoteAudioTracks = new CopyOnWriteArrayList<>();
        agoraRemoteVideoTracks = new CopyOnWriteArrayList<>();
    }

    /**
     * Releases only the local track lists; the remote lists are left for unregister().
     */
    public void destroy() {
        isRegistered = false;
        // Handles are pooled across both local lists so the native side is entered once with a
        // single array.
        List<Long> cptrs = new ArrayList<>();
        try {
            // toArray gives a snapshot, and instanceof also skips any null entry a callback may
            // have stored.
            Object[] arr = agoraLocalAudioTracks.toArray();
            for (Object obj : arr) {
                if (obj instanceof AgoraLocalAudioTrack) {
                    AgoraLocalAudioTrack track = (AgoraLocalAudioTrack) obj;
                    // A zero handle is treated as already released and skipped; tracks with
                    // handles 5, 0 and 9 yield the array {5, 9}.
                    if (track.getNativeHandle() != 0) {
                        cptrs.add(track.getNativeHandle());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if the loop threw, because the catch swallows the exception, so the list
        // always ends empty.
        agoraLocalAudioTracks.clear();

        try {
            // Same collection as for audio, appending to the same handle list so both kinds go out
            // in one call.
            Object[] arr = agoraLocalVideoTracks.toArray();
            for (Object obj : arr) {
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

        // destroy all native local track
        if (cptrs.size() > 0) {
            // Boxed Long values are unboxed into a long array; when no track had a nonzero handle,
            // the native call is skipped entirely.
            nativeDestory(cptrs.stream().mapToLong(i -> i).toArray());
        }

        // After this, callbacks still add tracks to the now-empty lists but no longer forward
        // anything.
        observer = null;
    }

    /**
     * Guarded by isRegistered, so a second call does nothing; local tracks are not touched here.
     */
    public void unregister()  {
        if (!isRegistered)
            return;
        isRegistered = false;

        try {
            // Each remote track frees itself through its own destroy(); an exception from one
            // aborts the rest of that loop, but the clear below still runs.
            Object[] arr = agoraRemoteAudioTracks.toArray();
            for (Object obj : arr) {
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
            // Same pass for remote video tracks, independent of the audio loop's outcome.
            Object[] arr = agoraRemoteVideoTracks.toArray();
            for (Object obj : arr) {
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

    /**
     * Receives the batch of local track handles built by destroy().
     */
    private native void nativeDestory(long[] nativeHandles);

    /**
     * The track is recorded before forwarding, so it is kept even when the observer is null.
     */
    @Override
    public void onAudioTrackPublishSuccess(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {

        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }

        if (observer != null)
            observer.onAudioTrackPublishSuccess(agoraLocalUser, agoraLocalAudioTrack);
    }

    @Override
    public void onAudioTrackPublishStart(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {

        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }

        if (observer != null)
            observer.onAudioTrackPublishStart(agoraLocalUser, agoraLocalAudioTrack);
    }

    /**
     * An unpublished track is added rather than removed, so it stays listed until destroy() frees
     * its handle.
     */
    @Override
    public void onAudioTrackUnpublished(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack) {
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }

        if (observer != null)
            observer.onAudioTrackUnpublished(agoraLocalUser, agoraLocalAudioTrack);
    }

    @Override
    public void onVideoTrackPublishStart(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {

        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }

        if (observer != null)
            observer.onVideoTrackPublishStart(agoraLocalUser, agoraLocalVideoTrack);
    }

    @Override
    public void onVideoTrackUnpublished(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {

        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }

        if (observer != null)
            observer.onVideoTrackUnpublished(agoraLocalUser, agoraLocalVideoTrack);
    }

    /**
     * A track whose publication failed is still recorded, so destroy() frees it as well.
     */
    @Override
    public void onAudioTrackPublicationFailure(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack, int error) {

        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }

        if (observer != null)
            observer.onAudioTrackPublicationFailure(agoraLocalUser, agoraLocalAudioTrack, error);
    }

    /**
     * Any state change, including errors, registers the local track for later release.
     */
    @Override
    public void onLocalAudioTrackStateChanged(AgoraLocalUser agoraLocalUser, AgoraLocalAudioTrack agoraLocalAudioTrack, int state, int error) {
        if (!agoraLocalAudioTracks.contains(agoraLocalAudioTrack)) {
            agoraLocalAudioTracks.add(agoraLocalAudioTrack);
        }
        if (observer != null)
            observer.onLocalAudioTrackStateChanged(agoraLocalUser, agoraLocalAudioTrack, state, error);
    }

    /**
     * Local audio statistics carry no track object, so nothing is recorded.
     */
    @Override
    public void onLocalAudioTrackStatistics(AgoraLocalUser agoraLocalUser, LocalAudioStats stats) {
        if (observer != null)
            observer.onLocalAudioTrackStatistics(agoraLocalUser, stats);
    }

    /**
     * Statistics are often the first callback to mention a remote track, so it is captured here
     * too.
     */
    @Override
    public void onRemoteAudioTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraRemoteAudioTrack agoraRemoteAudioTrack, RemoteAudioTrackStats stats) {
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null)
            observer.onRemoteAudioTrackStatistics(agoraLocalUser, agoraRemoteAudioTrack, stats);
    }

    /**
     * A newly subscribed remote audio track joins the list that unregister() walks.
     */
    @Override
    public void onUserAudioTrackSubscribed(AgoraLocalUser agoraLocalUser, String uid, AgoraRemoteAudioTrack agoraRemoteAudioTrack) {
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null)
            observer.onUserAudioTrackSubscribed(agoraLocalUser, uid, agoraRemoteAudioTrack);
    }

    /**
     * The track is recorded and forwarded before the check below, so the observer always sees it
     * first.
     */
    @Override
    public void onUserAudioTrackStateChanged(AgoraLocalUser agoraLocalUser, String uid, AgoraRemoteAudioTrack agoraRemoteAudioTrack, int state, int reason, int elapsed) {
        if (!agoraRemoteAudioTracks.contains(agoraRemoteAudioTrack)) {
            agoraRemoteAudioTracks.add(agoraRemoteAudioTrack);
        }
        if (observer != null)
            observer.onUserAudioTrackStateChanged(agoraLocalUser, uid, agoraRemoteAudioTrack, state, reason, elapsed);

        // When audio stopped because the remote side muted or went offline, the track is destroyed
        // immediately, even with no observer; it stays in the list, so unregister() will call
        // destroy() on it again.
        if (state == Constants.RemoteAudioState.REMOTE_AUDIO_STATE_STOPPED.value && (reason == Constants.RemoteAudioStateReason.REMOTE_AUDIO_REASON_REMOTE_MUTED.value || reason == Constants.RemoteAudioStateReason.REMOTE_AUDIO_REASON_REMOTE_OFFLINE.value)) {
            // destroy the remote audio track once the remote side muted it or went offline
            agoraRemoteAudioTrack.destroy();
        }

    }

    /**
     * Subscribe and publish state changes are per channel and user, with no track object, so they
     * are only forwarded.
     */
    @Override
    public void onAudioSubscribeStateChanged(AgoraLocalUser agoraLocalUser, String channel, String uid, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null)
            observer.onAudioSubscribeStateChanged(agoraLocalUser, channel, uid, oldState, newState, elapseSinceLastState);
    }

    @Override
    public void onAudioPublishStateChanged(AgoraLocalUser agoraLocalUser, String channel, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null)
            observer.onAudioPublishStateChanged(agoraLocalUser, channel, oldState, newState, elapseSinceLastState);
    }

    /**
     * First-frame and first-decode notices carry only a uid and timing, so there is nothing to
     * record.
     */
    @Override
    public void onFirstRemoteAudioFrame(AgoraLocalUser agoraLocalUser, String uid, int elapsed) {
            if (observer != null)
                observer.onFirstRemoteAudioFrame(agoraLocalUser, uid, elapsed);
    }

    @Override
    public void onFirstRemoteAudioDecoded(AgoraLocalUser agoraLocalUser, String uid, int elapsed) {
        if (observer != null)
            observer.onFirstRemoteAudioDecoded(agoraLocalUser, uid, elapsed);
    }

    /**
     * Video publish success mirrors the audio path: record first, then forward.
     */
    @Override
    public void onVideoTrackPublishSuccess(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null)
            observer.onVideoTrackPublishSuccess(agoraLocalUser, agoraLocalVideoTrack);
    }

    /**
     * Failed video publications are kept for native release just like successful ones.
     */
    @Override
    public void onVideoTrackPublicationFailure(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, int error) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null)
            observer.onVideoTrackPublicationFailure(agoraLocalUser, agoraLocalVideoTrack, error);
    }

    @Override
    public void onLocalVideoTrackStateChanged(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, int state, int error) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }
        if (observer != null)
            observer.onLocalVideoTrackStateChanged(agoraLocalUser, agoraLocalVideoTrack, state, error);
    }

    /**
     * Unlike the local audio statistics callback, this one carries the track, so it is recorded.
     */
    @Override
    public void onLocalVideoTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraLocalVideoTrack agoraLocalVideoTrack, LocalVideoTrackStats stats) {
        if (!agoraLocalVideoTracks.contains(agoraLocalVideoTrack)) {
            agoraLocalVideoTracks.add(agoraLocalVideoTrack);
        }

        if (observer != null)
            observer.onLocalVideoTrackStatistics(agoraLocalUser, agoraLocalVideoTrack, stats);
    }

    /**
     * The subscribed remote video track is kept so unregister() can destroy it later.
     */
    @Override
    public void onUserVideoTrackSubscribed(AgoraLocalUser agoraLocalUser, String uid, VideoTrackInfo info, AgoraRemoteVideoTrack videoTrack) {
        if (!agoraRemoteVideoTracks.contains(videoTrack)) {
            agoraRemoteVideoTracks.add(videoTrack);
        }
        if (observer != null)
            observer.onUserVideoTrackSubscribed(agoraLocalUser, uid, info, videoTrack);
    }

    /**
     * No state or reason here triggers an early destroy, unlike the remote audio handler; the
     * video track is released only by unregister().
     */
    @Override
    public void onUserVideoTrackStateChanged(AgoraLocalUser agoraLocalUser, String uid, AgoraRemoteVideoTrack agoraRemoteVideoTrack, int state, int reason, int elapsed) {
        if (!agoraRemoteVideoTracks.contains(agoraRemoteVideoTrack)) {
            agoraRemoteVideoTracks.add(agoraRemoteVideoTrack);
        }
        if (observer != null)
            observer.onUserVideoTrackStateChanged(agoraLocalUser, uid, agoraRemoteVideoTrack, state, reason, elapsed);
    }

    /**
     * Remote video statistics also capture the track if it has not been seen yet.
     */
    @Override
    public void onRemoteVideoTrackStatistics(AgoraLocalUser agoraLocalUser, AgoraRemoteVideoTrack agoraRemoteVideoTrack, RemoteVideoTrackStats stats) {
        if (!agoraRemoteVideoTracks.contains(agoraRemoteVideoTrack)) {
            agoraRemoteVideoTracks.add(agoraRemoteVideoTrack);
        }
        if (observer != null)
            observer.onRemoteVideoTrackStatistics(agoraLocalUser, agoraRemoteVideoTrack, stats);
    }

    /**
     * The remaining callbacks carry no track objects, so each is a plain null-checked forward.
     */
    @Override
    public void onAudioVolumeIndication(AgoraLocalUser agoraLocalUser, AudioVolumeInfo[] info, int speaker_number) {
        if (observer != null)
            observer.onAudioVolumeIndication(agoraLocalUser, info, speaker_number);
    }

    @Override
    public void onActiveSpeaker(AgoraLocalUser agoraLocalUser, String uid) {
        if (observer != null)
            observer.onActiveSpeaker(agoraLocalUser, uid);
    }

    @Override
    public void onRemoteVideoStreamInfoUpdated(AgoraLocalUser agoraLocalUser, RemoteVideoStreamInfo info) {
        if (observer != null)
            observer.onRemoteVideoStreamInfoUpdated(agoraLocalUser, info);
    }

    @Override
    public void onVideoSubscribeStateChanged(AgoraLocalUser agoraLocalUser, String channel, String uid, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null)
            observer.onVideoSubscribeStateChanged(agoraLocalUser, channel, uid, oldState, newState, elapseSinceLastState);
    }

    @Override
    public void onVideoPublishStateChanged(AgoraLocalUser agoraLocalUser, String channel, int oldState, int newState, int elapseSinceLastState) {
        if (observer != null)
            observer.onVideoPublishStateChanged(agoraLocalUser, channel, oldState, newState, elapseSinceLastState);
    }

    /**
     * Width and height are passed through unchanged; no size bookkeeping happens here.
     */
    @Override
    public void onFirstRemoteVideoFrame(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null)
            observer.onFirstRemoteVideoFrame(agoraLocalUser, uid, width, height, elapsed);
    }

    @Override
    public void onFirstRemoteVideoDecoded(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null)
            observer.onFirstRemoteVideoDecoded(agoraLocalUser, uid, width, height, elapsed);
    }

    @Override
    public void onFirstRemoteVideoFrameRendered(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int elapsed) {
        if (observer != null)
            observer.onFirstRemoteVideoFrameRendered(agoraLocalUser, uid, width, height, elapsed);
    }

    /**
     * Rotation is forwarded as received, alongside the new dimensions.
     */
    @Override
    public void onVideoSizeChanged(AgoraLocalUser agoraLocalUser, String uid, int width, int height, int rotation) {
        if (observer != null)
            observer.onVideoSizeChanged(agoraLocalUser, uid, width, height, rotation);
    }

    @Override
    public void onUserInfoUpdated(AgoraLocalUser agoraLocalUser, String uid, int msg, int val) {
        if (observer != null)
            observer.onUserInfoUpdated(agoraLocalUser, uid, msg, val);
    }

    @Override
    public void onIntraRequestReceived(AgoraLocalUser agoraLocalUser) {
        if (observer != null)
            observer.onIntraRequestReceived(agoraLocalUser);
    }

    /**
     * The fallback-or-recover flag is forwarded as a raw int without interpretation.
     */
    @Override
    public void onRemoteSubscribeFallbackToAudioOnly(AgoraLocalUser agoraLocalUser, String uid, int isFallbackOrRecover) {
        if (observer != null)
            observer.onRemoteSubscribeFallbackToAudioOnly(agoraLocalUser, uid, isFallbackOrRecover);
    }

    /**
     * Message text and its length are forwarded together as received, without checking that they
     * match.
     */
    @Override
    public void onStreamMessage(AgoraLocalUser agoraLocalUser, String uid, int streamId, String data, long length) {
        if (observer != null)
            observer.onStreamMessage(agoraLocalUser, uid, streamId, data, length);
    }

    @Override
    public void onUserStateChanged(AgoraLocalUser agoraLocalUser, String uid, int state) {
        if (observer != null)
            observer.onUserStateChanged(agoraLocalUser, uid, state);
    }

    /**
     * The same byte array reference is passed on, so the observer sees whatever buffer the caller
     * supplied.
     */
    @Override
    public void onAudioMetaDataReceived(AgoraLocalUser agoraLocalUser, String uid, byte[] data) {
        if (observer != null)
            observer.onAudioMetaDataReceived(agoraLocalUser, uid, data);
    }
}
