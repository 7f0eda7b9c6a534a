package io.agora.spatialaudio;

import io.agora.rtc2.RtcEngine;

/**
 * What ICloudSpatialAudioEngine.initialize needs: the engine whose channel carries the audio, the
 * app id, and an optional event handler.
 */
public class CloudSpatialAudioConfig {
    public RtcEngine mRtcEngine;
    public String mAppId;
    public ICloudSpatialAudioEventHandler mEventHandler;
}
