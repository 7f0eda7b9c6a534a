package io.agora.spatialaudio;

/**
 * Where a remote voice is: a position of three floats and an optional forward vector of three.
 */
public class RemoteVoicePositionInfo {
    public float[] position;
    public float[] forward;
}
