package io.agora.rtc;

/**
 * State of the RTMP streams an AgoraRtmpStreamingService publishes, reported per url.
 */
public interface IRtmpStreamingObserver {
    void onRtmpStreamingStateChanged(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url, int state, int reason);

    void onStreamPublished(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url, int error);

    void onStreamUnpublished(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url);

    void onTranscodingUpdated(AgoraRtmpStreamingService agora_rtmp_streaming_service);
}
