/*
 * Stores an IAudioSink first and then calls native init() for cptr, so the sink is already set
 * when init runs. AgoraAudioTrack takes it in addAudioSink.
 */
package io.agora.rtc;

public class AgoraAudioSink {
    private long cptr;
    private IAudioSink _AudioSink;
    public AgoraAudioSink(IAudioSink sink){
        this._AudioSink = sink;
        this.cptr = init();
    }

    private native long init();

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
