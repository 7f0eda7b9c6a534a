package io.agora.rtc;

/**
 * What voice activity detection gives back for one frame: the audio it lets out and the state
 * the detector reports. AgoraAudioVadV2 builds it in Java; for AgoraAudioVad native builds it.
 */
public class VadProcessResult {
    private final byte[] outFrame;
    private final Constants.VadState state;

    public VadProcessResult(byte[] outFrame, Constants.VadState state) {
        this.outFrame = outFrame;
        this.state = state;
    }

    public byte[] getOutFrame() {
        return outFrame;
    }

    public Constants.VadState getState() {
        return state;
    }
}
