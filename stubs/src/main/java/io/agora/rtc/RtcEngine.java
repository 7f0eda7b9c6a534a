package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.internal.RtcEngineImpl;

/**
 * Stand-in for the client engine (its native library is not here): the members the client
 * add-ons call on it. create() gives the stand-in engine, RtcEngineImpl.
 */
public abstract class RtcEngine {
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngineImpl(context, appId, handler);
    }

    /**
     * The engine's native object; never 0 for a created engine.
     */
    public abstract long getNativeHandle();

    /**
     * Volume 0 to 100 of the external audio source at sourcePos (a Constants.AudioExternalSourcePos
     * value); -2 for anything else.
     */
    public abstract int setExternalAudioSourceVolume(int sourcePos, int volume);

    /**
     * The value a setParameters call gave the key, or null.
     */
    public abstract String getParameter(String parameter, String args);
}
