/*
 * Declares the callbacks an RTC engine's event receiver must handle: joining, rejoining and
 * leaving a channel, warnings and errors, camera and video state, audio and network quality,
 * remote users' join, offline and mute changes, data-stream messages, and stream publishing and
 * injection. Several callbacks take value types nested in IRtcEngineEventHandler, so the two types
 * are used together.
 */
package io.agora.rtc;

import android.graphics.Rect;

/**
 * No method has a default body, so every implementer must define all of them, including the
 * deprecated ones.
 */
public interface IRtcEventHandler {
  void onJoinChannelSuccess(String channel, int uid, int elapsed);

  void onRejoinChannelSuccess(String channel, int uid, int elapsed);

  void onWarning(int warn);

  void onError(int err);

  void onApiCallExecuted(int errorno, String funct, String errMsg);

  void onCameraReady();

  void onCameraFocusAreaChanged(Rect rect);

  void onVideoStopped();

  /**
   * Delay and loss arrive as short, so they are limited to -32768 to 32767.
   */
  void onAudioQuality(int uid, int quality, short delay, short lost);

  void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

  void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

  void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

  void onNetworkQuality(int txQuality, int rxQuality, int value);

  void onLastmileQuality(int quality);

  void onUserJoined(int uid, int elapsed);

  void onUserOffline(int uid, int reason);

  void onUserMuteAudio(int uid, boolean muted);

  void onUserMuteVideo(int uid, boolean muted);

  void onUserEnableVideo(int uid, boolean enabled);

  void onUserEnableLocalVideo(int uid, boolean enabled);

  /**
   * Deprecated two-integer form, declared beside onLocalVideoStats, which passes a LocalVideoStats
   * object.
   */
  @Deprecated
  void onLocalVideoStat(int sentBitRate, int sentFrameRate);

  /**
   * Deprecated four-integer form, declared beside onRemoteVideoStats, which passes a
   * RemoteVideoStats object.
   */
  @Deprecated
  void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate);

  void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats remoteVideoStats);

  void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats localVideoStats);

  void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);

  void onFirstLocalVideoFrame(int width, int height, int elapsed);

  void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

  void onVideoSizeChanged(int uid, int width, int height, int rotation);

  void onConnectionLost();

  void onConnectionInterrupted();

  void onConnectionBanned();

  void onRefreshRecordingServiceStatus(int status);

  void onStreamMessage(int uid, int streamId, byte[] data);

  void onStreamMessageError(int uid, int streamId, int error, int missed, int cached);

  void onMediaEngineLoadSuccess();

  void onMediaEngineStartCallSuccess();

  void onAudioMixingFinished();

  void onRequestToken();

  void onAudioRouteChanged(int routing);

  void onFirstLocalAudioFrame(int elapsed);

  void onFirstRemoteAudioFrame(int uid, int elapsed);

  void onActiveSpeaker(int uid);

  void onAudioEffectFinished(int soundId);

  void onClientRoleChanged(int oldRole, int newRole);

  void onStreamPublished(String url, int error);

  void onStreamUnpublished(String url);

  void onTranscodingUpdated();

  /**
   * These three publishing callbacks lack the on prefix but are still abstract methods to
   * implement.
   */
  void publishingRequestReceived(int uid);

  void publishingRequestAnswered(int uid, boolean agreed, int error);

  void unpublishingRequestReceived(int uid);

  void onStreamInjectedStatus(String url, int uid, int status);
}
