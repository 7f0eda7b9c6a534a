package com.qiniu.pili.droid.rtcstreaming;

/**
 * Told when a remote user publishes or unpublishes audio.
 */
public interface RTCRemoteAudioEventListener {
    void onRemoteAudioPublished(String remoteUserId);

    void onRemoteAudioUnpublished(String remoteUserId);
}
