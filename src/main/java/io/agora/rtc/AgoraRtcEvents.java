/*
 * Callback interface for RTC events: an implementation is handed to AgoraRtcService.init. Every
 * callback except onLicenseValidationFailure names its connection by an int connId. The media,
 * control and RDT callbacks deliver raw byte arrays, and the audio and video ones add a frame info
 * object that describes the buffer.
 */
package io.agora.rtc;

public interface AgoraRtcEvents {
    public void onJoinChannelSuccess(int connId, int uid, int elapsed);
    public void onReconnecting(int connId);
    public void onConnectionLost(int connId);
    public void onRejoinChannelSuccess(int connId, int uid, int elapsed);
    /**
     * reason is an int code, comparable with AgoraRtcService.LicenseValidationErrorReason (1 to 5,
     * or 99 for internal); expireDays is an int day count.
     */
    public void onLicenseValidationFailure(int reason, int expireDays);
    public void onError(int connId, int error, String msg);
    public void onUserJoined(int connId, int uid, int areaCode);
    /**
     * reason is an int, comparable with AgoraRtcService.UserOfflineReason: 0 quit, 1 dropped, 2
     * become audience.
     */
    public void onUserOffline(int connId, int uid, int reason);
    public void onUserMuteAudio(int connId, int uid, boolean muted);
    public void onUserMuteVideo(int connId, int uid, boolean muted);
    public void onKeyFrameGenReq(int connId, int uid, int streamType);
    /**
     * frameInfo.dataType tells how to read buf, e.g. AUDIO_DATA_TYPE_PCM (100) for raw samples
     * versus an encoded type such as OPUS (1).
     */
    public void onAudioData(int connId,
                            int uid,
                            int streamType,
                            byte[] buf,
                            AgoraRtcService.AudioFrameInfo frameInfo);
    public void onMixedAudioData(int connId,
                                 byte[] buf,
                                 AgoraRtcService.AudioFrameInfo frameInfo);
    /**
     * streamType can be compared with VideoStreamType (0 high, 1 low); frameInfo also carries
     * dataType, frameType, frameRate and rotation.
     */
    public void onVideoData(int connId,
                            int uid,
                            int streamType,
                            byte[] buf,
                            AgoraRtcService.VideoFrameInfo frameInfo);
    public void onTargetBitrateChanged(int connId, int targetBps);
    public void onTokenPrivilegeWillExpire(int connId, String token);
    public void onMediaCtrlMsg(int connId, int uid, byte[] msg);
    public void onRdtState(int connId, int uid, int state);
    /**
     * streamType can be compared with RdtStreamType: 0 command, 1 data.
     */
    public void onRdtMsg(int connId, int uid, int streamType, byte[] msg);
}
