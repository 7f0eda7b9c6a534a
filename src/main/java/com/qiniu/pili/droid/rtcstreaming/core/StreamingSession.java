/*
 * Runs a co-streaming session on the AVD engine. External video and audio frames go in through
 * fake capturers and are published into a room. Remote cameras are subscribed and rendered in a
 * pool of RTCVideoWindow objects, and the engine's mixed video and audio come back through
 * VideoFrameCallback and AudioFrameCallback. Local capture is shared by two features, the mix-data
 * callback and RTC streaming: whichever starts first runs startLocalCapture, and capture stops
 * only when the second is turned off. Engine events arrive through the anonymous listener fields,
 * which bind and free windows, maintain mixer overlays and forward state to the public listeners.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.Device;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.MAudio;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.PublishVideoOptions;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;
import cn.priladex.avd.VideoOptions;
import cn.priladex.avd.VideoRenderer;

import com.qiniu.pili.droid.rtcstreaming.RTCAudioInfo;
import com.qiniu.pili.droid.rtcstreaming.RTCAudioLevelCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaSubscribeCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamStats;
import com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 负责控制视频数据回调与调用底层推流库
 */

public final class StreamingSession implements RTCVideoWindow.OverlayRectListener {
    private static final String TAG = "StreamingSession";

    private AVDEngine mEngine;                   // 底层的音视频库的接口
    private Room mRoom;                          // 房间控制实例
    private MVideo mVideoModule;                 // 视频模块
    private MAudio mAudioModule;                 // 音频模块
    private MVideo.Camera mLocalCamera;          // 本地 Camera 设备
    private FakeVideoCapturer mFakeVideoCapturer; // 输入的视频数据采集器
    /**
     * Receives mixed video frames from mMixerDataListener; when null, mixed frames are still
     * counted for the fps log but go nowhere.
     */
    private VideoFrameCallback mVideoFrameCallback;
    /**
     * Receives mixed audio from mAudioMixerDataListener; when null, the mixed audio is dropped.
     */
    private AudioFrameCallback mAudioFrameCallback;
    private ArrayList<RTCVideoWindow> mWindows;  // 已经设置的窗口列表，用来复用和维护窗口的可用状态

    private boolean mLocalCaptureStarted = false;  // 标记本地采集是否已经开始
    private boolean mRtcStreamingStarted = false;  // 标记是否已开启 rtc
    private boolean mMixDataCallbackEnabled = false;  // 是否已经设置 mix 数据回调
    private volatile boolean mInputAvailable = false;   // 是否已准备好 inputFrame
    /**
     * Set only by onOpenMicrophoneResult with a zero reason and cleared by
     * onCloseMicrophoneResult, so it stays false until the engine reports the open.
     * stopLocalAudioCapture closes the microphone only while it is true, and inputAudioFrame uses
     * it to decide whether unavailable input blocks audio.
     */
    private boolean mMicrophoneOpened = false;

    /**
     * Read when local capture starts (hardware codec flag, reconnect counts, connect timeout,
     * encoding size and fps) and when a local publish succeeds (bitrate range). Later changes
     * therefore affect only the next start or publish, except the fps, which setConferenceOptions
     * pushes to the limiter at once.
     */
    private RTCConferenceOptions mConferenceOptions;
    /**
     * Frame counter and window start time for the mixed-video fps log in onVideoData; the window
     * restarts after more than 1000 ms have passed.
     */
    private int mPreviewFrameCount = 0;
    private long mLastFpsTime = 0;
    /**
     * Fixed at construction. When false, no fake camera is created, nothing is published or mixed
     * for video, and inputVideoFrame rejects every frame.
     */
    private boolean mVideoEnabled = true;

    /**
     * Mixer canvas size, with -1 meaning unset. When either value is not positive,
     * setMixDataCallbackEnabled makes the local camera the main mixer video instead of placing it
     * as an overlay.
     */
    private int mMixerVideoWidth = -1;
    private int mMixerVideoHeight = -1;
    /**
     * At most one of these two rects is non-null, because each setter clears the other. When the
     * local overlay is added, the pixel Rect is checked before the RectF.
     */
    private android.graphics.Rect mMixerOverlayRect = null;
    private RectF mMixerOverlayRectF = null;

    /**
     * Throttles inputVideoFrame toward the encoding fps passed in through setConferenceOptions.
     */
    private FPSController mFrameRateLimiter;

    private RTCRemoteWindowEventListener mRemoteWindowEventListener;
    private RTCUserEventListener mUserEventListener;
    private RTCConferenceStateChangedListener mConferenceStateListener;
    private RTCAudioLevelCallback mAudioLevelCallback;
    private RTCMediaSubscribeCallback mMediaSubscribeCallback;

    /**
     * Holds the last format given to inputVideoFrame, where 0 is I420 and 1 is NV21 as mapped by
     * toFourccType. It picks the fake capturer's initial fourcc, is reported with each mixed video
     * frame, and is reset to 0 when video capture stops.
     */
    private int mVideoFormat = 0;// I420
    /**
     * Changed only by setStreamStatsEnabled while a room is present; getMediaStats returns null
     * while it is false.
     */
    private boolean mStatsEnabled = false;

    /**
     * Touches the RoomManager singleton, then sets engine-wide options with H264 as the preferred
     * codec. videoEnabled decides, for the whole life of the session, whether any video is
     * captured.
     */
    public StreamingSession(boolean videoEnabled) {
        RoomManager.getInstance();
        mEngine = AVDEngine.instance();
        setVideoCodecPriority("H264");
        mEngine.setOption(AVDEngine.Option.eo_video_resolution_16balign, "true");
        mEngine.setOption(AVDEngine.Option.eo_video_swapwh_by_rotation, "true");
        mWindows = new ArrayList<>();
        mConferenceOptions = new RTCConferenceOptions();
        mFrameRateLimiter = new FPSController();
        mVideoEnabled = videoEnabled;
    }

    /**
     * Releases every registered window and empties the pool, so later subscriptions find no idle
     * window until addWindow is called again.
     */
    public void releaseWindows() {
        for (RTCVideoWindow window : mWindows) {
            window.release();
        }
        mWindows.clear();
    }

    /**
     * 添加窗口到管理类，当进行播放显示的时候会进行窗口分配
     *
     * @param window
     */
    public void addWindow(RTCVideoWindow window) {
        // Adding the window puts it in the pool that subscriptions bind to. Registering this
        // session as its listener routes later overlay rect changes to the mixer through
        // onOverlayRectChanged.
        mWindows.add(window);
        window.setOverlayRectListener(this);
    }

    /**
     * 设置混流时画面大小
     */
    public void setMixerOverlayRectF(int mainWidth, int mainHeight, RectF mixerOverlayRectF) {
        // Width and height are stored before the null check. A null rect therefore still updates
        // the size, then throws, and the previously set rect stays in place.
        mMixerVideoWidth = mainWidth;
        mMixerVideoHeight = mainHeight;
        if (null != mixerOverlayRectF) {
            mMixerOverlayRectF = mixerOverlayRectF;
            mMixerOverlayRect = null;
        } else {
            throw new NullPointerException("RectF cannot be null");
        }
    }

    /**
     * 设置混流时画面大小
     */
    public void setMixerOverlayRect(int mainWidth, int mainHeight, Rect mixerOverlayRect) {
        // Pixel variant of the setter above. The rect later reaches addMixerOverlayVideoPixel as
        // left, top, width and height; for example, Rect(10, 20, 330, 260) becomes 10, 20, 320,
        // 240.
        mMixerVideoWidth = mainWidth;
        mMixerVideoHeight = mainHeight;
        if (null != mixerOverlayRect) {
            mMixerOverlayRect = mixerOverlayRect;
            mMixerOverlayRectF = null;
        } else {
            throw new NullPointerException("Rect cannot be null");
        }
    }

    /**
     * 回调设置的数据的接口
     *
     * @param videoFrameCallback
     */
    public void setVideoFrameCallback(VideoFrameCallback videoFrameCallback) {
        mVideoFrameCallback = videoFrameCallback;
    }

    public void setAudioFrameCallback(AudioFrameCallback audioFrameCallback) {
        mAudioFrameCallback = audioFrameCallback;
    }

    public void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        mRemoteWindowEventListener = listener;
    }

    /**
     * The listener is stored even without a room. startLocalCapture calls this method again once
     * mRoom exists, so the user manager listener gets attached at that point.
     */
    public final void setUserEventListener(RTCUserEventListener listener) {
        mUserEventListener = listener;
        if (mRoom == null) {
            return;
        }
        MUserManager userManager = MUserManager.getUserManager(mRoom);
        if (userManager == null) {
            Log.e(TAG, "can't get user manager !");
            return;
        }
        // Passing null detaches the user manager listener, which stopLocalCapture relies on during
        // teardown.
        if (listener == null) {
            userManager.setListener(null);
        } else {
            userManager.setListener(mUserManagerListener);

            // Replays the current participants as join events, so a listener set mid-conference
            // learns about users already present. Later joins and leaves come from
            // mUserManagerListener.
            for (User user : userManager.getParticipants(0, userManager.getParticipantsCount())) {
                mUserEventListener.onUserJoinConference(user.getUserId());
                Log.d(TAG, "onUserJoinNotify:" + user.getUserId());
            }

        }
    }

    public void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        mConferenceStateListener = listener;
    }

    public void setAudioLevelCallback(RTCAudioLevelCallback cb) {
        mAudioLevelCallback = cb;
    }

    public void setMediaSubscribeCallback(RTCMediaSubscribeCallback cb) {
        mMediaSubscribeCallback = cb;
    }

    /**
     * 开始采集本地摄像头
     */
    private int startLocalVideoCapture() {
        // The fake camera and capturer are created once and reused until stopLocalVideoCapture
        // clears both; a repeated call only previews again.
        if (mLocalCamera == null || mFakeVideoCapturer == null) {
            mLocalCamera = new MVideo.Camera("RTCFakeCamera", "RTC fake camera");
            int width = mConferenceOptions.getVideoEncodingWidth();
            int height = mConferenceOptions.getVideoEncodingHeight();
            // Publish qualities are set only when both encoding dimensions are positive; otherwise
            // none are set on the camera.
            if (width > 0 && height > 0) {
                PublishVideoOptions options = new PublishVideoOptions(new MVideo.CameraCapability(width, height,
                        mConferenceOptions.getVideoEncodingFps()), VideoOptions.VideoCodec.codec_h264);
                mLocalCamera.setPublishedQualities(options);
            }
            // The capturer's initial fourcc follows mVideoFormat, which is 0 (I420) after
            // construction or after a stop.
            mFakeVideoCapturer = FakeVideoCapturer.Create(mFakeCapturerListener,
                    toFourccType(mVideoFormat), false);
            if (mFakeVideoCapturer == null) {
                Log.e(TAG, "Failed to create RTCFakeCamera !");
                return RTCErrorCode.ERROR_UNEXPECTED;
            }
            Log.d(TAG, "create local fake camera success !");
        }
        // Preview attaches the capturer locally without publishing; publishing happens separately
        // in startRTCStreaming.
        int ret = mVideoModule.previewLocalCamera(mLocalCamera, mFakeVideoCapturer, null);
        if (ret != 0) {
            Log.e(TAG, "prepare local video failed: " + ret);
            return ret;
        }
        Log.d(TAG, "prepare local video success !");
        Log.d(TAG, "startLocalVideoCapture success !");
        return 0;
    }

    private int startLocalAudioCapture() {
        if (mAudioModule == null) {
            return -1;
        }
        // The listener is attached before the open so that onOpenMicrophoneResult can set
        // mMicrophoneOpened. The final outcome of the open is reported through that callback.
        mAudioModule.setListener(mMicrophoneListener);
        int ret = mAudioModule.openMicrophone();
        if (ret != 0) {
            Log.e(TAG, "failed to open microphone: " + ret);
            return ret;
        }
        Log.d(TAG, "startLocalAudioCapture success !");
        return ret;
    }

    private int stopLocalVideoCapture() {
        if (mVideoModule == null) {
            return -1;
        }
        // Camera and capturer are torn down together and both nulled, so the next
        // startLocalVideoCapture recreates them. Until then inputVideoFrame rejects frames because
        // the capturer is null.
        if (mLocalCamera != null && mFakeVideoCapturer != null) {
            mVideoModule.unpreviewLocalCamera(mLocalCamera.getId());
            FakeVideoCapturer.destoryCapturer(mFakeVideoCapturer);
            mFakeVideoCapturer = null;
            mLocalCamera = null;
        }
        // Resetting the format means a restarted capturer is created as I420, and the next NV21
        // frame switches the room's callback format again.
        mVideoFormat = 0;
        Log.d(TAG, "stopLocalVideoCapture success !");
        return 0;
    }

    private int stopLocalAudioCapture() {
        if (mAudioModule == null) {
            return -1;
        }
        if (mMicrophoneOpened) {
            mAudioModule.closeMicrophone();
            mMicrophoneOpened = false;
        }
        // The listener is removed whether or not the microphone was open, so level and status
        // notifications stop here.
        mAudioModule.setListener(null);
        Log.d(TAG, "stopLocalAudioCapture success !");
        return 0;
    }

    /**
     * 开始本地数据的采集，注意此方法不是多线程安全，如果要做多线程控制，请自行控制本方法
     */
    private int startLocalCapture(String userId) {
        // Shared by both features. It obtains the room, applies options, fetches the audio and
        // video modules, starts capture and attaches listeners. It returns 0 or an error code, and
        // mLocalCaptureStarted stays false on any failure.
        if (!mEngine.isWorking()) {
            Log.e(TAG, "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        // Capture was already started by the other feature; returning 0 lets the caller go on with
        // the shared capture.
        if (mLocalCaptureStarted) {
            Log.e(TAG, "Local preview already started !");
            return 0;
        }

        // The given userId is used as the key for Room.obtain.
        Room room = Room.obtain(userId);
        if (room == null) {
            Log.e(TAG, "startLocalCapture obtain room id failed !");
            return RTCErrorCode.ERROR_ROOM_NOT_FOUND;
        }

        // The hardware priority option is engine-wide, so it is rewritten on every start to match
        // the current options.
        if (mConferenceOptions.isHWCodecEnabled()) {
            mEngine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "true");
        } else {
            mEngine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "false");
        }

        // Rejoin and reconnect counts both take getReconnectTimes. These room options are applied
        // before any module is fetched from the room.
        room.setOption(Room.Option.ro_room_auto_rejoin, "true");
        room.setOption(Room.Option.ro_room_rejoin_times, String.valueOf(mConferenceOptions.getReconnectTimes()));
        room.setOption(Room.Option.ro_room_reconnect_times, String.valueOf(mConferenceOptions.getReconnectTimes()));
        room.setOption(Room.Option.ro_room_connect_timeout, String.valueOf(mConferenceOptions.getConnectTimeout()));

        // Both modules are fetched even in audio-only mode, because the video module's listener
        // and its published camera list are still used for remote streams.
        mVideoModule = MVideo.getVideo(room);
        mAudioModule = MAudio.getAudio(room);

        if (mVideoModule == null || mAudioModule == null) {
            Log.e(TAG, "mVideoModule == null || mAudioModule == null !");
            return 1006;
        }

        int ret;

        if (mVideoEnabled) {
            ret = startLocalVideoCapture();
            if (ret != 0) {
                return ret;
            }
        }

        // The camera listener is attached regardless of mVideoEnabled, so remote camera events
        // still arrive in audio-only mode.
        if (mVideoModule != null) {
            mVideoModule.setListener(mCameraListener);
        }

        // A non-zero result returns before mRoom is stored and before mLocalCaptureStarted is set.
        ret = startLocalAudioCapture();
        if (ret != 0) {
            return ret;
        }

        // mRoom is stored only after both captures have started, so getMediaStats and
        // setStreamStatsEnabled see no room until then.
        mRoom = room;
        mRoom.setListener(mRoomListener);

        // Running the setter again now that mRoom exists attaches the user manager listener and
        // replays the participants already present.
        if (mUserEventListener != null) {
            setUserEventListener(mUserEventListener);
        }

        mLocalCaptureStarted = true;
        Log.d(TAG, "start local capture success !");

        return 0;
    }

    private int stopLocalCapture() {
        // Returns 0 when nothing is running, so callers may stop without checking first.
        if (!mLocalCaptureStarted) {
            Log.e(TAG, "stopLocalCapture failed, not started !");
            return 0;
        }

        if (mVideoEnabled) {
            stopLocalVideoCapture();
        }

        if (mVideoModule != null) {
            mVideoModule.setListener(null);
        }

        // Audio capture is always stopped here, while video capture is stopped only when video is
        // enabled, mirroring the start order.
        stopLocalAudioCapture();

        // Passing null detaches the user manager listener; mUserEventListener is kept, so the next
        // startLocalCapture attaches it again.
        RTCUserEventListener userEventListener = mUserEventListener;
        setUserEventListener(null);
        mUserEventListener = userEventListener;

        // Dropping mRoom makes getMediaStats, setStreamStatsEnabled and setUserEventListener treat
        // the session as having no room.
        if (mRoom != null) {
            mRoom.setListener(null);
            mRoom = null;
        }

        mLocalCaptureStarted = false;
        Log.d(TAG, "stop local capture success !");
        return 0;
    }

    /**
     * 设置开始对合流数据进行回调，合流回调包含视频和音频
     *
     * @param userId 上麦后的 id
     */
    public int setMixDataCallbackEnabled(String userId) {
        // Starts delivery of the engine's mixed output. It starts local capture if needed, lays
        // out the local camera and the remote windows already bound on the mixer canvas, then
        // attaches the video and audio mixer listeners.
        if (!mEngine.isWorking()) {
            Log.e(TAG, "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        // A second enable is a no-op that still returns 0.
        if (mMixDataCallbackEnabled) {
            Log.e(TAG, "setMixDataCallbackEnabled failed, callback already started !");
            return 0;
        }

        // The id is checked only while the flag is off, so a null id is accepted silently once the
        // callback is already enabled.
        if (userId == null) {
            Log.e(TAG, "setMixDataCallbackEnabled failed, invalid params !");
            return RTCErrorCode.ERROR_INVALID_ALG;
        }

        // When RTC streaming already started capture, its room is reused and this userId is not
        // used.
        if (!mLocalCaptureStarted) {
            int ret = startLocalCapture(userId);
            if (ret != 0) {
                Log.e(TAG, "failed to startLocalCapture !");
                return ret;
            }
        }

        if (mVideoEnabled) {
            // With a canvas size set, the local camera is placed as an overlay, using the pixel
            // Rect if present and otherwise the RectF. Without a size, the local camera is set as
            // the main mixer video.
            if (mMixerVideoWidth > 0 && mMixerVideoHeight > 0) {
                int result = mVideoModule.setMixerVideoSize(mMixerVideoWidth, mMixerVideoHeight, "");
                Log.d(TAG, "setMixerMainVideo: " + mMixerVideoWidth + "x" + mMixerVideoHeight + ", result = " + result);
                if (null != mMixerOverlayRect) {
                    addRectOverlay(mMixerOverlayRect, mLocalCamera.getId());
                } else if (null != mMixerOverlayRectF) {
                    addRectFOverlay(mMixerOverlayRectF, mLocalCamera.getId());
                } else {
                    Log.e(TAG, "Both Rect or RectF are null");
                }
            } else {
                int ret = mVideoModule.setMixerMainVideo(mLocalCamera.getId());
                Log.d(TAG, "setMixerMainVideo result = " + ret);
            }

            // Remote windows already bound to a video id get their overlays now; windows bound
            // later get theirs in onSubscribeResult.
            for (RTCVideoWindow window : mWindows) {
                String videoId = window.getRenderer().getVideoId();
                if (videoId != null) {
                    addWindowOverlay(window, videoId);
                }
            }

            // Video mixer data is attached only with video enabled, while the audio mixer listener
            // below is attached in both modes.
            mVideoModule.setMixerDataListener(mMixerDataListener);
        }

        mAudioModule.setMixerDataListener(mAudioMixerDataListener);

        mMixDataCallbackEnabled = true;
        // Input becomes available as soon as either feature is on.
        mInputAvailable = true;
        Log.d(TAG, "setMixDataCallbackEnabled success !");

        return 0;
    }

    /**
     * 停止对合流数据进行回调
     */
    public int setMixDataCallbackDisabled() {
        // Input is blocked during teardown and restored at the end to the RTC streaming state, so
        // frames keep flowing while co-streaming still runs.
        mInputAvailable = false;
        if (!mMixDataCallbackEnabled) {
            Log.e(TAG, "setMixDataCallbackDisabled failed, callback already stopped !");
            // On this early return the callback is off, so availability simply follows RTC
            // streaming again.
            mInputAvailable = mRtcStreamingStarted;
            return 0;
        }

        if (mAudioModule != null) {
            mAudioModule.setMixerDataListener(null);
        }

        // The mixer layout is cleared, so a later enable rebuilds it from the rects and windows
        // current at that time.
        if (mVideoModule != null && mVideoEnabled) {
            mVideoModule.clearMixerVideos();
            mVideoModule.setMixerDataListener(null);
            Log.d(TAG, "clearMixerVideos !");
        }

        // Local capture is stopped only when RTC streaming no longer needs it.
        if (!mRtcStreamingStarted) {
            stopLocalCapture();
        }

        mMixDataCallbackEnabled = false;
        mInputAvailable = mRtcStreamingStarted;
        Log.d(TAG, "setMixDataCallbackDisabled success !");

        return 0;
    }

    public boolean isMixDataCallbackEnabled() {
        return mMixDataCallbackEnabled;
    }

    /**
     * 开启连麦推流，并订阅房间内已发布的远端视频
     *
     * @param userId 上麦后的 id
     */
    public int startRTCStreaming(String userId) {
        Log.d(TAG, "start rtc streaming...");

        if (!mEngine.isWorking()) {
            Log.e(TAG, "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        // A repeated start returns 0 without publishing or subscribing again.
        if (mRtcStreamingStarted) {
            Log.e(TAG, "startRTCStreaming failed, RTCStreaming already started !");
            return 0;
        }

        if (userId == null) {
            Log.e(TAG, "setMixDataCallbackEnabled failed, invalid params !");
            return RTCErrorCode.ERROR_INVALID_ALG;
        }

        // When the mix callback already started capture, its room is reused and this userId is not
        // used.
        if (!mLocalCaptureStarted) {
            int ret = startLocalCapture(userId);
            if (ret != 0) {
                Log.e(TAG, "failed to startLocalCapture !");
                return ret;
            }
        }

        // Publishes the fake camera that preview started. Success arrives later in
        // onPublishLocalResult, which sets the mixer main video and the bitrate.
        if (mVideoEnabled) {
            int ret = mVideoModule.publishLocalCamera(mLocalCamera, mFakeVideoCapturer);
            if (ret != 0) {
                Log.e(TAG, "failed to publish local fake camera, result = " + ret);
                return ret;
            }
        }

        // Cameras already published in the room are subscribed now, and later ones arrive through
        // onPublishCameraNotify. The media subscribe callback can veto each owner, and
        // subscribeRemoteDevice skips the local camera.
        List<MVideo.Camera> existingCameras = mVideoModule.getPublishedCameras();
        for (MVideo.Camera camera : existingCameras) {
            String remoteUserId = mVideoModule.getOwnerId(camera.getId());
            if (mMediaSubscribeCallback != null && !mMediaSubscribeCallback.isSubscribeVideoStream(remoteUserId)) {
                Log.d(TAG, "user ignore the camera, don't subscribe it !");
                continue;
            }
            subscribeRemoteDevice(camera);
        }

        // The camera and microphone status listeners report publish success only while this flag
        // is set.
        mRtcStreamingStarted = true;

        mInputAvailable = true;

        Log.d(TAG, "start rtc streaming success !");

        return 0;
    }

    /**
     * 停止连麦推流
     */
    public int stopRTCStreaming() {
        // Same pattern as disabling the mix callback: input is blocked during teardown, and
        // availability ends up following the mix callback state.
        mInputAvailable = false;
        if (!mRtcStreamingStarted) {
            Log.e(TAG, "RTC streaming is not started !");
            mInputAvailable = mMixDataCallbackEnabled;
            return 0;
        }

        if (mVideoEnabled && mVideoModule != null && mLocalCamera != null) {
            mVideoModule.unpublishLocalCamera(mLocalCamera.getId());
        }

        // Each bound window is freed before its stream is unsubscribed: the renderer is detached,
        // the window hidden, its overlay removed and the detach event sent.
        for (RTCVideoWindow window : mWindows) {
            String videoId = window.getRenderer().getVideoId();
            if (mVideoModule != null && videoId != null) {
                unsubscribeRemoteWindow(videoId);
                mVideoModule.unsubscribe(videoId);
            }
        }

        // Local capture is stopped only when the mix callback no longer needs it.
        if (!mMixDataCallbackEnabled) {
            stopLocalCapture();
        }

        mRtcStreamingStarted = false;
        mInputAvailable = mMixDataCallbackEnabled;
        Log.d(TAG, "stop rtc streaming success !");
        return 0;
    }

    /**
     * 输入视频数据帧的接口
     *
     * @param data        待传入的数据 format: I420
     * @param dataOffset  data的偏移量，默认为 0
     * @param width       视频的宽
     * @param height      视频的高
     * @param dataStride  视频的行跨度
     * @param isTextureId data是否为TextureId，默认为 false
     * @param format      I420 NV21
     * @return 是否成功
     */
    public boolean inputVideoFrame(byte[] data, int dataOffset, int width, int height,
                                   int dataStride, boolean isTextureId, int format, long ptsNs) {
        // A frame must pass four checks: engine working, capturer present, video enabled and input
        // available. Only then are the rate limiter and the format switch applied.
        if (!mEngine.isWorking()) {
            Log.e(TAG, "RTCEngine is not initialize !");
            return false;
        }

        if (mFakeVideoCapturer == null) {
            Log.e(TAG, "inputVideoFrame failed since fake video has been destroyed");
            return false;
        }

        if (!mVideoEnabled) {
            Log.e(TAG, "inputVideoFrame failed, not support send video frame in pure audio mode !");
            return false;
        }

        if (!mInputAvailable) {
            Log.e(TAG, "inputVideoFrame failed not available !");
            return false;
        }

        // When the limiter returns true, the frame is not handed to the capturer, yet the call
        // still returns true.
        if (mFrameRateLimiter.shouldAllowFrame()) {
            return true;
        }

        // A format change switches the room's mixer callback format to match the input. Example:
        // the first NV21 frame has format 1 while mVideoFormat is 0, so the room switches to NV21
        // and mVideoFormat becomes 1. A later frame with format 2 switches back to I420 and is fed
        // as I420 by toFourccType.
        if (format != mVideoFormat) {
            if (format == 1) {
                mRoom.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
                Log.d(TAG, "inputVideoFrame, set video format: NV21 !");
            } else {
                mRoom.setOption(Room.Option.ro_video_mixerdata_callback_format, "I420");
                Log.d(TAG, "inputVideoFrame, set video format: I420 !");
            }
            mVideoFormat = format;
        }

        // Offset, stride and the texture flag are passed through unchanged; a non-zero engine
        // result is logged and reported as false.
        int ret = mFakeVideoCapturer.inputCapturedFrame(ptsNs, width, height, data, dataOffset, dataStride,
                isTextureId, toFourccType(format));
        if (ret != 0) {
            Log.e(TAG, "inputCapturedVideoFrame failed, result: " + ret);
            return false;
        }

        return true;
    }

    /**
     * 输入音频数据帧的接口
     *
     * @param data         待传入的数据
     * @param dataOffset
     * @param sampleRateHz 音频的采样频率
     * @param channelCount 通道数
     * @param timestampNs  时间戳
     * @return 是否成功
     */
    public boolean inputAudioFrame(byte[] data, int dataOffset, int sampleRateHz, int channelCount, long timestampNs) {
        if (!mEngine.isWorking()) {
            Log.e(TAG, "RTCEngine is not initialize !");
            return false;
        }

        // Audio is refused only when input is unavailable and the microphone is open. With the
        // microphone closed, frames are forwarded whenever the engine is working, even before
        // either feature starts.
        if (!mInputAvailable && mMicrophoneOpened) {
            Log.e(TAG, "inputAudioFrame failed not available !");
            return false;
        }

        // The audio capturer comes from FakeAudioCapturer.instance() rather than from this
        // session's room or modules.
        int ret = FakeAudioCapturer.instance().inputCapturedFrame(timestampNs, sampleRateHz, channelCount, data,
                dataOffset);
        if (ret != 0) {
            Log.e(TAG, "inputAudioFrame failed, result: " + ret);
            return false;
        }

        return true;
    }

    /**
     * 获取房间内用户的数量
     *
     * @param roomName 房间名
     */
    public int getUserCount(String roomName) {
        // Works on any room by name, independent of this session's capture state; -1 signals that
        // the room could not be obtained.
        Room room = Room.obtain(roomName);
        if (room == null) {
            Log.e(TAG, "getUserCount obtain room failed: " + roomName);
            return -1;
        }
        return MUserManager.getUserManager(room).getParticipantsCount();
    }

    /**
     * 获取房间内用户的 id 列表
     */
    public List<String> getUserIds(String roomName) {
        List<String> userIds = new ArrayList<>();
        Room room = Room.obtain(roomName);
        if (room == null) {
            Log.e(TAG, "getUserCount obtain room failed: " + roomName);
            return userIds;
        }
        MUserManager userManager = MUserManager.getUserManager(room);
        if (userManager == null) {
            Log.e(TAG, "can't get user manager !");
            return userIds;
        }

        // Participants are read in one range, from 0 up to the current count, so the list reflects
        // the user manager at the time of the call.
        for (User user : userManager.getParticipants(0, userManager.getParticipantsCount())) {
            userIds.add(user.getUserId());
        }

        return userIds;
    }

    /**
     * 踢出房间的某个用户
     *
     * @param roomName 房间名
     * @param glSurfaceViewId 待踢出用户的显示界面id
     * @return 是否成功
     */
    public boolean kickoutUserOfView(String roomName, int glSurfaceViewId) {
        // Resolves the view id to the owner of the stream that the view renders, then kicks that
        // user from the named room. It returns false when no bound window has that view id.
        String userId = findUserIdByViewId(glSurfaceViewId);
        if (userId == null) {
            Log.e(TAG, "kickoutUser no user attached with glSurfaceViewId: " + glSurfaceViewId);
            return false;
        }

        return kickoutUser(roomName, userId);
    }

    /**
     * 踢出房间的某个用户
     *
     * @param roomName 房间名
     * @param userId 待踢出用户的 userId
     * @return 是否成功
     */
    public boolean kickoutUser(String roomName, String userId) {
        Room room = Room.obtain(roomName);
        if (room == null) {
            Log.e(TAG, "kickoutUser obtain room failed: " + roomName);
            return false;
        }

        // Success only when the engine returns 0.
        return room.kickoutUser(0, userId) == 0;
    }

    /**
     * Replacing the options updates the frame limiter's target fps at once; the other values are
     * read at the next capture start or publish.
     */
    public void setConferenceOptions(RTCConferenceOptions options) {
        mConferenceOptions = options;
        mFrameRateLimiter.setDesireFps(options.getVideoEncodingFps());
    }

    /**
     * 根据 id 找到对应显示的 UserId
     *
     * @param glSurfaceViewId id
     * @return userId
     */
    private String findUserIdByViewId(int glSurfaceViewId) {
        // Only windows bound to a video id are matched. The owner comes from mVideoModule, which
        // exists only once local capture has been started.
        for (RTCVideoWindow window : mWindows) {
            String videoId = window.getRenderer().getVideoId();
            if (videoId != null && window.getGLSurfaceView().getId() == glSurfaceViewId) {
                return mVideoModule.getOwnerId(videoId);
            }
        }
        return null;
    }


    /**
     * 遍历远端窗口列表，找到一个没有占用的窗口，如果找不到则返回 null
     *
     * @return 没有占用的 RTCVideoWindow
     */
    private RTCVideoWindow findIdleRemoteWindow() {
        // A window is idle while its renderer has no video id. The id is set in onSubscribeResult
        // and cleared in unsubscribeRemoteWindow.
        for (RTCVideoWindow window : mWindows) {
            if (window.getRenderer().getVideoId() == null) {
                return window;
            }
        }

        Log.e(TAG, "no idle remote view holder ");

        return null;
    }

    /**
     * 遍历远端窗口列表，找到 videoId 对应的窗口
     *
     * @param videoId videoId
     * @return 对应的窗口
     */
    private RTCVideoWindow findRemoteWindow(String videoId) {
        // videoId must not be null; windows without an id are skipped.
        for (RTCVideoWindow window : mWindows) {
            String windowVideoId = window.getRenderer().getVideoId();
            if (windowVideoId != null && videoId.equals(windowVideoId)) {
                return window;
            }
        }

        Log.e(TAG, "remote view holder not found: " + videoId);

        return null;
    }

    /**
     * 订阅某个用户的视频，需在开启连麦后调用
     */
    public boolean subscribeVideoStream(String userId) {
        // Subscribing by user works only during RTC streaming; the window is bound later, when
        // onSubscribeResult arrives.
        if (!mRtcStreamingStarted || mVideoModule == null) {
            Log.e(TAG, "subscribeVideoStream failed: must be called after rtc streaming !");
            return false;
        }

        MVideo.Camera camera = findCameraByUserId(userId);

        if (camera == null) {
            Log.e(TAG, "subscribeVideoStream failed: can't find camera from userId:" + userId);
            return false;
        }

        return subscribeRemoteDevice(camera);
    }

    /**
     * Requests a subscription only if an idle window exists at this moment. The window is not
     * reserved here; onSubscribeResult looks for an idle window again when the result arrives.
     */
    private boolean subscribeRemoteDevice(Device device) {
        // 自己本地已经 publish，不用再 subscribe
        if (isLocalUser(device.getId())) {
            return false;
        }

        RTCVideoWindow window = findIdleRemoteWindow();

        if (window == null) {
            Log.e(TAG, "subscribeVideoStream failed: can't find idle window !");
            return false;
        }

        // The return value reflects only the engine's acceptance of the request, not the later
        // subscribe result.
        int ret = mVideoModule.subscribe(device.getId());

        Log.d(TAG, "subscribe remote video streaming: " + ret + ", " + device.getId());

        return ret == 0;
    }

    /**
     * 取消订阅某个用户的视频，需在开启连麦后调用
     */
    public boolean unsubscribeVideoStream(String userId) {
        // Works only during RTC streaming and only for users whose stream is currently bound to a
        // window.
        if (!mRtcStreamingStarted || mVideoModule == null) {
            Log.e(TAG, "unsubscribeVideoStream failed: must be called after rtc streaming !");
            return false;
        }

        String videoId = findVideoIdByUserId(userId);

        if (videoId == null) {
            Log.e(TAG, "unsubscribeVideoStream failed: can't find camera from userId:" + userId);
            return false;
        }

        // The unsubscribe is sent before the window is freed; unsubscribeRemoteWindow still
        // resolves the owner through getOwnerId for the detach event.
        int ret = mVideoModule.unsubscribe(videoId);
        unsubscribeRemoteWindow(videoId);

        Log.d(TAG, "unsubscribe remote video streaming: " + ret + ", " + videoId);

        return ret == 0;
    }

    /**
     * 根据 userId 对比找到对应的 camera
     *
     * @param userId userId
     * @return Camera
     */
    private MVideo.Camera findCameraByUserId(String userId) {
        List<MVideo.Camera> existingCameras = mVideoModule.getPublishedCameras();

        for (MVideo.Camera camera : existingCameras) {
            // Compares getOwnerId against userId, so the first published camera owned by that user
            // is returned.
            if (mVideoModule.getOwnerId(camera.getId()).equals(userId)) {
                return camera;
            }
        }

        return null;
    }

    /**
     * 根据 userId 对比找到对应的 videoId
     *
     * @param userId userId
     * @return videoId
     */
    private String findVideoIdByUserId(String userId) {
        // Searches only bound windows, so a user whose stream is subscribed but not yet attached
        // to a window is not found.
        for (RTCVideoWindow window : mWindows) {
            String videoId = window.getRenderer().getVideoId();
            if (videoId != null && mVideoModule.getOwnerId(videoId).equals(userId)) {
                return videoId;
            }
        }

        return null;
    }

    /**
     * 设置麦克风静音开关
     *
     * @param muted
     */
    public int setMicrophoneMuted(boolean muted) {
        // Muting closes the microphone and removes its listener rather than silencing samples;
        // unmuting reopens it through startLocalAudioCapture.
        if (null == mAudioModule) {
            Log.e(TAG, "setMicrophoneMuted must be called after rtc streaming");
            return -1;
        }
        Log.d(TAG, "setMicrophoneMuted: " + muted);
        return muted ? stopLocalAudioCapture() : startLocalAudioCapture();
    }

    public int setSpeakerMuted(boolean muted) {
        if (null == mAudioModule) {
            Log.e(TAG, "setSpeakerMuted must be called after rtc streaming");
            return -1;
        }
        Log.d(TAG, "setSpeakerMuted: " + muted);
        // Returns the engine's result code directly.
        return muted ? mAudioModule.muteSpeaker() : mAudioModule.unmuteSpeaker();
    }

    public boolean isSpeakerMuted() {
        if (null != mAudioModule) {
            return mAudioModule.ismuteSpeaker();
        } else {
            Log.e(TAG, "isSpeakerMuted must be called after rtc streaming");
            return false;
        }
    }

    public int setAudioLevelMonitorEnabled(boolean enabled) {
        if (null != mAudioModule) {
            // Levels are then reported through mMicrophoneListener to mAudioLevelCallback, which
            // only works while that listener is attached.
            return enabled ? mAudioModule.monitorAudioLevel() : mAudioModule.unmonitorAudioLevel();
        }
        Log.w(TAG, "Audio level monitor must be enabled after rtc streaming");
        return -1;
    }

    /**
     * 遍历远端窗口，对比 remoteId 取消订阅对应的窗口
     *
     * @param remoteId remote device id
     */
    private void unsubscribeRemoteWindow(String remoteId) {
        // Frees the window bound to remoteId: detaches the renderer, clears its video id so
        // findIdleRemoteWindow can reuse it, hides it on the main thread, drops its mixer overlay
        // if mixing is on and informs the remote window listener. Nothing happens when no window
        // holds the id.
        RTCVideoWindow window = findRemoteWindow(remoteId);

        // 找到对应 id 的窗口
        if (window != null) {
            Log.d(TAG, "unsubscribe remote video streaming: " + remoteId);
            mVideoModule.detachRender(window.getRenderer());
            window.getRenderer().setVideoId(null);
            setWindowVisibility(window, View.INVISIBLE);
            if (mMixDataCallbackEnabled) {
                mVideoModule.removeOverlayVideo(remoteId);
            }
            if (mRemoteWindowEventListener != null) {
                mRemoteWindowEventListener.onRemoteWindowDetached(window, mVideoModule.getOwnerId(remoteId));
            }
            Log.d(TAG, "unsubscribe remote video streaming success " + remoteId);
        }
    }

    private boolean setVideoCodecPriority(String codecId) {
        // Only H264 and VP8 are accepted; any other id leaves the engine option unchanged and
        // returns false.
        if (!codecId.equals("H264") && !codecId.equals("VP8")) {
            return false;
        }

        mEngine.setOption(AVDEngine.Option.eo_video_codec_priority, codecId);

        return true;
    }

    /**
     * Compares the device's owner with the local user; a null id or a missing video module counts
     * as remote.
     */
    private boolean isLocalUser(String id) {
        return mVideoModule != null && id != null && mVideoModule.isSelfUser(mVideoModule.getOwnerId(id));
    }

    public boolean isAudioOnly() {
        return mConferenceOptions.isBuiltInAECEnabled();
    }

    /*
        对回调和内部类的处理
     */

    private MAudio.Listener mMicrophoneListener = new MAudio.Listener() {
        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus deviceStatus, String userId) {
            // Only the local microphone reaching the published status during RTC streaming becomes
            // AUDIO_PUBLISH_SUCCESS; status changes for other users are ignored.
            if (mAudioModule.isSelfUser(userId)) {
                if (mRtcStreamingStarted && deviceStatus == Device.DeviceStatus.published) {
                    notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_SUCCESS, 0);
                }
           }
        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {
            if (null != mAudioLevelCallback) {
                Log.d(TAG, "onAudioLevelMonitorNotify " + audioInfo.toString());
                mAudioLevelCallback.onAudioLevelChanged(new RTCAudioInfo(audioInfo));
            }
        }

        @Override
        public void onOpenMicrophoneResult(int reason) {
            Log.d(TAG, "onOpenMicrophoneResult " + reason);
            // A zero reason marks the microphone open; any other reason is forwarded as
            // AUDIO_PUBLISH_FAILED with the reason as the error code.
            if (reason == 0) {
                mMicrophoneOpened = true;
            } else {
                notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_FAILED, reason);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int reason) {
            Log.d(TAG, "onOpenMicrophoneResult " + reason);
            // The flag is cleared whatever the reason, so a failed close is treated as closed.
            mMicrophoneOpened = false;
        }
    };

    /**
     * Drives the remote window lifecycle. Publish notices lead to subscriptions, subscribe results
     * bind windows, unpublish notices free them, and the local publish result configures the mixer
     * and the bitrate.
     */
    private MVideo.Listener mCameraListener = new MVideo.Listener() {
        @Override
        public void onCameraStatusNotify(Device.DeviceStatus deviceStatus, String id) {
            if (isLocalUser(id)) {
                if (mRtcStreamingStarted && deviceStatus == Device.DeviceStatus.published) {
                    notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_SUCCESS, 0);
                }
            }
        }

        @Override
        public void onCameraDataNotify(int i, String s, String s1) {
        }

        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            Log.d(TAG, "onPublishCameraNotify: " + camera.getId());
            String userId = mVideoModule.getOwnerId(camera.getId());
            // Without a subscribe callback every remote camera is subscribed;
            // subscribeRemoteDevice still skips the local camera and needs an idle window.
            if (mMediaSubscribeCallback == null || mMediaSubscribeCallback.isSubscribeVideoStream(userId)) {
                subscribeRemoteDevice(camera);
            } else {
                Log.d(TAG, "user ignore the camera, don't subscribe it !");
            }
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            Log.d(TAG, "onUnpublishCameraNotify: " + camera.getId());
            // Remote unpublishes are handled only while RoomManager reports the room as joined.
            if (RoomManager.getInstance().isJoined()) {
                if (mVideoModule != null) {
                    mVideoModule.unsubscribe(camera.getId());
                }
                unsubscribeRemoteWindow(camera.getId());
            }
        }

        @Override
        public void onSubscribeResult(int result, String deviceId) {
            Log.d(TAG, "onSubscribeResult: " + deviceId);
            if (result == 0) {
                // The first idle window at result time is bound. If none is free, the stream stays
                // subscribed without a renderer.
                RTCVideoWindow window = findIdleRemoteWindow();
                if (window != null) {
                    mVideoModule.attachRender(deviceId, window.getRenderer());
                    // Setting the video id marks the window busy for findIdleRemoteWindow and lets
                    // the first-frame callback resolve the stream's owner.
                    window.getRenderer().setVideoId(deviceId);
                    window.getRenderer().setFirstFrameCallback(firstFrameCallback);
                    setWindowVisibility(window, View.VISIBLE);
                    // While mixing is on, the new stream gets an overlay from the window's rect;
                    // otherwise it gets one when mixing is enabled.
                    if (mMixDataCallbackEnabled) {
                        addWindowOverlay(window, deviceId);
                    }

                    if (mRemoteWindowEventListener != null) {
                        mRemoteWindowEventListener.onRemoteWindowAttached(window, mVideoModule.getOwnerId(deviceId));
                    }

                    Log.d(TAG, "onSubscribe success: " + deviceId);
                }
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String deviceId) {
            Log.d(TAG, "onUnsubscribeResult: " + deviceId);
        }

        @Override
        public void onPublishLocalResult(int result, String deviceId) {
            Log.d(TAG, "onPublishLocalResult: " + deviceId);

            if (result != 0) {
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_FAILED, result);
            } else {
                // The local stream becomes the mixer main video only when no local overlay rect
                // was configured; otherwise it was placed as an overlay when mixing was enabled.
                if (mMixerOverlayRect == null && mMixerOverlayRectF == null) {
                    mVideoModule.setMixerMainVideo(deviceId);
                }

                // The bitrate range is applied only when both limits are positive.
                if (mConferenceOptions.getMinVideoBitrate() > 0 && mConferenceOptions.getMaxVideoBitrate() > 0) {
                    mVideoModule.setVideoBitrate(deviceId, mConferenceOptions.getMinVideoBitrate(),
                            mConferenceOptions.getMaxVideoBitrate());
                }
            }
        }

        @Override
        public void onUnpublishLocalResult(int result, String deviceId) {
            Log.d(TAG, "onUnpublishLocalResult: " + deviceId);
        }
    };

    /**
     * Reports a remote renderer's first frame by owner id, resolved through the renderer's current
     * video id.
     */
    private VideoRenderer.FirstFrameCallback firstFrameCallback = new VideoRenderer.FirstFrameCallback() {
        @Override
        public void onFirstFrameArrived(VideoRenderer renderer) {
            if (mRemoteWindowEventListener != null && mVideoModule != null) {
                mRemoteWindowEventListener.onFirstRemoteFrameArrived(mVideoModule.getOwnerId(renderer.getVideoId()));
            }
        }
    };

    /**
     * Receives mixed video. The size from onVideoSize is cached in this listener, and frames are
     * dropped until a positive size has arrived.
     */
    private MVideo.MixerDataListener mMixerDataListener = new MVideo.MixerDataListener() {
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        @Override
        public void onVideoSize(int mixVideoWidth, int mixVideoHeight) {
            Log.d(TAG, "onVideoSize: " + mixVideoWidth + "x" + mixVideoHeight);
            mVideoWidth = mixVideoWidth;
            mVideoHeight = mixVideoHeight;
        }

        @Override
        public void onVideoData(long timestamp, byte[] data, int length) {
            // Example: on the first frame mLastFpsTime is 0, so the window closes at once and logs
            // 0. Later, 31 frames over 1030 ms log 31*1000/1030 = 30 by integer division.
            mPreviewFrameCount++;
            long curTime = System.currentTimeMillis();
            if (mPreviewFrameCount != 0) {
                if (curTime - mLastFpsTime > 1000) {
                    long previewFps = mPreviewFrameCount * 1000 / (curTime - mLastFpsTime);
                    Log.d(TAG, "Video preview fps : " + previewFps);
                    mLastFpsTime = curTime;
                    mPreviewFrameCount = 0;
                }
            }

            if (mVideoFrameCallback != null && mVideoWidth > 0 && mVideoHeight > 0) {
                // Stride is passed as 0 and isTextureId as false. The format is the last input
                // format, which matches the room's mixer callback format set in inputVideoFrame.
                mVideoFrameCallback.onVideoFrame(data, mVideoWidth, mVideoHeight, 0, false, mVideoFormat, timestamp);
            }
        }
    };

    private MAudio.MixerDataListener mAudioMixerDataListener = new MAudio.MixerDataListener() {
        @Override
        public void onAudioParam(int sampleRate, int channels) {

        }

        @Override
        public void onAudioData(long timestamp, byte[] data, int length) {
            // The sample rate and channel count from onAudioParam are not kept, so only the data,
            // length and timestamp reach the callback.
            if (mAudioFrameCallback != null) {
                mAudioFrameCallback.onAudioFrame(data, length, timestamp);
            }
        }
    };

    private Room.Listener mRoomListener = new Room.Listener() {
        @Override
        public void onJoinResult(int i) {

        }

        @Override
        public void onLeaveIndication(int reasonCode, String reason) {
            // A duplicate-join code maps to USER_JOINED_AGAIN; every other leave reason is
            // reported as USER_KICKOUT_BY_HOST, with error code 0 in both cases.
            if (reasonCode == RTCErrorCode.ERROR_USER_DUPLICATE_JOIN) {  // 异地登录
                notifyConferenceStateChanged(RTCConferenceState.USER_JOINED_AGAIN, 0);
            } else {
                notifyConferenceStateChanged(RTCConferenceState.USER_KICKOUT_BY_HOST, 0);
            }
        }

        @Override
        public void onPublicData(byte[] data, int length, String userId) {
        }

        @Override
        public void onPrivateData(byte[] data, int length, String userId) {
        }

        @Override
        public void onAppDataNotify(String userId, String notifyData) {
        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus status) {

        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus connStatus) {
            // Connection statuses other than these three are not forwarded.
            if (connStatus == Room.ConnectionStatus.connecting) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTING, 0);
            } else if (connStatus == Room.ConnectionStatus.connected) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTED, 0);
            } else if (connStatus == Room.ConnectionStatus.connectFailed) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECT_FAIL, 0);
            }
        }
    };

    /*
   窗口显示逻辑
    */
    private void setWindowVisibility(final RTCVideoWindow window, int visibility) {
        // Posted to the main looper, so the view change runs on the UI thread whatever thread the
        // caller is on.
        Handler handler = new Handler(Looper.getMainLooper());
        final int viz = visibility;
        handler.post(new Runnable() {
            @Override
            public void run() {
                window.setVisibility(viz);
            }
        });
    }

    /**
     * The window's RectF takes priority over its pixel Rect; a window with neither gets no
     * overlay.
     */
    private void addWindowOverlay(RTCVideoWindow window, String remoteWindowId) {
        if (window.getMixOverlayRectF() != null) {
            addRectFOverlay(window.getMixOverlayRectF(), remoteWindowId);
        } else if (window.getMixOverlayRect() != null) {
            addRectOverlay(window.getMixOverlayRect(), remoteWindowId);
        } else {
            Log.e(TAG, "Please config mix overlay rect !");
        }
    }

    /**
     * Only logs when the rect or the video module is missing, so no overlay is added before local
     * capture has started.
     */
    private void addRectOverlay(android.graphics.Rect rect, String remoteWindowId) {
        if (null != rect && null != mVideoModule) {
            //left top width height
            mVideoModule.addMixerOverlayVideoPixel(remoteWindowId, 0, rect.left, rect.top, rect.width(), rect.height());
            Log.d(TAG, "addRemoteWindowOverlayRect: " + rect.left + "," + rect.top + "," + rect.width() + "," + rect.height());
        } else {
            Log.e(TAG, "addRemoteWindowOverlayRect with null Rect param");
        }
    }

    private void addRectFOverlay(RectF rectF, String remoteWindowId) {
        if (null != rectF && null != mVideoModule) {
            mVideoModule.addMixerOverlayVideo(remoteWindowId, 0, rectF.left, rectF.top, rectF.width(), rectF.height());
            Log.d(TAG, "addRemoteWindowOverlayRect: " + rectF.left + "," + rectF.top + "," + rectF.width() + "," + rectF.height());
        } else {
            Log.e(TAG, "addRemoteWindowOverlayRect with null RectF param");
        }
    }

    /**
     * Logs every state and drops it silently when no listener is set.
     */
    private void notifyConferenceStateChanged(RTCConferenceState state, int errorCode) {
        Log.d(TAG, "notifyConferenceStateChanged: " + state + ", extra = " + errorCode);
        if (mConferenceStateListener != null) {
            mConferenceStateListener.onConferenceStateChanged(state, errorCode);
        }
    }

    /**
     * 回调接口
     */
    public interface VideoFrameCallback {
        /**
         * format is 0 for I420 or 1 for NV21, as last passed to inputVideoFrame, and this class
         * always passes stride 0.
         */
        void onVideoFrame(byte[] data, int width, int height, int stride, boolean isTextureId, int format, long timestamp);
    }

    public interface AudioFrameCallback {
        void onAudioFrame(byte[] data, int size, long timestamp);
    }

    /**
     * Maps 0 to I420 and 1 to NV21; any other value also maps to I420, so unknown formats are fed
     * as I420.
     */
    public FakeVideoCapturer.FourccType toFourccType(int format) {
        switch (format) {
            case 0:
                return FakeVideoCapturer.FourccType.ft_I420;
            case 1:
                return FakeVideoCapturer.FourccType.ft_NV21;
            default:
                return FakeVideoCapturer.FourccType.ft_I420;
        }
    }

    /*
       按窗口当前的合流区域更新其 overlay
     */
    @Override
    public void onOverlayRectChanged(RTCVideoWindow window) {
        String windowVideoId = window.getRenderer().getVideoId();
        // Ignored until local capture has started and the window is bound to a stream.
        if (!mLocalCaptureStarted || mVideoModule == null || windowVideoId == null) {
            return;
        }
        // Updates the overlay placed by addWindowOverlay, with the same priority of RectF over the
        // pixel Rect.
        if (window.getMixOverlayRectF() != null) {
            RectF rect = window.getMixOverlayRectF();
            mVideoModule.updateMixerOverlayVideo(windowVideoId, 0, rect.left, rect.top, rect.width(), rect.height());
        } else if (window.getMixOverlayRect() != null) {
            Rect rect = window.getMixOverlayRect();
            mVideoModule.updateMixerOverlayVideoPixel(windowVideoId, 0, rect.left, rect.top, rect.width(), rect.height());
        } else {
            Log.e(TAG, "Please config mix overlay rect !");
        }
    }

    public HashMap<String, RTCStreamStats> getMediaStats() {
        // Needs both a room and stats enabled through setStreamStatsEnabled; otherwise null is
        // returned rather than an empty map.
        if (null == mRoom || !mStatsEnabled) {
            Log.w(TAG, "getMediaStats must be called after rtc streaming");
            return null;
        } else {
            HashMap<String, RTCStreamStats> map = new HashMap<>();
            // An audio-only session has no local camera, so its local stream is left out.
            if (mLocalCamera != null) {
                // The local entry is keyed by the owner id of the local camera, the same kind of
                // key used for remote entries.
                map.put(mVideoModule.getOwnerId(mLocalCamera.getId()),
                        new RTCStreamStats(mRoom.getMediaStats(mLocalCamera.getId())));
            }

            // Remote entries are keyed by owner id. Windows whose view has no id, or that have no
            // bound stream, are skipped, and two windows with the same owner leave only the later
            // entry.
            for (RTCVideoWindow window : mWindows) {
                int id = window.getGLSurfaceView().getId();
                if (id != View.NO_ID) {
                    if (null != findUserIdByViewId(id)) {
                        map.put(findUserIdByViewId(id), new RTCStreamStats(mRoom.getMediaStats(window.getRenderer().getVideoId())));
                    }
                }
            }

            return map;
        }
    }

    /**
     * Without a room the request is only logged and mStatsEnabled keeps its value, so stats have
     * to be enabled after local capture starts.
     */
    public void setStreamStatsEnabled(boolean enabled) {
        if (mRoom != null) {
            mRoom.enableStats(enabled);
            mStatsEnabled = enabled;
        } else {
            Log.w(TAG, "setStreamStatsEnabled must be called after rtc streaming");
        }
    }

    // 自定义视频数据源的监听
    private FakeVideoCapturer.Listener mFakeCapturerListener = new FakeVideoCapturer.Listener() {
        @Override
        public void onStart() {
            Log.d(TAG, "Fake video capture started !");
        }

        @Override
        public void onStop() {
            Log.d(TAG, "Fake video capture stopped !");
        }
    };

    /**
     * Forwards join and leave events to mUserEventListener. It is attached only while a listener
     * is set and a room exists, as arranged by setUserEventListener.
     */
    private MUserManager.Listener mUserManagerListener = new MUserManager.Listener() {
        @Override
        public void onUserStatusNotify(int status, String s) {

        }

        /*
        onUserDataNotify
        回调，用于获取其它用户发来的自定义数据
    * */
        @Override
        public void onUserDataNotify(String s, String s1) {

        }

        /*
        onUserJoinNotify
        入会消息回调
    * */
        @Override
        public void onUserJoinNotify(User user) {
            Log.d(TAG, "onUserJoinNotif" +
                    "y:" + user.getUserId());
            // The null check covers the period between stopLocalCapture clearing the field and
            // restoring it.
            if (mUserEventListener != null) {
                mUserEventListener.onUserJoinConference(user.getUserId());
            }
        }

        @Override
        public void onUserUpdateNotify(User user) {

        }

        @Override
        public void onUserLeaveNotify(User user) {
            Log.d(TAG, "onUserLeaveNotify:" + user.getUserId());
            if (mUserEventListener != null) {
                mUserEventListener.onUserLeaveConference(user.getUserId());
            }
        }
    };
}
