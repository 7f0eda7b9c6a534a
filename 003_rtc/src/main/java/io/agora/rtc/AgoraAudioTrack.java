/*
 * Forwards playout volume and audio sink calls to native methods, passing the stored cptr first in
 * each. It has no destroy and checks no argument for null or range, so native code receives every
 * value exactly as given.
 */
package io.agora.rtc;

class AgoraAudioTrack {
  private long cptr;

  public AgoraAudioTrack(long cptr) {
    this.cptr = cptr;
  }

  public int adjustPlayoutVolume(
      int volume) {
    return nativeAdjustPlayoutVolume(cptr, volume);
  }

  public int getPlayoutVolume(Out<Integer> vol) {
    return nativeGetPlayoutVolume(cptr, vol);
  }

  public int addAudioSink(
      AgoraAudioSink agora_audio_sink, AudioSinkWants wants) {
    return nativeAddAudioSink(cptr, agora_audio_sink, wants);
  }

  public int removeAudioSink(
      AgoraAudioSink agora_audio_sink) {
    return nativeRemoveAudioSink(cptr, agora_audio_sink);
  }

  private native int nativeAdjustPlayoutVolume(
      long cptr, int volume);

  private native int nativeGetPlayoutVolume(
      long cptr, Out<Integer> vol);

  private native int nativeAddAudioSink(
      long cptr, AgoraAudioSink agora_audio_sink, AudioSinkWants wants);

  private native int nativeRemoveAudioSink(
      long cptr, AgoraAudioSink agora_audio_sink);
}
