/*
 * No-op ILocalUserObserver whose callbacks all have empty bodies. They cover audio and video
 * publication, local and remote track state, statistics, subscriptions, volume indication, user
 * info and intra requests. Extending it means overriding only the events of interest, and every
 * other event is ignored.
 */
package io.agora.rtc;

public class DefaultLocalUserObserver implements ILocalUserObserver {
    @Override
    public void onAudioTrackPublishSuccess(AgoraLocalUser user, AgoraLocalAudioTrack agora_local_audio_track) {

    }

    @Override
    public void onAudioTrackPublicationFailure(AgoraLocalUser user, AgoraLocalAudioTrack agora_local_audio_track, int errorCode) {

    }

    @Override
    public void onLocalAudioTrackStateChanged(AgoraLocalUser user, AgoraLocalAudioTrack agora_local_audio_track, int state, int errorCode) {

    }

    @Override
    public void onLocalAudioTrackStatistics(AgoraLocalUser user, LocalAudioStats stats) {

    }

    @Override
    public void onRemoteAudioTrackStatistics(AgoraLocalUser user, AgoraRemoteAudioTrack agora_remote_audio_track, RemoteAudioTrackStats stats) {

    }

    @Override
    public void onUserAudioTrackSubscribed(AgoraLocalUser user, String user_id, AgoraRemoteAudioTrack agora_remote_audio_track) {

    }

    /**
     * Argument order is state, reason, elapsed; the video counterpart takes elapsed before reason,
     * so an override must not copy one signature onto the other.
     */
    @Override
    public void onUserAudioTrackStateChanged(AgoraLocalUser user, String user_id, AgoraRemoteAudioTrack agora_remote_audio_track, int state, int reason, int elapsed) {

    }

    /**
     * The remote user arrives as an int uid plus a channel name, not as the String user_id the
     * track callbacks use.
     */
    @Override
    public void onAudioSubscribeStateChanged(AgoraLocalUser user, String channel, int uid, int oldState, int newState, int elapseSinceLastState) {

    }

    @Override
    public void onAudioPublishStateChanged(AgoraLocalUser user, String channel, int oldState, int newState, int elapseSinceLastState) {

    }

    @Override
    public void onVideoTrackPublishSuccess(AgoraLocalUser user, AgoraLocalVideoTrack agora_local_video_track) {

    }

    @Override
    public void onVideoTrackPublicationFailure(AgoraLocalUser user, AgoraLocalVideoTrack agora_local_video_track, int errorCode) {

    }

    @Override
    public void onLocalVideoTrackStateChanged(AgoraLocalUser user, AgoraLocalVideoTrack agora_local_video_track, int state, int errorCode) {

    }

    @Override
    public void onLocalVideoTrackStatistics(AgoraLocalUser user, AgoraLocalVideoTrack agora_local_video_track, LocalVideoTrackStats stats) {

    }

    /**
     * Besides the remote track, this one also receives a VideoTrackInfo, which the audio
     * subscription callback does not.
     */
    @Override
    public void onUserVideoTrackSubscribed(AgoraLocalUser user, String user_id, VideoTrackInfo info, AgoraRemoteVideoTrack agora_remote_video_track) {

    }

    /**
     * Here elapsed comes before reason, the reverse of onUserAudioTrackStateChanged.
     */
    @Override
    public void onUserVideoTrackStateChanged(AgoraLocalUser user, String user_id, AgoraRemoteVideoTrack agora_remote_video_track, int state, int elapsed, int reason) {

    }

    @Override
    public void onRemoteVideoTrackStatistics(AgoraLocalUser user, AgoraRemoteVideoTrack agora_remote_video_track, RemoteVideoTrackStats stats) {

    }

    /**
     * speakers is a single AudioVolumeInfo, while speakerNumber is a separate count; both are
     * ignored here.
     */
    @Override
    public void onAudioVolumeIndication(AgoraLocalUser user, AudioVolumeInfo speakers, int speakerNumber, int totalVolume) {

    }

    @Override
    public void onVideoSubscribeStateChanged(AgoraLocalUser user, String channel, int uid, int oldState, int newState, int elapseSinceLastState) {

    }

    @Override
    public void onVideoPublishStateChanged(AgoraLocalUser user, String channel, int oldState, int newState, int elapseSinceLastState) {

    }

    @Override
    public void onUserInfoUpdated(AgoraLocalUser user, String user_id, int msg, int val) {

    }

    /**
     * Only the user is passed, with no track or requester argument.
     */
    @Override
    public void onIntraRequestReceived(AgoraLocalUser user) {

    }
}
