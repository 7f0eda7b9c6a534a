/*
 * Empty implementation of every IRtmpStreamingObserver callback. State, publish and unpublish
 * events each carry a url and transcoding updates do not; all are ignored unless overridden.
 */
package io.agora.rtc;

public class DefaultRtmpStreamingObserver implements IRtmpStreamingObserver {
    @Override
    public void onRtmpStreamingStateChanged(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url, int state, int reason) {

    }

    @Override
    public void onStreamPublished(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url, int error) {

    }

    @Override
    public void onStreamUnpublished(AgoraRtmpStreamingService agora_rtmp_streaming_service, String url) {

    }

    @Override
    public void onTranscodingUpdated(AgoraRtmpStreamingService agora_rtmp_streaming_service) {

    }
}
