package io.agora.rtc;

/**
 * Receives PCM frames from an audio track the sink was added to.
 */
public interface IAudioSink {
    int onAudioFrame(AgoraAudioSink agora_audio_sink, AudioPcmFrame audioFrame);
}
