/*
 * Callback surface the engine drives during a call: each hook is a void method with an empty body,
 * so a subclass overrides only what it handles and any other event is dropped. Payloads come as
 * plain arguments or as the nested stats objects. Inside this class the name RtcStats means the
 * nested class, which shadows io.agora.rtc.RtcStats in the same package, so onLeaveChannel and
 * onRtcStats take the nested type with its int byte counts.
 */
package io.agora.rtc;

import android.graphics.Rect;

/**
 * Engine events for an app. Every method of IRtcEventHandler has an empty body here, so an app
 * overrides only the events it needs. The nested types carry what the engine reports.
 */
public abstract class IRtcEngineEventHandler implements IRtcEventHandler {
    /**
     * Call statistics the engine reports while in a channel and on leave.
     */
    public static class RtcStats {
        /**
         * Bytes sent, held in an int, while io.agora.rtc.RtcStats keeps its counts as long.
         */
        public int txBytes;
        public int rxBytes;
        public double cpuAppUsage;
    }

    /**
     * One speaker's volume in a volume indication.
     */
    public static class AudioVolumeInfo {
    }

    /**
     * Statistics of one remote video stream.
     */
    public static class RemoteVideoStats {
    }

    /**
     * Statistics of the local video stream.
     */
    public static class LocalVideoStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /**
     * Separate from onJoinChannelSuccess, so a handler that must react to both a first join and a
     * rejoin overrides both methods.
     */
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onApiCallExecuted(int errorno, String funct, String errMsg) {
    }

    public void onCameraReady() {
    }

    /**
     * Takes android.graphics.Rect, not this package's Rectangle.
     */
    public void onCameraFocusAreaChanged(Rect rect) {
    }

    public void onVideoStopped() {
    }

    /**
     * delay and lost arrive as short values, so each lies in -32768 to 32767.
     */
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    /**
     * AudioVolumeInfo declares no fields here, so only totalVolume carries a number a handler can
     * read.
     */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onNetworkQuality(int txQuality, int rxQuality, int value) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUserEnableVideo(int uid, boolean enabled) {
    }

    public void onUserEnableLocalVideo(int uid, boolean enabled) {
    }

    /**
     * Deprecated; onLocalVideoStats takes the local figures as one LocalVideoStats object instead.
     */
    @Deprecated
    public void onLocalVideoStat(int sentBitRate, int sentFrameRate) {
    }

    /**
     * Deprecated; onRemoteVideoStats is the object form, with the figures in RemoteVideoStats.
     */
    @Deprecated
    public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate) {
    }

    public void onRemoteVideoStats(RemoteVideoStats remoteVideoStats) {
    }

    public void onLocalVideoStats(LocalVideoStats localVideoStats) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionInterrupted() {
    }

    public void onConnectionBanned() {
    }

    public void onRefreshRecordingServiceStatus(int status) {
    }

    public void onStreamMessage(int uid, int streamId, byte[] data) {
    }

    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
    }

    public void onMediaEngineLoadSuccess() {
    }

    public void onMediaEngineStartCallSuccess() {
    }

    public void onAudioMixingFinished() {
    }

    public void onRequestToken() {
    }

    public void onAudioRouteChanged(int routing) {
    }

    public void onFirstLocalAudioFrame(int elapsed) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    public void onActiveSpeaker(int uid) {
    }

    public void onAudioEffectFinished(int soundId) {
    }

    public void onClientRoleChanged(int oldRole, int newRole) {
    }

    public void onStreamPublished(String url, int error) {
    }

    public void onStreamUnpublished(String url) {
    }

    public void onTranscodingUpdated() {
    }

    public void publishingRequestReceived(int uid) {
    }

    public void publishingRequestAnswered(int uid, boolean agreed, int error) {
    }

    public void unpublishingRequestReceived(int uid) {
    }

    public void onStreamInjectedStatus(String url, int uid, int status) {
    }
}
