/*
 * Joins local capture to a real-time conference: a MediaStreamingManager owns the camera,
 * microphone, preview and encoder, and a MeetingSession carries the conference, publishing,
 * subscribing and room listeners. prepare registers this object as the streaming manager's state,
 * session, preview and audio callbacks, so each camera frame and audio buffer comes back through
 * onPreviewFrame and onAudioSourceAvailable. There it goes to the app callbacks and the frame
 * capturer, and then into the session, but only while a conference is started. The constructor
 * chosen fixes audio-only or video mode, and prepare enforces it. Room-level queries use the room
 * id held by the RoomManager singleton.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.rtcstreaming.core.MeetingSession;
import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.rtcstreaming.utils.FrameCaptureHelper;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.AudioSourceCallback;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.qiniu.pili.droid.streaming.StreamingPreviewCallback;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;
import com.qiniu.pili.droid.streaming.WatermarkSetting;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * This class implements the streaming library's listener interfaces itself, and prepare registers
 * this instance with streamingManager, so capture events land in the methods at the bottom of the
 * class.
 */
public class RTCConferenceManager implements AudioSourceCallback, StreamingPreviewCallback, StreamingSessionListener, StreamingStateChangedListener {
    private static final String TAG = "RTCConferenceManager";
    /**
     * Conference session created by every constructor; it receives captured frames, publish and
     * subscribe calls and most listeners, and destroy releases it.
     */
    private MeetingSession conferenceClient;
    /**
     * Built with the codec type from the constructor; it drives capture, preview and encoding, and
     * destroy tears it down.
     */
    private MediaStreamingManager streamingManager;

    /**
     * Set by setDebugLoggingEnabled; it gates the verbose logs in both capture callbacks, which
     * run for every frame.
     */
    private boolean debugLoggingEnabled = false;
    /**
     * Every constructor overwrites this: audio-only sets false and the GLSurfaceView constructors
     * set true; prepare uses it to require or forbid a camera setting.
     */
    private boolean videoMode = true;
    /**
     * These two flags make the start and stop capture calls idempotent, so streamingManager is
     * only toggled on a real change.
     */
    private boolean videoCaptureStarted = false;
    private boolean audioCaptureStarted = false;
    /**
     * Set on the READY state and cleared by stopVideoCapture; it is volatile so a write in
     * onStateChanged is seen by captureFrame on another thread.
     */
    private volatile boolean frameCaptureReady = false;
    /**
     * Mirror choice from setEncodingMirror; isEncodingMirrored combines it with frontCameraMirror
     * and cameraFacingId.
     */
    private boolean encodingMirror = false;
    /**
     * Taken from the camera setting in prepare, which then turns the setting's own mirror off, so
     * front mirroring is applied only through isEncodingMirrored.
     */
    private boolean frontCameraMirror = false;
    private CameraStreamingSetting cameraSetting;
    /**
     * Null until READY or a successful switchCamera; while it is null, isEncodingMirrored returns
     * encodingMirror unchanged.
     */
    private CameraStreamingSetting.CAMERA_FACING_ID cameraFacingId;
    /**
     * Last preview size seen; it is used only to log once per size change instead of on every
     * frame.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * The same listener is also given to conferenceClient; it is kept here so onStateChanged can
     * raise READY and the capture failure states.
     */
    private RTCConferenceStateChangedListener conferenceStateListener;
    private StreamingPreviewCallback previewCallback;
    private AudioSourceCallback audioSourceCallback;
    private RTCCameraParamSelectListener cameraParamSelectListener;

    /**
     * Armed by captureFrame and fed every preview frame by onPreviewFrame.
     */
    private FrameCaptureHelper frameCapturer = new FrameCaptureHelper();

    //for audio
    private byte[] audioBuffer;

    /**
     * Initializes StreamingEnv and RoomManager with the application context only when RoomManager
     * reports it is not working, and returns RoomManager's init result; otherwise both steps are
     * skipped and 0 is returned, so a repeat call while working does nothing.
     */
    public static int init(Context appContext) {
        Log.i(TAG, "init");
        if (!RoomManager.getInstance().isWorking2()) {
            StreamingEnv.init(appContext.getApplicationContext());
            return RoomManager.getInstance().init(appContext.getApplicationContext());
        }
        return 0;
    }

    /**
     * Only the RoomManager singleton is torn down here; StreamingEnv is not touched.
     */
    public static void deinit() {
        Log.i(TAG, "deinit");
        RoomManager.getInstance().uninit2();
    }

    public static void renameSharedLibrary(String oldName, String newName) {
        RoomManager.getInstance().renameSharedLibrary(oldName, newName);
    }

    /**
     * Audio-only manager using software audio encoding.
     */
    public RTCConferenceManager(Context ctx) {
        this(ctx, AVCodecType.SW_AUDIO_CODEC);
    }

    /**
     * Audio-only constructor: any codec type other than the two audio-only ones throws
     * IllegalArgumentException before anything is created, for example a video codec type.
     */
    public RTCConferenceManager(Context ctx, AVCodecType encodingType) {
        if (encodingType != AVCodecType.HW_AUDIO_CODEC &&
                encodingType != AVCodecType.SW_AUDIO_CODEC) {
            throw new IllegalArgumentException("Error, AVCodecType must be HW_AUDIO_CODEC or SW_AUDIO_CODEC in pure audio streaming !");
        }
        videoMode = false;
        conferenceClient = new MeetingSession();
        streamingManager = new MediaStreamingManager(ctx, encodingType);
        Log.i(TAG, "create RTCConferenceManager encodingType = " + encodingType);
    }

    public RTCConferenceManager(Context ctx, GLSurfaceView renderView) {
        this(ctx, null, renderView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
    }

    public RTCConferenceManager(Context ctx, AspectFrameLayout afl, GLSurfaceView renderView) {
        this(ctx, afl, renderView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
    }

    /**
     * Video constructor: renderView is required, but afl may be null, because the two-argument
     * overload passes null.
     */
    public RTCConferenceManager(Context ctx,
                                AspectFrameLayout afl,
                                GLSurfaceView renderView,
                                AVCodecType encodingType) {
        if (renderView == null) {
            throw new IllegalArgumentException("Error, GLSurfaceView Cannot be null!");
        }

        // 硬编码时改用 YUV 作为输入
        if (encodingType == AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC || encodingType == AVCodecType.HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC) {
            encodingType = AVCodecType.HW_VIDEO_YUV_AS_INPUT_WITH_HW_AUDIO_CODEC;
        }
        videoMode = true;
        conferenceClient = new MeetingSession();
        streamingManager = new MediaStreamingManager(ctx, afl, renderView, encodingType);
        Log.i(TAG, "create RTCConferenceManager encodingType = " + encodingType);
    }

    public void addRemoteWindow(RTCVideoWindow remoteWindow) {
        Log.i(TAG, "addRemoteWindow");
        conferenceClient.addWindow(remoteWindow);
    }

    /**
     * Audio-only path: cameraSetting is null, so this throws if the manager was built for video.
     */
    public boolean prepare(MicrophoneStreamingSetting microphoneStreamingSetting) {
        return prepare(null, microphoneStreamingSetting, null);
    }

    public boolean prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneStreamingSetting) {
        return prepare(cameraSetting, microphoneStreamingSetting, null);
    }

    /**
     * Checks the camera setting against videoMode, registers this object as the streaming
     * callbacks, adjusts the settings so captured frames come back to those callbacks, and returns
     * the result of streamingManager.prepare.
     */
    public boolean prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneStreamingSetting, WatermarkSetting watermarkSetting) {
        Log.i(TAG, "prepare");
        if (videoMode && cameraSetting == null) {
            throw new IllegalArgumentException("CameraStreamingSetting can't be NULL !");
        } else if (!videoMode && cameraSetting != null) {
            throw new IllegalArgumentException("Pure audio streaming can not set CameraStreamingSetting !");
        }

        // The listeners are set before streamingManager.prepare runs, so onStateChanged can see
        // the states it reports.
        streamingManager.setStreamingStateListener(this);
        streamingManager.setStreamingSessionListener(this);

        // Kept so that onStateChanged can read the initial camera facing id from it on READY.
        this.cameraSetting = cameraSetting;
        //处理一些特殊回调
        if (videoMode && cameraSetting != null) {
            cameraSetting.setCaptureCameraFrameOnly(true);
            // The setting's mirror flag is saved and then cleared, so the streaming manager does
            // not mirror; isEncodingMirrored applies the mirror to each frame instead.
            this.frontCameraMirror = cameraSetting.isFrontCameraMirror();
            cameraSetting.setFrontCameraMirror(false);
            streamingManager.setStreamingPreviewCallback(this);
        }

        // If no microphone setting is given, a default one is made with Bluetooth SCO turned off.
        if (microphoneStreamingSetting == null) {
            microphoneStreamingSetting = new MicrophoneStreamingSetting();
            microphoneStreamingSetting.setBluetoothSCOEnabled(false);
        }
        // Captured audio is routed to onAudioSourceAvailable in both audio-only and video mode.
        microphoneStreamingSetting.setCaptureAudioFrameOnly(true);
        streamingManager.setAudioSourceCallback(this);

        return streamingManager.prepare(cameraSetting, microphoneStreamingSetting, watermarkSetting, null);
    }

    /**
     * Capture is stopped first, so streamingManager is paused and recording has ended before it is
     * destroyed; the session is released last, and stopVideoCapture also clears frameCaptureReady.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        stopVideoCapture();
        stopAudioCapture();
        streamingManager.destroy();
        conferenceClient.release();
    }

    public boolean isConferenceStarted() {
        return conferenceClient.isInConference();
    }

    public void setConferenceOptions(RTCConferenceOptions options) {
        Log.i(TAG, "setConferenceOptions");
        conferenceClient.setConferenceOptions(options);
    }

    // The arguments go on in RoomManager.joinRoom's order: user id, room, room token.
    public void startConference(String userId, String roomName, String roomToken, RTCStartConferenceCallback callback) {
        Log.i(TAG, "startConference...");
        conferenceClient.startConference(userId, roomName, roomToken, callback);
    }

    public void stopConference() {
        Log.i(TAG, "stopConference...");
        conferenceClient.stopConference();
    }

    public boolean isVideoCaptureStarted() {
        return videoCaptureStarted;
    }

    /**
     * Resumes streamingManager once; repeat calls while capture is started are ignored.
     */
    public void startVideoCapture() {
        Log.i(TAG, "startVideoCapture");
        if (!videoCaptureStarted) {
            streamingManager.resume();
            videoCaptureStarted = true;
        }
    }

    /**
     * Clears frameCaptureReady even when capture was never started, so captureFrame fails with
     * ERROR_CODE_CAMERA_NOT_READY until the next READY state.
     */
    public void stopVideoCapture() {
        Log.i(TAG, "stopVideoCapture");
        frameCaptureReady = false;
        if (videoCaptureStarted) {
            streamingManager.pause();
            videoCaptureStarted = false;
        }
    }

    public boolean isAudioCaptureStarted() {
        return audioCaptureStarted;
    }

    public void startAudioCapture() {
        Log.i(TAG, "startAudioCapture");
        if (!audioCaptureStarted) {
            streamingManager.startMicrophoneRecording();
            audioCaptureStarted = true;
        }
    }

    public void stopAudioCapture() {
        Log.i(TAG, "stopAudioCapture");
        if (audioCaptureStarted) {
            streamingManager.stopMicrophoneRecording();
            audioCaptureStarted = false;
        }
    }

    /**
     * Publish and unpublish calls return the session's int code unchanged.
     */
    public int publishLocalVideo() {
        Log.i(TAG, "publishLocalVideo");
        return conferenceClient.startLocalVideoPublish();
    }

    public int unpublishLocalVideo() {
        Log.i(TAG, "unpublishLocalVideo");
        return conferenceClient.stopLocalVideoPublish();
    }

    public int publishLocalAudio() {
        Log.i(TAG, "publishLocalAudio");
        return conferenceClient.startLocalAudioPublish();
    }

    public int unpublishLocalAudio() {
        Log.i(TAG, "unpublishLocalAudio");
        return conferenceClient.stopLocalAudioPublish();
    }

    public int subscribeRemoteVideo(String userId) {
        Log.i(TAG, "subscribeRemoteVideo: " + userId);
        return conferenceClient.subscribeVideoStream(userId);
    }

    public int unsubscribeRemoteVideo(String userId) {
        Log.i(TAG, "unsubscribeRemoteVideo: " + userId);
        return conferenceClient.unsubscribeVideoStream(userId);
    }

    /**
     * Mutes both the streaming manager's microphone and the session; only the session result
     * decides the return value, which is true when it is 0.
     */
    public boolean mute(boolean mute) {
        Log.i(TAG, "mute: " + mute);
        streamingManager.mute(mute);
        return conferenceClient.setMicrophoneMuted(mute) == 0;
    }

    /**
     * Returns false and does nothing when no conference is started; otherwise it returns true for
     * any session result except -1.
     */
    public boolean muteSpeaker(boolean mute) {
        Log.i(TAG, "muteSpeaker: " + mute);
        if (isConferenceStarted()) {
            return conferenceClient.setSpeakerMuted(mute) != -1;
        }
        return false;
    }

    public boolean isSpeakerMuted() {
        return conferenceClient.isSpeakerMuted();
    }

    /**
     * Room queries use the room id held by the RoomManager singleton, not any state of this
     * object.
     */
    public int getParticipantsCount() {
        return conferenceClient.getUserCount(RoomManager.getInstance().getRoomId());
    }

    public List<String> getParticipants() {
        return conferenceClient.getUserIds(RoomManager.getInstance().getRoomId());
    }

    public boolean kickoutUser(String userId) {
        Log.i(TAG, "kickoutUser: " + userId);
        return conferenceClient.kickoutUser(RoomManager.getInstance().getRoomId(), userId);
    }

    /**
     * Overload that identifies the user by view id instead of user id.
     */
    public boolean kickoutUser(int viewId) {
        Log.i(TAG, "kickoutUser: " + viewId);
        return conferenceClient.kickoutUserByViewId(RoomManager.getInstance().getRoomId(), viewId);
    }

    /**
     * Fails at once through the callback when the camera has not reached READY or a capture is
     * already running; otherwise it arms frameCapturer, and the frame is taken by the
     * frameCapturer.captureFrame call that onPreviewFrame makes for each preview frame.
     */
    public void captureFrame(RTCFrameCapturedCallback cb) {
        Log.i(TAG, "captureFrame");
        if (!frameCaptureReady) {
            cb.onFrameCaptureFailed(RTCFrameCapturedCallback.ERROR_CODE_CAMERA_NOT_READY);
            return;
        }
        if (frameCapturer.isCapturing()) {
            cb.onFrameCaptureFailed(RTCFrameCapturedCallback.ERROR_CODE_CAPTURING);
            return;
        }
        frameCapturer.configure(true, cb);
    }

    public boolean turnLightOff() {
        return streamingManager.turnLightOff();
    }

    public boolean turnLightOn() {
        return streamingManager.turnLightOn();
    }

    public void notifyActivityOrientationChanged() {
        streamingManager.notifyActivityOrientationChanged();
    }

    public void doSingleTapUp(int x, int y) {
        streamingManager.doSingleTapUp(x, y);
    }

    public void setFocusAreaIndicator(ViewGroup rootView, View indicatorView) {
        streamingManager.setFocusAreaIndicator(rootView, indicatorView);
    }

    public void setZoomValue(int percentage) {
        streamingManager.setZoomValue(percentage);
    }

    public int getMaxZoom() {
        return streamingManager.getMaxZoom();
    }

    public int getZoom() {
        return streamingManager.getZoom();
    }

    public boolean isZoomSupported() {
        return streamingManager.isZoomSupported();
    }

    // 摄像头切换
    public boolean switchCamera(final CameraStreamingSetting.CAMERA_FACING_ID facingId) {
        Log.i(TAG, "switchCamera " + facingId);
        if (!streamingManager.switchCamera(facingId)) {
            Log.e(TAG, "failed to switch camera !");
            return false;
        }
        cameraFacingId = facingId;
        return true;
    }

    /**
     * Swaps two render views between their parents: each view is removed, given the other's layout
     * params and inserted at index 0 in the other's parent. The view that moves up becomes the
     * media overlay, so it draws above the other surface. Nothing is done if either view has no
     * parent.
     */
    public void switchRenderView(GLSurfaceView viewToBottom, GLSurfaceView viewToUpper) {
        ViewGroup parentOfViewToBottom = (ViewGroup) viewToBottom.getParent();
        ViewGroup parentOfViewToUpper = (ViewGroup) viewToUpper.getParent();
        ViewGroup.LayoutParams paramsOfViewToBottom = viewToBottom.getLayoutParams();
        ViewGroup.LayoutParams paramsOfViewToUpper = viewToUpper.getLayoutParams();
        Log.i(TAG, "switchRenderView paramsOfViewToBottom: w = " + paramsOfViewToBottom.width + "x" + paramsOfViewToBottom.height);
        Log.i(TAG, "switchRenderView paramsOfViewToUpper: w = " + paramsOfViewToUpper.width + "x" + paramsOfViewToUpper.height);
        if (parentOfViewToBottom != null && parentOfViewToUpper != null) {
            parentOfViewToBottom.removeView(viewToBottom);
            parentOfViewToUpper.removeView(viewToUpper);

            viewToBottom.setLayoutParams(paramsOfViewToUpper);
            viewToUpper.setLayoutParams(paramsOfViewToBottom);

            parentOfViewToBottom.addView(viewToUpper, 0);
            parentOfViewToUpper.addView(viewToBottom, 0);

            viewToBottom.setZOrderMediaOverlay(false);
            viewToUpper.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Example: front camera with frontCameraMirror true and encodingMirror false gives true, and
     * after setEncodingMirror(true) it gives false; with any other facing, or with
     * frontCameraMirror false, the result is just encodingMirror.
     */
    private boolean isEncodingMirrored() {
        if (cameraFacingId == CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT && frontCameraMirror) {
            return !encodingMirror;
        }
        return encodingMirror;
    }

    /**
     * Preview mirroring goes straight to streamingManager and is independent of the encoding
     * mirror.
     */
    public boolean setPreviewMirror(boolean needMirror) {
        Log.i(TAG, "setPreviewMirror: " + needMirror);
        return streamingManager.setPreviewMirror(needMirror);
    }

    /**
     * Only stores the flag and always returns true; the change takes effect on the next frame
     * through isEncodingMirrored.
     */
    public boolean setEncodingMirror(boolean needMirror) {
        Log.i(TAG, "setEncodingMirror: " + needMirror);
        encodingMirror = needMirror;
        return true;
    }

    // for debugging
    public void setDebugLoggingEnabled(boolean enable) {
        streamingManager.setNativeLoggingEnabled(enable);
        if (enable) {
            RoomManager.getInstance().setLogParams2("debug verbose");
        } else {
            RoomManager.getInstance().setLogParams2("debug error");
        }
        debugLoggingEnabled = enable;
    }

    /**
     * 获取推流过程中的一些统计信息
     */
    public HashMap<String, RTCStreamStats> getStreamStats() {
        return conferenceClient.getStreamStats();
    }

    /**
     * 设置是否开启推流过程中的一些统计信息的采集
     */
    public void setStreamStatsEnabled(boolean enabled) {
        conferenceClient.setStreamStatsEnabled(enabled);
    }

    /**
     * 设置滤镜
     */
    public final void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE videoFilterType) {
        streamingManager.setVideoFilterType(videoFilterType);
    }

    /**
     * 更新美颜参数
     */
    public final void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting fbSetting) {
        streamingManager.updateFaceBeautySetting(fbSetting);
    }

    public final void setCameraParamSelectListener(RTCCameraParamSelectListener listener) {
        this.cameraParamSelectListener = listener;
    }

    public final void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        conferenceClient.setRemoteWindowEventListener(listener);
    }

    public final void setUserEventListener(RTCUserEventListener listener) {
        conferenceClient.setUserEventListener(listener);
    }

    /**
     * Stored here as well because onStateChanged raises READY, OPEN_CAMERA_FAIL and
     * AUDIO_RECORDING_FAIL itself, while conferenceClient receives the same listener.
     */
    public final void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        conferenceClient.setConferenceStateChangedListener(listener);
        conferenceStateListener = listener;
    }

    /**
     * Called from onPreviewFrame with each frame before the frame goes to the session; its return
     * value is ignored.
     */
    public final void setStreamingPreviewCallback(StreamingPreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    public final void setRemoteAudioEventListener(RTCRemoteAudioEventListener listener) {
        conferenceClient.setRemoteAudioEventListener(listener);
    }

    public final void setSurfaceTextureCallback(SurfaceTextureCallback surfaceTextureCallback) {
        streamingManager.setSurfaceTextureCallback(surfaceTextureCallback);
    }

    /**
     * Receives a duplicate of each audio buffer, so its reads do not move the position that
     * onAudioSourceAvailable reads from afterwards.
     */
    public final void setAudioSourceCallback(AudioSourceCallback audioSourceCallback) {
        this.audioSourceCallback = audioSourceCallback;
    }

    public final void setAudioLevelCallback(RTCAudioLevelCallback audioLevelCallback) {
        conferenceClient.setAudioLevelCallback(audioLevelCallback);
    }

    public final void setMediaSubscribeCallback(RTCMediaSubscribeCallback mediaSubscribeCallback) {
        conferenceClient.setMediaSubscribeCallback(mediaSubscribeCallback);
    }

    /**
     * 开启或关闭音量信息回调
     */
    public final int setAudioLevelMonitorEnabled(boolean enabled) {
        return conferenceClient.monitorAudioLevel(enabled);
    }

    /*********implement abstract interfaces***********/
    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> previewSizes) {
        if (cameraParamSelectListener != null) {
            return cameraParamSelectListener.onPreviewSizeSelected(previewSizes);
        } else {
            return null;
        }
    }

    @Override
    public boolean onPreviewFrame(byte[] data, int width, int height, int rotation, int fmt, long timeStampNs) {
        //1.视频尺寸变化
        if (previewWidth != width || previewHeight != height) {
            Log.i(TAG, "onPreviewFrame " + width + " x " + height + ", " + rotation + ", " + fmt);
            previewWidth = width;
            previewHeight = height;
        }

        //2.设置回调
        if (previewCallback != null) {
            previewCallback.onPreviewFrame(data, width, height, rotation, fmt, timeStampNs);
        }

        //3.截图
        frameCapturer.captureFrame(data, width, height, rotation, fmt);

        //4.数据推流
        if (debugLoggingEnabled) {
            Log.v(TAG, "input video " + width + " x " + height + ", " + rotation + ", " + fmt + ", timestamp = " + timeStampNs);
        }

        // The app callback and the frame capture above run even outside a conference; only the
        // session input stops here.
        if (!isConferenceStarted()) {
            return false;
        }

        // 1 表示 NV21，0 表示其他格式
        int format = (fmt == PLFourCC.FOURCC_NV21) ? 1 : 0;
        // data.length is passed as the frame size, and mirroring is decided per frame, so changes
        // from setEncodingMirror or switchCamera apply to the next frame.
        conferenceClient.inputVideoFrame(data, data.length, width, height, rotation, isEncodingMirrored(), format, timeStampNs);

        return true;
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long ts, boolean eof) {
        if (audioSourceCallback != null) {
            audioSourceCallback.onAudioSourceAvailable(byteBuffer.duplicate(), size, ts, eof);
        }
        if (debugLoggingEnabled) {
            Log.v(TAG, "input audio timestamp = " + ts);
        }
        if (!isConferenceStarted()) {
            return;
        }
        // The array is reallocated only when size changes: with 2048-byte buffers it is made once,
        // and a 4096-byte buffer then replaces it.
        if (audioBuffer == null || audioBuffer.length != size) {
            audioBuffer = new byte[size];
        }
        // Reads from the original buffer's position and advances it by size; the buffer must hold
        // at least size remaining bytes, or get throws BufferUnderflowException.
        byteBuffer.get(audioBuffer, 0, size);
        conferenceClient.inputAudioFrame(audioBuffer, size, 44100, 1, ts);
    }

    @Override
    public void onStateChanged(StreamingState streamingState, Object o) {
        Log.i(TAG, "onStateChanged: " + streamingState);
        switch (streamingState) {
            case READY:
                // The initial facing id for isEncodingMirrored comes from the camera setting;
                // later changes come from switchCamera.
                if (videoMode && cameraSetting != null) {
                    cameraFacingId = cameraSetting.getCameraFacingId();
                }
                // Also set on READY in audio-only mode, where captureFrame then passes its
                // readiness check.
                frameCaptureReady = true;
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.READY, 0);
                }
                break;
            case OPEN_CAMERA_FAIL:
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.OPEN_CAMERA_FAIL, 0);
                }
                break;
            case AUDIO_RECORDING_FAIL:
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.AUDIO_RECORDING_FAIL, 0);
                }
                break;
        }
    }

    @Override
    public boolean onRecordAudioFailedHandled(int code) {
        return false;
    }

    @Override
    public boolean onRestartStreamingHandled(int code) {
        return false;
    }
}
