/*
 * Runs one audio/video conference on the AVD engine, with the app supplying raw frames instead of
 * a device camera or microphone. startConference joins through the RoomManager singleton and, on
 * success, initConferenceEnv binds the room, its video and audio modules and this class's
 * listeners. The app then publishes local media and pushes frames through inputVideoFrame and
 * inputAudioFrame, which feed a fake video capturer and the shared fake audio capturer. Remote
 * cameras are subscribed into a pool of RTCVideoWindow objects added beforehand, and engine
 * notifications are translated into RTCConferenceState events and app callbacks. stopConference or
 * release reverses the setup; setConferenceOptions and addWindow must come before the calls that
 * read them.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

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

import com.qiniu.pili.droid.rtcstreaming.RTCAudioInfo;
import com.qiniu.pili.droid.rtcstreaming.RTCAudioLevelCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaSubscribeCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteAudioEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStartConferenceCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamStats;
import com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Outside a conference mRoom is null, while mVideoModule and mAudioModule keep the modules of the
 * last joined room, because deinitConferenceEnv only clears their listeners.
 */
public final class MeetingSession {

    private static final String TAG = "MeetingSession";

    private Room mRoom;
    private AVDEngine mEngine;
    private MVideo mVideoModule;
    private MAudio mAudioModule;
    private MVideo.Camera mCamera;
    private FakeVideoCapturer mVideoCapturer;
    /**
     * Set true only by onOpenMicrophoneResult, so it lags openMicrophone until the engine reports
     * back; stopLocalAudioCapture and onCloseMicrophoneResult set it false.
     */
    private boolean mMicrophoneOpened = false;
    /**
     * Frame format code of the last frame pushed: 0 maps to I420 and 1 to NV21 through
     * toFourccType. It is reset to 0 when capture stops, so the next NV21 frame sets the room's
     * mixer format again.
     */
    private int mVideoFormat = 0;

    private boolean mIsStreamStatsEnabled = false;
    /**
     * Both flags are read on each inputVideoFrame or inputAudioFrame call, which may run on
     * another thread than the publish calls; volatile makes each write visible there.
     */
    private volatile boolean mIsVideoPublished = false;
    private volatile boolean mIsAudioPublished = false;

    /**
     * Pool of render windows owned by this session. A window counts as idle while its render's
     * video id is null, and a remote stream can only be subscribed while an idle one exists.
     */
    private ArrayList<RTCVideoWindow> mRemoteViewHolders;

    /**
     * Paces inputVideoFrame to the options' encoding fps; its target is updated in
     * setConferenceOptions.
     */
    private FPSController mFrameRateController;

    private RTCConferenceOptions mOptions;
    private RTCUserEventListener mUserEventListener;
    private RTCRemoteWindowEventListener mRemoteWindowEventListener;
    private RTCMediaSubscribeCallback mMediaSubscribeCallback;
    private RTCConferenceStateChangedListener mConferenceStateListener;
    private RTCAudioLevelCallback mAudioLevelCallback;
    private RTCRemoteAudioEventListener mRemoteAudioEventListener;

    public MeetingSession() {
        // The returned instance is unused; only the call itself matters here.
        RoomManager.getInstance();

        mEngine = AVDEngine.instance();

        // setVideoCodec accepts only "H264" or "VP8"; this sets H264 as the engine's preferred
        // codec.
        setVideoCodec("H264");
        mEngine.setOption(AVDEngine.Option.eo_video_resolution_16balign, "true");
        mEngine.setOption(AVDEngine.Option.eo_video_swapwh_by_rotation, "true");

        mRemoteViewHolders = new ArrayList<>();
        mOptions = new RTCConferenceOptions();
        // Until setConferenceOptions is called, the controller keeps whatever fps it was
        // constructed with.
        mFrameRateController = new FPSController();
    }

    /**
     * The conference is stopped first so each bound window is detached and unsubscribed while
     * still in the list; afterwards the windows are released and the pool is empty, so new windows
     * must be added before another subscription can bind.
     */
    public void release() {
        stopConference();
        for (RTCVideoWindow view : mRemoteViewHolders) {
            view.release();
        }
        mRemoteViewHolders.clear();
    }

    public void addWindow(RTCVideoWindow view) {
        mRemoteViewHolders.add(view);
    }

    /**
     * Join state lives in the RoomManager singleton, not in this instance, so every MeetingSession
     * sees the same answer.
     */
    public boolean isInConference() {
        if (RoomManager.getInstance().isJoined()) {
            return true;
        }
        return false;
    }

    /**
     * Joining is asynchronous: the result arrives through RoomManager's JoinCallback. mOptions is
     * read at join time for the AEC flag, so setConferenceOptions must be called before this.
     */
    public void startConference(String userId, String roomName, String roomToken, RTCStartConferenceCallback callback) {
        Log.i(TAG, "startConference...");

        if (callback == null) {
            throw new IllegalArgumentException("RTCStartConferenceCallback can't be null !");
        }

        final RTCStartConferenceCallback fCallback = callback;
        RoomManager.getInstance().joinRoom(userId, roomName, roomToken, mOptions.isBuiltInAECEnabled(), new RoomManager.JoinCallback() {

            @Override
            public void onSuccess() {
                // A non-zero code from initConferenceEnv is routed through this callback's own
                // onError, so the app sees setup failures through onStartConferenceFailed just
                // like join failures.
                int errorCode = initConferenceEnv(RoomManager.getInstance().getRoomId());
                if (errorCode == 0) {
                    Log.i(TAG, "onJoinRoomSuccess success !");
                    fCallback.onStartConferenceSuccess();
                } else {
                    onError(errorCode);
                }
            }

            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "onJoinRoomFailed: " + errorCode);
                fCallback.onStartConferenceFailed(errorCode);
            }
        });
    }

    /**
     * When not joined, deinitConferenceEnv returns at once, so a repeated call does nothing beyond
     * logging.
     */
    public void stopConference() {
        Log.i(TAG, "stopConference...");
        deinitConferenceEnv();
        Log.i(TAG, "stopConference success !");
    }

    /**
     * Returns 0 on success or an RTCErrorCode; the room id comes from RoomManager after a
     * successful join.
     */
    private int initConferenceEnv(String roomId) {
        Log.i(TAG, "initConferenceEnv: " + roomId);

        Room room = Room.obtain(roomId);
        if (room == null) {
            Log.e(TAG, "initConferenceEnv failed, failed to obtain room id !");
            return RTCErrorCode.ERROR_ROOM_NOT_FOUND;
        }

        // set engine options
        if (mOptions.isHWCodecEnabled()) {
            mEngine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "true");
        } else {
            mEngine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "false");
        }

        // set room options
        room.setOption(Room.Option.ro_room_auto_rejoin, "true");
        // The same reconnect count drives both the rejoin and the reconnect limits.
        room.setOption(Room.Option.ro_room_rejoin_times, String.valueOf(mOptions.getReconnectTimes()));
        room.setOption(Room.Option.ro_room_reconnect_times, String.valueOf(mOptions.getReconnectTimes()));
        room.setOption(Room.Option.ro_room_connect_timeout, String.valueOf(mOptions.getConnectTimeout()));

        // The modules are looked up per room, so each new conference rebinds them here.
        mVideoModule = MVideo.getVideo(room);
        mAudioModule = MAudio.getAudio(room);
        if (mVideoModule == null || mAudioModule == null) {
            Log.e(TAG, "initConferenceEnv failed, mVideoModule == null || mAudioModule == null !");
            return RTCErrorCode.ERROR_UNEXPECTED;
        }

        mVideoModule.setListener(mVideoListener);
        mAudioModule.setListener(mMicrophoneListener);

        // mRoom is set only after both modules are found, so a failed setup leaves mRoom null and
        // setUserEventListener skips attaching.
        mRoom = room;
        mRoom.setListener(mRoomListener);
        // setUserEventListener returns early while mRoom is null, so a listener stored before
        // joining is attached here; it also replays each current participant as a join event.
        if (mUserEventListener != null) {
            setUserEventListener(mUserEventListener);
        }

        // Cameras already published when setup runs are checked here, each subject to the app's
        // isSubscribeVideoStream decision and to an idle window being available; without a
        // subscribe callback none is subscribed.
        List<MVideo.Camera> cameras = mVideoModule.getPublishedCameras();
        for (MVideo.Camera camera : cameras) {
            String userId = mVideoModule.getOwnerId(camera.getId());
            if (mMediaSubscribeCallback != null && mMediaSubscribeCallback.isSubscribeVideoStream(userId)) {
                subscribeDevice(camera);
            }
        }

        Log.i(TAG, "initConferenceEnv success !");
        return 0;
    }

    /**
     * Teardown order: local video is unpublished and its capturer destroyed, the microphone
     * closed, remote windows detached and unsubscribed, listeners removed, and only then is the
     * room left. Always returns 0.
     */
    private int deinitConferenceEnv() {
        Log.i(TAG, "deinitConferenceEnv...");
        if (!isInConference()) {
            return 0;
        }
        stopLocalVideoPublish();
        stopLocalVideoCapture();
        // The microphone is closed too, or the next conference refuses to open it (2012).
        stopLocalAudioPublish();

        // Each bound window is detached locally first, then the engine stream is unsubscribed;
        // unbound windows (null video id) are skipped.
        for (RTCVideoWindow view : mRemoteViewHolders) {
            String videoId = view.getVideoRender().getVideoId();
            if (mVideoModule != null && videoId != null) {
                unsubscribeRemoteVideo(videoId);
                mVideoModule.unsubscribe(videoId);
            }
        }

        // Clearing the listener detaches the user-manager listener while mRoom is still set; after
        // mRoom is nulled below this call would return early. The app's listener is kept, so the
        // next conference attaches it again.
        RTCUserEventListener userEventListener = mUserEventListener;
        setUserEventListener(null);
        mUserEventListener = userEventListener;

        if (mRoom != null) {
            mRoom.setListener(null);
            mRoom = null;
        }
        // The modules' listeners are cleared; initConferenceEnv sets them again on the next start.
        if (mVideoModule != null) {
            mVideoModule.setListener(null);
        }
        if (mAudioModule != null) {
            mAudioModule.setListener(null);
        }

        // Passing null means the leave result is not reported back here.
        RoomManager.getInstance().leaveRoom(null);
        Log.i(TAG, "deinitConferenceEnv success !");
        return 0;
    }

    public final void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        mRemoteWindowEventListener = listener;
    }

    /**
     * The listener is stored even with no room, and is attached at the next initConferenceEnv. A
     * non-null listener immediately receives onUserJoinConference for every participant the user
     * manager reports; null detaches the manager listener but keeps nothing else.
     */
    public final void setUserEventListener(RTCUserEventListener listener) {
        mUserEventListener = listener;
        if (mRoom == null) {
            return;
        }

        MUserManager userManager = MUserManager.getUserManager(mRoom);
        if (userManager == null) {
            Log.e(TAG, "can't get user manager !");
        } else {
            if (listener == null) {
                userManager.setListener(null);
            } else {
                userManager.setListener(mUserManagerListener);
                int userCount = userManager.getParticipantsCount();
                // Fetches the full participant list, from index 0 for the current count.
                List<User> users = userManager.getParticipants(0, userCount);
                for (User user : users) {
                    listener.onUserJoinConference(user.getUserId());
                    Log.i(TAG, "onUserJoinNotify:" + user.getUserId());
                }
            }
        }
    }

    public final void setMediaSubscribeCallback(RTCMediaSubscribeCallback callback) {
        mMediaSubscribeCallback = callback;
    }

    public final void setConferenceStateChangedListener(RTCConferenceStateChangedListener listener) {
        mConferenceStateListener = listener;
    }

    public final void setAudioLevelCallback(RTCAudioLevelCallback listener) {
        mAudioLevelCallback = listener;
    }

    public final void setRemoteAudioEventListener(RTCRemoteAudioEventListener listener) {
        mRemoteAudioEventListener = listener;
    }

    /**
     * Creates the fake camera and starts its preview, then publishes it. A second call while a
     * camera exists returns ERROR_REPEATED_ACTION from startLocalVideoCapture, so nothing is
     * published twice.
     */
    public int startLocalVideoPublish() {
        Log.i(TAG, "startLocalVideoPublish...");

        int result = startLocalVideoCapture();
        if (result != 0) {
            return result;
        }

        result = mVideoModule.publishLocalCamera(mCamera, mVideoCapturer);
        if (result != 0) {
            Log.e(TAG, "startLocalVideoPublish failed, result: " + result);
            return result;
        }

        // Only now does inputVideoFrame accept frames; the publish success itself is reported
        // later through onCameraStatusNotify as VIDEO_PUBLISH_SUCCESS.
        mIsVideoPublished = true;
        Log.i(TAG, "startLocalVideoPublish result: " + result);
        return 0;
    }

    public int stopLocalVideoPublish() {
        Log.i(TAG, "stopLocalVideoPublish...");
        // Cleared before the capturer is destroyed, so inputVideoFrame stops feeding it first.
        mIsVideoPublished = false;

        // Unpublishing is attempted only when a camera and capturer exist; the capture is torn
        // down either way.
        if (mCamera != null && mVideoCapturer != null && mVideoModule != null) {
            int result = mVideoModule.unpublishLocalCamera(mCamera.getId());
            Log.e(TAG, "unpublishLocalCamera, result: " + result);
        }

        int result = stopLocalVideoCapture();
        Log.i(TAG, "stopLocalVideoPublish result: " + result);
        return result;
    }

    /**
     * Publishing audio means opening the microphone; frames are accepted only after
     * onOpenMicrophoneResult reports success and sets mMicrophoneOpened.
     */
    public int startLocalAudioPublish() {
        Log.i(TAG, "startLocalAudioPublish...");

        int result = startLocalAudioCapture();
        Log.i(TAG, "startLocalAudioPublish result: " + result);
        return result;
    }

    public int stopLocalAudioPublish() {
        Log.i(TAG, "stopLocalAudioPublish...");
        int result = stopLocalAudioCapture();
        Log.i(TAG, "stopLocalAudioPublish result: " + result);
        return result;
    }

    /**
     * Requires a joined room with a video module and no existing local camera; returns 0 or an
     * RTCErrorCode.
     */
    private int startLocalVideoCapture() {
        Log.i(TAG, "startLocalVideoCapture...");

        if (!isInConference() || mVideoModule == null) {
            Log.e(TAG, "startLocalVideoCapture failed, not join room !");
            return RTCErrorCode.ERROR_NOT_JOIN_ROOM;
        }

        if (mCamera != null && mVideoCapturer != null) {
            Log.e(TAG, "startLocalVideoCapture failed, already started !");
            return RTCErrorCode.ERROR_REPEATED_ACTION;
        }

        mCamera = new MVideo.Camera("RTCFakeCamera", "RTC fake camera");
        int width = mOptions.getVideoEncodingWidth();
        int height = mOptions.getVideoEncodingHeight();
        // Publish quality is set only when both dimensions are positive; otherwise the camera
        // keeps the engine's defaults. The fps comes from the same options.
        if (width > 0 && height > 0) {
            PublishVideoOptions publishVideoOptions = new PublishVideoOptions(new MVideo.CameraCapability(width, height, mOptions.getVideoEncodingFps()),
                    VideoOptions.VideoCodec.codec_h264);
            mCamera.setPublishedQualities(publishVideoOptions);
        }

        // The capturer's initial fourcc comes from mVideoFormat, normally 0 here (I420), since
        // stopping capture resets it.
        mVideoCapturer = FakeVideoCapturer.Create(mFakeCapturerListener, toFourccType(mVideoFormat), false);
        if (mVideoCapturer == null) {
            Log.e(TAG, "Failed to create RTCFakeCamera !");
            return RTCErrorCode.ERROR_UNEXPECTED;
        }
        Log.i(TAG, "create local fake camera success !");

        // Preview is started with no local render; its result code is returned unchanged on
        // failure, leaving mCamera and mVideoCapturer set until stopLocalVideoCapture clears them.
        int result = mVideoModule.previewLocalCamera(mCamera, mVideoCapturer, null);
        if (result != 0) {
            Log.e(TAG, "preview local video failed: " + result);
            return result;
        }

        Log.i(TAG, "startLocalVideoCapture success !");
        return 0;
    }

    /**
     * Always returns 0; the fields are cleared even when no module was available to unpreview or
     * destroy through.
     */
    private int stopLocalVideoCapture() {
        Log.i(TAG, "stopLocalVideoCapture...");

        if (mCamera != null && mVideoCapturer != null && mVideoModule != null) {
            mVideoModule.unpreviewLocalCamera(mCamera.getId());
            FakeVideoCapturer.destoryCapturer(mVideoCapturer);
        }

        mVideoCapturer = null;
        mCamera = null;
        mVideoFormat = 0;

        Log.i(TAG, "stopLocalVideoCapture success !");
        return 0;
    }

    /**
     * A zero result only means openMicrophone was accepted; the open itself is confirmed
     * asynchronously by onOpenMicrophoneResult.
     */
    private int startLocalAudioCapture() {
        Log.i(TAG, "startLocalAudioCapture...");

        if (!isInConference() || mAudioModule == null) {
            Log.e(TAG, "startLocalAudioCapture failed, not join room !");
            return RTCErrorCode.ERROR_NOT_JOIN_ROOM;
        }

        // This guard reads mMicrophoneOpened, which becomes true only in the callback, so a second
        // call made before that callback arrives passes it.
        if (mMicrophoneOpened) {
            Log.e(TAG, "startLocalAudioCapture failed, microphone already opened !");
            return RTCErrorCode.ERROR_REPEATED_ACTION;
        }

        int result = mAudioModule.openMicrophone();
        if (result != 0) {
            Log.e(TAG, "failed to open microphone: " + result);
            return result;
        }

        mIsAudioPublished = true;
        Log.i(TAG, "startLocalAudioCapture success !");
        return 0;
    }

    private int stopLocalAudioCapture() {
        Log.i(TAG, "stopLocalAudioCapture...");
        // Cleared first so inputAudioFrame rejects frames before the microphone is closed.
        mIsAudioPublished = false;

        // mMicrophoneOpened is forced false afterwards whether or not closeMicrophone was called,
        // so a later start can open it again.
        if (mMicrophoneOpened && mAudioModule != null) {
            mAudioModule.closeMicrophone();
        }
        mMicrophoneOpened = false;

        Log.i(TAG, "stopLocalAudioCapture success !");
        return 0;
    }

    /**
     * format is the app's frame format code (1 for NV21, anything else treated as I420); returns
     * false when not joined, not published, or the capturer rejects the frame.
     */
    public boolean inputVideoFrame(byte[] data, int length, int width, int height, int rotation,
                                   boolean isLandscape, int format, long timeStamp) {
        if (!isInConference()) {
            Log.e(TAG, "not in conference !");
            return false;
        }
        if (!mIsVideoPublished) {
            return false;
        }
        // shouldAllowFrame() returning true means this frame is dropped to hold the desired fps, yet
        // the caller still sees success; only frames it lets through reach the capturer.
        if (mFrameRateController.shouldAllowFrame()) {
            return true;
        }

        // The room option is written only when the format changes. Example: first frame with
        // format 1 while mVideoFormat is 0 sets NV21 and stores 1; later format-1 frames skip this
        // block until a format-0 frame switches it back to I420.
        if (format != mVideoFormat) {
            if (format == 1) {
                mRoom.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
                Log.i(TAG, "inputVideoFrame, set video format: NV21 !");
            } else {
                mRoom.setOption(Room.Option.ro_video_mixerdata_callback_format, "I420");
                Log.i(TAG, "inputVideoFrame, set video format: I420 !");
            }
            mVideoFormat = format;
        }

        if (mVideoCapturer != null) {
            // The capturer was created with the format held in mVideoFormat at capture start, but
            // each frame passes its own fourcc, so a format switch mid-session still reaches the
            // capturer. It takes channel 0, the rotation and a timestamp in ms.
            int result = mVideoCapturer.inputCapturedFrame(0, width, height, data, rotation, (int) (timeStamp / 1000000), isLandscape, toFourccType(format));
            if (result != 0) {
                Log.e(TAG, "inputCapturedVideoFrame failed, result: " + result);
                return false;
            }
        }
        return true;
    }

    /**
     * Both publish flags must hold, so frames sent after startLocalAudioPublish but before the
     * microphone-open callback return false. The timestamp is passed through unchanged.
     */
    public boolean inputAudioFrame(byte[] data, int size, int sampleRate, int channel, long timeStamp) {
        if (!isInConference()) {
            Log.e(TAG, "not in conference !");
            return false;
        }
        if (!mIsAudioPublished || !mMicrophoneOpened) {
            return false;
        }

        int result = FakeAudioCapturer.instance().inputCapturedFrame(timeStamp, sampleRate, channel, data, size);
        if (result != 0) {
            Log.e(TAG, "inputAudioFrame failed, result: " + result);
            return false;
        }
        return true;
    }


    /**
     * Returns -1 when the room cannot be obtained; otherwise the user manager's participant count.
     */
    public int getUserCount(String roomId) {
        Room room = Room.obtain(roomId);
        if (room == null) {
            Log.e(TAG, "getUserCount obtain room failed: " + roomId);
            return -1;
        }
        MUserManager manager = MUserManager.getUserManager(room);
        return manager.getParticipantsCount();
    }

    /**
     * Returns an empty list when the room or its user manager cannot be obtained.
     */
    public List<String> getUserIds(String roomId) {
        List<String> userIds = new ArrayList<>();
        Room room = Room.obtain(roomId);
        if (room == null) {
            Log.e(TAG, "getUserCount obtain room failed: " + roomId);
            return userIds;
        }
        MUserManager userManager = MUserManager.getUserManager(room);
        if (userManager == null) {
            Log.e(TAG, "can't get user manager !");
            return userIds;
        }
        int count = userManager.getParticipantsCount();
        List<User> participants = userManager.getParticipants(0, count);
        for (User user : participants) {
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    /**
     * viewId is matched against the GLSurfaceView id of a window currently bound to a stream;
     * unbound windows never match.
     */
    public boolean kickoutUserByViewId(String roomId, int viewId) {
        String userId = findUserIdByViewId(viewId);
        if (userId == null) {
            Log.e(TAG, "kickoutUser no user attached with glSurfaceViewId: " + viewId);
            return false;
        }
        return kickoutUser(roomId, userId);
    }

    public boolean kickoutUser(String roomId, String userId) {
        Room room = Room.obtain(roomId);
        if (room == null) {
            Log.e(TAG, "kickoutUser obtain room failed: " + roomId);
            return false;
        }
        int result = room.kickoutUser(0, userId);
        // Success is reported only for a zero result code.
        return result == 0;
    }

    /**
     * Replaces the options object; the fps target takes effect at once, while the other values are
     * read at the next join, capture start, setup or publish result.
     */
    public void setConferenceOptions(RTCConferenceOptions options) {
        mOptions = options;
        mFrameRateController.setDesireFps(options.getVideoEncodingFps());
    }

    /**
     * Resolves the owning user through the video module from the window's bound video id; returns
     * null when no bound window has that view id.
     */
    private String findUserIdByViewId(int glSurfaceViewId) {
        for (RTCVideoWindow holder : mRemoteViewHolders) {
            String videoId = holder.getVideoRender().getVideoId();
            if (videoId != null && holder.getGLSurfaceView().getId() == glSurfaceViewId) {
                return mVideoModule.getOwnerId(videoId);
            }
        }
        return null;
    }

    /**
     * Returns the first window with no bound video id. The same search runs at subscribe time and
     * again in onSubscribeResult, so the window finally bound is the first idle one when the
     * result arrives.
     */
    private RTCVideoWindow findIdleRemoteWindow() {
        for (RTCVideoWindow holder : mRemoteViewHolders) {
            if (holder.getVideoRender().getVideoId() == null) {
                return holder;
            }
        }
        Log.e(TAG, "no idle remote view holder ");
        return null;
    }

    /**
     * videoId must be non-null because equals is called on it.
     */
    private RTCVideoWindow findWindowByVideoId(String videoId) {
        for (RTCVideoWindow holder : mRemoteViewHolders) {
            String id = holder.getVideoRender().getVideoId();
            if (id != null && videoId.equals(id)) {
                return holder;
            }
        }
        Log.e(TAG, "remote view holder not found: " + videoId);
        return null;
    }

    /**
     * Returns ERROR_STREAM_NOT_FOUND when the user has no published camera; otherwise the code
     * from subscribeDevice.
     */
    public int subscribeVideoStream(String userId) {
        if (!isInConference() || mVideoModule == null) {
            Log.e(TAG, "subscribeVideoStream failed: not in conference !");
            return RTCErrorCode.ERROR_NOT_JOIN_ROOM;
        }

        MVideo.Camera camera = findCameraByUserId(userId);
        if (camera == null) {
            Log.e(TAG, "subscribeVideoStream failed: can't find camera from userId:" + userId);
            return RTCErrorCode.ERROR_STREAM_NOT_FOUND;
        }
        return subscribeDevice(camera);
    }

    private int subscribeDevice(Device device) {
        // isSelfCamera takes a device id, and resolves the owner through getOwnerId before
        // checking isSelfUser.
        if (isSelfCamera(device.getId())) {
            Log.e(TAG, "subscribeVideoStream failed: can't subscribe self !");
            return RTCErrorCode.ERROR_INVALID_ALG;
        }

        // The idle window is only checked here; binding happens when onSubscribeResult reports
        // success.
        RTCVideoWindow window = findIdleRemoteWindow();
        if (window != null) {
            int result = mVideoModule.subscribe(device.getId());
            Log.i(TAG, "subscribe remote video streaming: " + result + ", " + device.getId());
            return result;
        } else {
            Log.e(TAG, "subscribeVideoStream failed: can't find idle window !");
            return RTCErrorCode.ERROR_NO_IDLE_WINDOW;
        }
    }

    /**
     * Looks up the user's stream among bound windows only, so a stream still waiting for its
     * subscribe result is not found.
     */
    public int unsubscribeVideoStream(String userId) {
        if (!isInConference() || mVideoModule == null) {
            Log.e(TAG, "unsubscribeVideoStream failed: not in conference !");
            return RTCErrorCode.ERROR_NOT_JOIN_ROOM;
        }
        String videoId = findVideoIdByUserId(userId);
        if (videoId == null) {
            Log.e(TAG, "unsubscribeVideoStream failed: can't find camera from userId:" + userId);
            return RTCErrorCode.ERROR_STREAM_NOT_FOUND;
        }

        // The engine stream is unsubscribed before the window is detached and hidden; the engine's
        // result code is returned.
        int result = mVideoModule.unsubscribe(videoId);
        unsubscribeRemoteVideo(videoId);
        Log.i(TAG, "unsubscribe remote video streaming: " + result + ", " + videoId);
        return result;
    }

    /**
     * Scans the cameras currently published in the room and compares each owner id with userId;
     * returns null when none matches.
     */
    private MVideo.Camera findCameraByUserId(String userId) {
        List<MVideo.Camera> cameras = mVideoModule.getPublishedCameras();
        for (MVideo.Camera camera : cameras) {
            String ownerId = mVideoModule.getOwnerId(camera.getId());
            if (ownerId.equals(userId)) {
                return camera;
            }
        }
        return null;
    }

    /**
     * Matches the owner of each bound window's video id against userId; returns the first match or
     * null.
     */
    private String findVideoIdByUserId(String userId) {
        for (RTCVideoWindow holder : mRemoteViewHolders) {
            String videoId = holder.getVideoRender().getVideoId();
            if (videoId != null && mVideoModule.getOwnerId(videoId).equals(userId)) {
                return videoId;
            }
        }
        return null;
    }

    /**
     * Returns -1 before the first successful setup; otherwise the audio module's result code.
     */
    public int setMicrophoneMuted(boolean muted) {
        if (null == mAudioModule) {
            Log.e(TAG, "setMicrophoneMuted must be called after rtc streaming");
            return -1;
        }
        Log.i(TAG, "setMicrophoneMuted: " + muted);
        return muted ? mAudioModule.muteMicrophone() : mAudioModule.unmuteMicrophone();
    }

    public int setSpeakerMuted(boolean muted) {
        if (null == mAudioModule) {
            Log.e(TAG, "setSpeakerMuted must be called after rtc streaming");
            return -1;
        }
        Log.i(TAG, "setSpeakerMuted: " + muted);
        return muted ? mAudioModule.muteSpeaker() : mAudioModule.unmuteSpeaker();
    }

    public boolean isSpeakerMuted() {
        if (null != mAudioModule) {
            return mAudioModule.ismuteSpeaker();
        }
        Log.e(TAG, "isSpeakerMuted must be called after rtc streaming");
        return false;
    }

    /**
     * Any other codec string is rejected and the engine option is left unchanged.
     */
    private boolean setVideoCodec(String videoCodec) {
        if (videoCodec.equals("H264") || videoCodec.equals("VP8")) {
            mEngine.setOption(AVDEngine.Option.eo_video_codec_priority, videoCodec);
            return true;
        }
        return false;
    }

    /**
     * Returns -1 before the first setup; reports arrive through onAudioLevelMonitorNotify.
     */
    public int monitorAudioLevel(boolean isMonitor) {
        if (null != mAudioModule) {
            return isMonitor ? mAudioModule.monitorAudioLevel() : mAudioModule.unmonitorAudioLevel();
        } else {
            Log.w(TAG, "Audio level monitor must be enabled after rtc streaming");
            return -1;
        }
    }

    /**
     * Keyed by user id: one entry for the local camera's owner when a local camera exists, and one
     * per window bound to a remote stream. Returns an empty map when not joined or when stats were
     * not enabled through setStreamStatsEnabled.
     */
    public HashMap<String, RTCStreamStats> getStreamStats() {
        HashMap<String, RTCStreamStats> streamStatsMap = new HashMap<>();
        if (!isInConference() || !mIsStreamStatsEnabled) {
            Log.e(TAG, "mIsStreamStatsEnabled: " + mIsStreamStatsEnabled);
            return streamStatsMap;
        }

        if (mVideoModule != null && mCamera != null) {
            streamStatsMap.put(mVideoModule.getOwnerId(mCamera.getId()), new RTCStreamStats(mRoom.getMediaStats(mCamera.getId())));
        }
        for (RTCVideoWindow holder : mRemoteViewHolders) {
            int glSurfaceViewId = holder.getGLSurfaceView().getId();
            // Windows whose surface has no view id are skipped, since findUserIdByViewId matches
            // by that id.
            if (glSurfaceViewId != View.NO_ID) {
                if (null != findUserIdByViewId(glSurfaceViewId)) {
                    streamStatsMap.put(findUserIdByViewId(glSurfaceViewId), new RTCStreamStats(mRoom.getMediaStats(holder.getVideoRender().getVideoId())));
                }
            }
        }
        return streamStatsMap;
    }

    /**
     * The room must exist; otherwise neither the room nor mIsStreamStatsEnabled changes.
     */
    public void setStreamStatsEnabled(boolean enable) {
        if (mRoom != null) {
            mRoom.enableStats(enable);
            mIsStreamStatsEnabled = enable;
        } else {
            Log.w(TAG, "setStreamStatsEnabled must be called after rtc streaming");
        }
    }

    /**
     * Receives microphone events from the audio module; attached in initConferenceEnv and detached
     * in deinitConferenceEnv.
     */
    private MAudio.Listener mMicrophoneListener = new MAudio.Listener() {

        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus deviceStatus, String deviceId) {
            // The second argument is the microphone's device id (userId_mic), not a user id.
            if (mAudioModule.isSelfDevice(deviceId)) {
                // For the local microphone, only the published status is reported, as
                // AUDIO_PUBLISH_SUCCESS.
                if (isInConference() && deviceStatus == Device.DeviceStatus.published) {
                    notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_SUCCESS, 0);
                }
            } else {
                if (isInConference() && deviceStatus == Device.DeviceStatus.published) {
                    if (mRemoteAudioEventListener != null) {
                        mRemoteAudioEventListener.onRemoteAudioPublished(mAudioModule.getOwnerId(deviceId));
                    }
                } else if (isInConference() && deviceStatus == Device.DeviceStatus.ready) {
                    if (mRemoteAudioEventListener != null) {
                        mRemoteAudioEventListener.onRemoteAudioUnpublished(mAudioModule.getOwnerId(deviceId));
                    }
                }
            }
        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {
            if (null != mAudioLevelCallback) {
                Log.i(TAG, "onAudioLevelMonitorNotify " + audioInfo.toString());
                mAudioLevelCallback.onAudioLevelChanged(new RTCAudioInfo(audioInfo));
            }
        }

        @Override
        public void onOpenMicrophoneResult(int reason) {
            Log.i(TAG, "onOpenMicrophoneResult " + reason);
            if (reason == 0) {
                mMicrophoneOpened = true;
            } else {
                // A non-zero reason is forwarded as the event's error code and mMicrophoneOpened
                // stays false.
                notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_FAILED, reason);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int reason) {
            Log.i(TAG, "onOpenMicrophoneResult " + reason);
            mMicrophoneOpened = false;
        }
    };

    /**
     * Receives camera events from the video module; attached in initConferenceEnv and detached in
     * deinitConferenceEnv.
     */
    private MVideo.Listener mVideoListener = new MVideo.Listener() {
        @Override
        public void onCameraStatusNotify(Device.DeviceStatus deviceStatus, String deviceId) {
            // Here the device id from the notification is passed to isSelfCamera, which looks up
            // its owner.
            if (isSelfCamera(deviceId) && isInConference() && deviceStatus == Device.DeviceStatus.published) {
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_SUCCESS, 0);
            }
        }

        @Override
        public void onCameraDataNotify(int i, String s, String s1) {

        }

        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            Log.d(TAG, "onPublishCameraNotify: " + camera.getId());

            // Cameras published after setup go through the same app decision as those found in
            // initConferenceEnv.
            String userId = mVideoModule.getOwnerId(camera.getId());
            if (mMediaSubscribeCallback != null && mMediaSubscribeCallback.isSubscribeVideoStream(userId)) {
                subscribeDevice(camera);
            }
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            Log.i(TAG, "onUnpublishCameraNotify: " + camera.getId());

            // Only acted on while joined; the window bound to that camera, if any, is freed for
            // the next subscription.
            if (isInConference()) {
                if (mVideoModule != null) {
                    mVideoModule.unsubscribe(camera.getId());
                }

                unsubscribeRemoteVideo(camera.getId());
            }
        }

        @Override
        public void onSubscribeResult(int result, String videoId) {
            Log.i(TAG, "onSubscribeResult: " + videoId);

            // On a zero result the stream is bound to the first idle window; failed results and
            // results with no idle window leave every window unchanged.
            if (result == 0) {
                RTCVideoWindow window = findIdleRemoteWindow();
                if (window != null) {
                    mVideoModule.attachRender(videoId, window.getVideoRender());
                    window.getVideoRender().setVideoId(videoId);
                    setWindowVisibility(window, View.VISIBLE);
                    if (mRemoteWindowEventListener != null) {
                        mRemoteWindowEventListener.onRemoteWindowAttached(window, mVideoModule.getOwnerId(videoId));
                    }
                    Log.i(TAG, "onSubscribe success: " + videoId);
                }
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String videoId) {
            Log.i(TAG, "onUnsubscribeResult: " + videoId);
        }

        @Override
        public void onPublishLocalResult(int result, String videoId) {
            Log.i(TAG, "onPublishLocalResult: " + videoId);

            if (result != 0) {
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_FAILED, result);
            } else {
                // The bitrate range is applied only when both limits are positive; otherwise the
                // engine keeps its defaults.
                if (mOptions.getMinVideoBitrate() > 0 && mOptions.getMaxVideoBitrate() > 0) {
                    mVideoModule.setVideoBitrate(videoId, mOptions.getMinVideoBitrate(), mOptions.getMaxVideoBitrate());
                }
            }
        }

        @Override
        public void onUnpublishLocalResult(int result, String videoId) {
            Log.i(TAG, "onUnpublishLocalResult: " + videoId);
        }
    };

    /**
     * Does nothing when no window is bound to videoId. Clearing the render's video id is what
     * marks the window idle again for findIdleRemoteWindow.
     */
    private void unsubscribeRemoteVideo(String videoId) {
        RTCVideoWindow window = findWindowByVideoId(videoId);
        if (window != null) {
            Log.i(TAG, "unsubscribe remote video streaming: " + videoId);
            mVideoModule.detachRender(window.getVideoRender());
            window.getVideoRender().setVideoId(null);
            setWindowVisibility(window, View.INVISIBLE);
            if (mRemoteWindowEventListener != null) {
                mRemoteWindowEventListener.onRemoteWindowDetached(window, mVideoModule.getOwnerId(videoId));
            }
            Log.i(TAG, "unsubscribe remote video streaming success " + videoId);
        }
    }

    /**
     * True only when the device's owner, as resolved by the video module, is the local user; false
     * before a video module exists or for a null id.
     */
    private boolean isSelfCamera(String deviceId) {
        return mVideoModule != null && deviceId != null && (mVideoModule.isSelfUser(mVideoModule.getOwnerId(deviceId)));
    }

    private Room.Listener mRoomListener = new Room.Listener() {
        @Override
        public void onJoinResult(int result) {
            // NOT used here
        }

        @Override
        public void onLeaveIndication(int cause, String reason) {
            // A duplicate join is reported as USER_JOINED_AGAIN; every other cause as
            // USER_KICKOUT_BY_HOST, both with error code 0.
            if (cause == RTCErrorCode.ERROR_USER_DUPLICATE_JOIN) {
                notifyConferenceStateChanged(RTCConferenceState.USER_JOINED_AGAIN, 0);
            } else {
                notifyConferenceStateChanged(RTCConferenceState.USER_KICKOUT_BY_HOST, 0);
            }
        }

        @Override
        public void onPublicData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onPrivateData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onAppDataNotify(String key, String value) {

        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus roomStatus) {

        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus connectionStatus) {
            // Only connecting, connected and connectFailed produce events; any other status is
            // ignored.
            if (connectionStatus == Room.ConnectionStatus.connecting) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTING, 0);
            } else if (connectionStatus == Room.ConnectionStatus.connected) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTED, 0);
            } else if (connectionStatus == Room.ConnectionStatus.connectFailed) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECT_FAIL, 0);
            }
        }
    };

    /**
     * The change is posted to the main looper, so this can be called from any thread, but the
     * window only changes once the main thread runs it.
     */
    private void setWindowVisibility(final RTCVideoWindow window, final int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                window.setVisibility(visibility);
            }
        });
    }

    private void notifyConferenceStateChanged(RTCConferenceState state, int errorCode) {
        Log.i(TAG, "notifyConferenceStateChanged: " + state + ", extra = " + errorCode);

        // The listener is invoked on whichever thread raised the event.
        if (mConferenceStateListener != null) {
            mConferenceStateListener.onConferenceStateChanged(state, errorCode);
        }
    }

    private FakeVideoCapturer.Listener mFakeCapturerListener = new FakeVideoCapturer.Listener() {
        @Override
        public void onStart() {
            Log.i(TAG, "Fake video capture started !");
        }

        @Override
        public void onStop() {
            Log.i(TAG, "Fake video capture stopped !");
        }
    };

    /**
     * Forwards join and leave notifications to the app's listener; attached only while a room is
     * set and the app's listener is non-null.
     */
    private MUserManager.Listener mUserManagerListener = new MUserManager.Listener() {
        @Override
        public void onUserJoinNotify(User user) {
            Log.i(TAG, "onUserJoinNotify:" + user.getUserId());
            if (mUserEventListener != null) {
                mUserEventListener.onUserJoinConference(user.getUserId());
            }
        }

        @Override
        public void onUserLeaveNotify(User user) {
            Log.i(TAG, "onUserLeaveNotify:" + user.getUserId());
            if (mUserEventListener != null) {
                mUserEventListener.onUserLeaveConference(user.getUserId());
            }
        }

        @Override
        public void onUserUpdateNotify(User user) {

        }

        @Override
        public void onUserStatusNotify(int i, String s) {

        }

        @Override
        public void onUserDataNotify(String s, String s1) {

        }
    };

    /**
     * Maps the app's format code to a fourcc: 1 gives NV21, and 0 or any other value gives I420,
     * so code 5, for example, is treated as I420.
     */
    public FakeVideoCapturer.FourccType toFourccType(int type) {
        switch (type) {
            case 0:
                return FakeVideoCapturer.FourccType.ft_I420;
            case 1:
                return FakeVideoCapturer.FourccType.ft_NV21;
            default:
                return FakeVideoCapturer.FourccType.ft_I420;
        }
    }
}
