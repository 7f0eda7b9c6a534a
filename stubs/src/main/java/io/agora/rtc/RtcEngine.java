package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.VideoEncoderConfiguration;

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

    /**
     * Takes a JSON object of keys and values; -2 when it is not one.
     */
    public abstract int setParameters(String parameters);

    /**
     * Whether frames are sent from the local camera or video source.
     */
    public abstract int enableLocalVideo(boolean enabled);

    /**
     * Whether local audio (recorded or pushed) is sent.
     */
    public abstract int enableLocalAudio(boolean enabled);

    public abstract int setVideoEncoderConfiguration(VideoEncoderConfiguration config);

    /**
     * Joins the channel with the token as the given uid (0: the engine picks one); the handler's
     * onJoinChannelSuccess tells the channel and the uid.
     */
    public abstract int joinChannel(String token, String channelName, String optionalInfo, int optionalUid);

    /**
     * Leaves the joined channel; the handler's onLeaveChannel tells of it.
     */
    public abstract int leaveChannel();

    /**
     * A new token for the joined channel; -2 for none, or when no channel is joined.
     */
    public abstract int renewToken(String token);

    /**
     * Takes frames from the source instead of the camera; null gives the source back.
     */
    public abstract int setVideoSource(IVideoSource source);

    /**
     * Whether the device can encode frames straight from a GL texture.
     */
    public abstract boolean isTextureEncodeSupported();

    /**
     * PCM of 16-bit samples, timestamp in ms, entering the audio path at sourcePos.
     */
    public abstract int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels,
            int bytesPerSample, int sourcePos);
}
