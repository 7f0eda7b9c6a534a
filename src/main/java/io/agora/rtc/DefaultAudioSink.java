/*
 * Accepts every AudioPcmFrame and returns 0 without reading it.
 */
package io.agora.rtc;

public class DefaultAudioSink implements IAudioSink {
    @Override
    public int onAudioFrame(AgoraAudioSink agora_audio_sink, AudioPcmFrame audioFrame) {
        return 0;
    }
}
