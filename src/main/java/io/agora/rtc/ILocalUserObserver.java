/*
 * Callback contract through which a local user's audio and video events reach application code:
 * publish outcomes, local and remote track states, per-track statistics, subscriptions, volume
 * indication, user info updates and intra requests. Every method takes the AgoraLocalUser that
 * raised the event as its first argument, so one implementation can serve several users and tell
 * them apart. None of the methods has a default body, so an implementer must supply all of them.
 * States, reasons and codes arrive as plain ints.
 */
package io.agora.rtc;

public interface ILocalUserObserver {
    void onAudioTrackPublishSuccess(AgoraLocalUser user, AgoraLocalAudioTrack localAudioTrack);
    void onAudioTrackPublicationFailure(AgoraLocalUser user, AgoraLocalAudioTrack localAudioTrack, int code);
    void onLocalAudioTrackStateChanged(AgoraLocalUser user, AgoraLocalAudioTrack localAudioTrack, int state, int reason);
    void onLocalAudioTrackStatistics(AgoraLocalUser user, LocalAudioStats stats);
    void onRemoteAudioTrackStatistics(AgoraLocalUser user, AgoraRemoteAudioTrack remoteAudioTrack, RemoteAudioTrackStats stats);
    void onUserAudioTrackSubscribed(AgoraLocalUser user, String uid, AgoraRemoteAudioTrack remoteAudioTrack);
    /**
     * This audio state callback passes reason before elapsed, while onUserVideoTrackStateChanged
     * passes elapsed before reason. Parameters must therefore be matched by position for each
     * callback separately.
     */
    void onUserAudioTrackStateChanged(AgoraLocalUser user, String uid, AgoraRemoteAudioTrack remoteAudioTrack, int state, int reason, int elapsed);
    /**
     * The subscribe-state callbacks identify the remote user by an int uid plus a channel id. The
     * track callbacks above use a String uid instead.
     */
    void onAudioSubscribeStateChanged(AgoraLocalUser user, String channelId, int uid, int oldState, int newState, int elapseSinceLastState);

    void onAudioPublishStateChanged(AgoraLocalUser user, String channelId, int oldState, int newState, int elapseSinceLastState);

    void onVideoTrackPublishSuccess(AgoraLocalUser user, AgoraLocalVideoTrack track);

    void onVideoTrackPublicationFailure(AgoraLocalUser user, AgoraLocalVideoTrack track, int code);

    void onLocalVideoTrackStateChanged(AgoraLocalUser user, AgoraLocalVideoTrack track, int state, int code);

    void onLocalVideoTrackStatistics(AgoraLocalUser user, AgoraLocalVideoTrack localVideoTrack, LocalVideoTrackStats stats);

    void onUserVideoTrackSubscribed(AgoraLocalUser user, String uid, VideoTrackInfo info, AgoraRemoteVideoTrack track);

    void onUserVideoTrackStateChanged(AgoraLocalUser user, String uid, AgoraRemoteVideoTrack track, int state, int elapsed, int reason);

    void onRemoteVideoTrackStatistics(AgoraLocalUser user, AgoraRemoteVideoTrack track, RemoteVideoTrackStats stats);

    void onAudioVolumeIndication(AgoraLocalUser user, AudioVolumeInfo speakers, int speakerNumber, int totalVolume);

    void onVideoSubscribeStateChanged(AgoraLocalUser user, String channel, int uid, int oldState, int newState, int elapseSinceLastState);

    void onVideoPublishStateChanged(AgoraLocalUser user,String channel, int oldState, int newState, int elapseSinceLastState);

    void onUserInfoUpdated(AgoraLocalUser user,String uid, int msg, int val);

    void onIntraRequestReceived(AgoraLocalUser user);
}
