package io.agora.rtc.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.SystemClock;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.RtcEngineMessage.PMediaResJoinMedia;
import io.agora.rtc.internal.RtcEngineMessage.PMediaResRtcStats;
import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the client engine's implementation (its native library is not here): what the XM
 * engine calls and overrides. It keeps the parameters it is given, joins and leaves a channel by
 * sending the join (13001) and leave (13006) events to onEvent(int, byte[]) in RtcEngineMessage's
 * format, as the native engine does, and turns the events it handles itself into handler calls.
 * The media events of a call come from the native side, here the tests' stand-in. A custom video
 * source gets a frame consumer that checks each frame and reports the first one and each size
 * change (onFirstLocalVideoFrame, onVideoSizeChanged); pushed audio frames are checked against
 * their format.
 */
public class RtcEngineImpl extends RtcEngine {
    private static final int EVENT_START_CALL = 1002;
    private static final int EVENT_JOIN_CHANNEL = 13001;
    private static final int EVENT_LEAVE_CHANNEL = 13006;
    private static final int EVENT_RTC_STATS = 13010;

    private static long sNextHandle = 1;
    private static int sNextUid = 1;

    private final long mNativeHandle;
    private final Context mContext;
    private final IRtcEngineEventHandler mHandler;
    private final JSONObject mParameters = new JSONObject();
    private IRtcEngineEventHandler.RtcStats mStats;
    private String mChannel;
    private boolean mLocalVideo = true;
    private IVideoSource mVideoSource;

    /**
     * The engine has no native library to load here.
     */
    public static synchronized void loadNativeLibrary() {
    }

    public RtcEngineImpl(Context context, String appId, IRtcEngineEventHandler handler) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and app id are needed");
        }
        synchronized (RtcEngineImpl.class) {
            mNativeHandle = sNextHandle++;
        }
        mContext = context;
        mHandler = handler;
    }

    @Override
    public long getNativeHandle() {
        return mNativeHandle;
    }

    public int setPreferHeadset(boolean enabled) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public void monitorHeadsetEvent(boolean monitor) {
    }

    public void monitorBluetoothHeadsetEvent(boolean monitor) {
    }

    /**
     * Takes a JSON object of keys and values; -2 when it is not one.
     */
    public synchronized int setParameters(String parameters) {
        try {
            JSONObject given = new JSONObject(parameters);
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mParameters.put(key, given.get(key));
            }
            return 0;
        } catch (JSONException e) {
            return -2;
        }
    }

    @Override
    public synchronized String getParameter(String parameter, String args) {
        Object value = mParameters.opt(parameter);
        return value == null ? null : value.toString();
    }

    /**
     * Takes a JSON profile; -2 when it is not one.
     */
    public int setProfile(String profile, boolean merge) {
        try {
            new JSONObject(profile);
            return 0;
        } catch (JSONException e) {
            return -2;
        }
    }

    @Override
    public int setExternalAudioSourceVolume(int sourcePos, int volume) {
        if (sourcePos < Constants.AudioExternalSourcePos.getValue(Constants.AudioExternalSourcePos.AUDIO_EXTERNAL_PLAYOUT_SOURCE)
                || sourcePos > Constants.AudioExternalSourcePos.getValue(Constants.AudioExternalSourcePos.AUDIO_EXTERNAL_RECORD_SOURCE_POST_PROCESS)
                || volume < 0 || volume > 100) {
            return -2;
        }
        return 0;
    }

    protected AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    protected ActivityManager getActivityManager() {
        return (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public IRtcEngineEventHandler.RtcStats getVoipStats() {
        return mStats;
    }

    /**
     * Joins at once: uid 0 gets a uid from the engine. The join event reports the channel, the
     * uid and the milliseconds the join took.
     */
    @Override
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        long start = SystemClock.elapsedRealtime();
        int uid = optionalUid;
        synchronized (RtcEngineImpl.class) {
            if (uid == 0) {
                uid = sNextUid++;
            }
        }
        mChannel = channelName;
        mStats = new IRtcEngineEventHandler.RtcStats();
        PMediaResJoinMedia join = new PMediaResJoinMedia();
        join.channel = channelName;
        join.uid = uid;
        join.elapsed = (int) (SystemClock.elapsedRealtime() - start);
        join.firstSuccess = true;
        onEvent(EVENT_JOIN_CHANNEL, join.marshall());
        return 0;
    }

    @Override
    public int leaveChannel() {
        if (mChannel != null) {
            mChannel = null;
            onEvent(EVENT_LEAVE_CHANNEL, new byte[0]);
        }
        return 0;
    }

    @Override
    public int renewToken(String token) {
        return mChannel == null || token == null || token.isEmpty() ? -2 : 0;
    }

    @Override
    public int enableLocalVideo(boolean enabled) {
        mLocalVideo = enabled;
        return 0;
    }

    @Override
    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    /**
     * -2 for a negative size, a frame rate below 1 or a bitrate below -2 (the default and
     * compatible bitrates).
     */
    @Override
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null || config.dimensions == null || config.dimensions.width < 0 || config.dimensions.height < 0
                || config.frameRate < 1 || config.bitrate < -2) {
            return -2;
        }
        return 0;
    }

    @Override
    public synchronized int setVideoSource(IVideoSource source) {
        if (mVideoSource != null) {
            mVideoSource.onStop();
            mVideoSource.onDispose();
        }
        mVideoSource = source;
        if (source != null && !(source.onInitialize(new SourceConsumer(source)) && source.onStart())) {
            mVideoSource = null;
            return -1;
        }
        return 0;
    }

    /**
     * An H.264 encoder that takes its input from a Surface, in the platform's codec list.
     */
    @Override
    public boolean isTextureEncodeSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * -2 unless the data are whole frames of 16-bit samples in 1 or 2 channels at a rate the engine
     * takes.
     */
    @Override
    public int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels, int bytesPerSample,
            int sourcePos) {
        if (data == null || data.length == 0 || bytesPerSample != 2 || channels < 1 || channels > 2
                || data.length % (channels * bytesPerSample) != 0) {
            return -2;
        }
        switch (sampleRate) {
        case 8000:
        case 16000:
        case 32000:
        case 44100:
        case 48000:
            return 0;
        default:
            return -2;
        }
    }

    /**
     * The consumer a video source gets: frames of a source the engine has let go, of no size or
     * while local video is off are not sent.
     */
    private class SourceConsumer implements IVideoFrameConsumer {
        private final IVideoSource mSource;
        private final long mStart = SystemClock.elapsedRealtime();
        private int mWidth;
        private int mHeight;

        SourceConsumer(IVideoSource source) {
            mSource = source;
        }

        @Override
        public void consumeByteBufferFrame(ByteBuffer buffer, int format, int width, int height, int rotation,
                long timestamp) {
            if (buffer != null && buffer.remaining() > 0) {
                frame(width, height, rotation);
            }
        }

        @Override
        public void consumeTextureFrame(int textureId, int format, int width, int height, int rotation,
                long timestamp, float[] matrix) {
            if (matrix != null && matrix.length == 16) {
                frame(width, height, rotation);
            }
        }

        private void frame(int width, int height, int rotation) {
            synchronized (RtcEngineImpl.this) {
                if (mVideoSource != mSource || !mLocalVideo || width <= 0 || height <= 0 || mHandler == null) {
                    return;
                }
            }
            if (mWidth == 0) {
                mHandler.onFirstLocalVideoFrame(width, height, (int) (SystemClock.elapsedRealtime() - mStart));
            } else if (width != mWidth || height != mHeight) {
                mHandler.onVideoSizeChanged(0, width, height, rotation);
            }
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * The events of this engine itself: the call start, the join, the statistics (kept in
     * getVoipStats()) and the leave with the statistics as they stand.
     */
    protected void onEvent(int eventId, byte[] evt) {
        if (mHandler == null) {
            return;
        }
        switch (eventId) {
        case EVENT_START_CALL:
            mHandler.onMediaEngineStartCallSuccess();
            break;
        case EVENT_JOIN_CHANNEL: {
            PMediaResJoinMedia p = new PMediaResJoinMedia();
            p.unmarshall(evt);
            mHandler.onJoinChannelSuccess(p.channel, p.uid, p.elapsed);
            break;
        }
        case EVENT_RTC_STATS: {
            PMediaResRtcStats p = new PMediaResRtcStats();
            p.unmarshall(evt);
            IRtcEngineEventHandler.RtcStats stats = getVoipStats();
            if (stats != null) {
                stats.txBytes = p.txBytes;
                stats.rxBytes = p.rxBytes;
                stats.cpuAppUsage = p.cpuAppUsage;
                mHandler.onRtcStats(stats);
            }
            break;
        }
        case EVENT_LEAVE_CHANNEL:
            mHandler.onLeaveChannel(getVoipStats());
            break;
        default:
            break;
        }
    }
}
