/*
 * Shares the device screen and, optionally, its playback audio into an RtcEngine session on
 * Android. A caller runs init and then startCapture. The request then moves through a private
 * handler thread: an assistant activity asks the system for projection permission, its result
 * builds the projection and the screen and audio captures, and a final message installs a
 * ScreenCaptureSource and starts both captures. Screen frames come from a GLRender-backed
 * ScreenCapture as textures or byte buffers and go to the source's consumer, while audio frames
 * are pushed into the engine as external audio. Orientation sensor events and configuration
 * callbacks resize the offscreen render when the display rotation settles on a new value, and
 * stopCapture and destroy queue their teardown on the setup thread behind any pending step.
 */
package io.agora.rtc.ss.impl;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.ScreenCaptureParameters;
import io.agora.rtc.ss.gles.GLRender;
import io.agora.rtc.ss.gles.ImgTexFrame;
import io.agora.rtc.ss.gles.SinkConnector;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds all state for one sharing session: setup and stop run on the setup thread, while
 * orientation resizing runs through the main-looper handler created in init.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenSharing {

    private static final String TAG = ScreenSharing.class.getSimpleName();

    private Context mContext;
    private RtcEngine mRtcEngine;
    private ScreenCapture mScreenCapture;
    private AudioCapture mAudioCapture;
    /**
     * Set from the display rotation in setupScreenCapture: true for 90 or 270 degrees, false for 0
     * or 180.
     */
    private boolean mIsLandSpace = false;
    private GLRender mScreenGLRender;
    private ScreenCaptureSource mSCS;

    /**
     * Cleared once startCaptureInternal has run.
     */
    private boolean isCameraVideoSource = true;

    /**
     * Last rotation acted on; -1 matches no Surface rotation constant, so the first rotation
     * reported after init always triggers a resize.
     */
    private int mOrientation = -1;
    /**
     * Default display fetched in init; while it is null, orientation notifications are ignored,
     * which also keeps the still-null handler unused.
     */
    private Display display;
    private Handler handler;
    private ResultCallback resultCallback = null;
    private ScreenCaptureParameters screenCaptureParameters = null;
    /**
     * Encoder configuration last given to the engine; built by setUpVideoConfig and edited in
     * place by updateVideoCaptureParameters.
     */
    private VideoEncoderConfiguration currentConfiguration = null;
    /**
     * Records whether the first audio frame has switched on the engine's loopback and external AEC
     * reference parameters; every path that stops audio capture resets it.
     */
    private boolean loopbackEnabled = false;
    private static final int EVT_SCREEN_CAPTURE_FAILED = 1;
    /**
     * Screen size in pixels, swapped in setupScreenCapture to match the rotation;
     * updateVideoCaptureParameters also reads it to size a 0 by 0 request.
     */
    private int screenWidth;
    private int screenHeight;

    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Orientation watching starts here, before init, but has no effect until init sets display and
     * handler.
     */
    public ScreenSharing(Context context, RtcEngine engine) {
        mContext = context;
        mRtcEngine = engine;
        handleOrientation();
    }

    public void setRtcEngine(RtcEngine engine) {
        mRtcEngine = engine;
    }

    /**
     * Only resizes a render that already exists; with no render yet, a valid size is accepted and
     * ignored. notifyTask calls this on each settled rotation.
     */
    public void updateOffscreenPreview(int width, int height) throws IllegalArgumentException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid offscreen resolution");
        }
        if (mScreenGLRender != null) {
            mScreenGLRender.update(width, height);
        }
    }

    // only used in screen share
    private void setupScreenCapture() {
        // Requires init and a granted projection, since display, screenCaptureParameters and
        // mediaProjection are all read below. Any earlier ScreenCapture is stopped and released
        // before a new one is built on the same GLRender.
        mRtcEngine.enableLocalVideo(true);
        WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // The render is created once and kept across capture restarts; only deInitModules quits
        // it.
        if (mScreenGLRender == null) {
            mScreenGLRender = new GLRender();
        }
        if (mScreenCapture != null) {
            mScreenCapture.stop();
            mScreenCapture.release();
            mScreenCapture = null;
        }
        mScreenCapture = new ScreenCapture(mContext, mScreenGLRender, outMetrics.densityDpi, mediaProjection);
        mScreenCapture.setTargetFramerate(screenCaptureParameters.videoCaptureParameters.framerate);
        // Frames flow from the capture into mSCS. startCaptureInternal and enableScreenCapture
        // install mSCS before they start the capture, so the first frame finds a consumer.
        mScreenCapture.mImgTexSrcConnector.connect(new SinkConnector<ImgTexFrame>() {
            @Override
            public void onFormatChanged(Object obj) {
                // do not care about format change
            }

            @Override
            public void onFrameAvailable(ImgTexFrame frame, ByteBuffer byteBuffer) {
                if (null == mRtcEngine) {
                    return;
                }

                // A null buffer means the frame exists only as a GL texture, so the texture id and
                // its matrix go to the consumer; otherwise the pixel buffer is passed instead.
                if (byteBuffer == null) {
                    // consume the texture frame
                    mSCS.getConsumer().consumeTextureFrame(frame.mTextureId, 10,
                            frame.mFormat.mWidth, frame.mFormat.mHeight, 0, frame.pts, frame.mTexMatrix);
                } else {
                    mSCS.getConsumer().consumeByteBufferFrame(byteBuffer, 4,
                            frame.mFormat.mWidth, frame.mFormat.mHeight, 0, frame.pts);
                }
            }

            @Override
            public void setSurface(Surface surface) {
                Log.i(TAG, "setSurface");
            }
        });

        mScreenCapture.setOnScreenCaptureListener(new ScreenCapture.OnScreenCaptureListener() {
            @Override
            public void onStarted() {
                Log.d(TAG, "Screen Record Started");
            }

            @Override
            public void onError(int err) {
                Log.d(TAG, "onError " + err);
                switch (err) {
                }
            }
        });

        // The swap below makes width the longer side at rotation 90 or 270 and the shorter side at
        // 0 or 180; for example, rotation 90 with 1080 by 2400 read gives 2400 by 1080.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                mIsLandSpace = true;
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mIsLandSpace = false;
                break;
        }
        if ((mIsLandSpace && screenWidth < screenHeight) || (!mIsLandSpace && screenWidth > screenHeight)) {
            screenWidth = wm.getDefaultDisplay().getHeight();
            screenHeight = wm.getDefaultDisplay().getWidth();
        }
        // The encoder configuration and the offscreen render are both sized from these corrected
        // values.
        setUpVideoConfig(screenCaptureParameters, screenWidth, screenHeight);
        setOffscreenPreview(screenWidth, screenHeight);
    }

    /**
     * Only a configuration asking for 0 by 0 is changed. It gets the largest size within 1280 by
     * 720, or within 1920 by 1080 when the engine's che.video.mobile_1080p parameter reads true,
     * with the screen's aspect ratio. A 2400 by 1080 screen has a ratio of about 2.22, wider than
     * 1280/720, so width stays 1280 and height becomes 576. Any nonzero dimension is left as
     * given.
     */
    private void updateVideoConfigurationDimensions(
            VideoEncoderConfiguration configuration,
            int screenWidth,
            int screenHeight
    ) {
        if (null == mRtcEngine) {
            return;
        }
        if (configuration.dimensions.width == 0 && configuration.dimensions.height == 0) {
            boolean enable1080p = false;
            // A failing parameter lookup leaves 1080p off.
            try {
                enable1080p = Boolean.parseBoolean(mRtcEngine.getParameter("che.video.mobile_1080p", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            int maxWidth = enable1080p ? 1920 : 1280;
            int maxHeight = enable1080p ? 1080 : 720;
            int setWidth = maxWidth;
            int setHeight = maxHeight;
            float setFactor = setWidth * 1.0f / setHeight;
            float actualFactor = Math.max(screenWidth, screenHeight) * 1.0f / Math.min(screenWidth, screenHeight);
            // A screen wider than the cap's ratio keeps the full width and derives the height;
            // otherwise the full height is kept and the width is derived from the ratio.
            if (setFactor < actualFactor) {
                setWidth = setWidth > maxWidth ? maxWidth : setWidth;
                setHeight = (int) (setWidth / actualFactor);
            } else {
                setHeight = setHeight > maxHeight ? maxHeight : setHeight;
                setWidth = (int) (setHeight * actualFactor);
            }

            configuration.dimensions.width = setWidth;
            configuration.dimensions.height = setHeight;
        }
    }

    /**
     * Needs init first, because it compares against the stored screenCaptureParameters. The
     * encoder is reconfigured when video capture was off or when any of width, height, frame rate
     * or bitrate changed; a changed content hint alone only replaces the video source.
     */
    public void updateVideoCaptureParameters(ScreenCaptureParameters.VideoCaptureParameters videoCaptureParameters) {
        if (null == mRtcEngine) {
            return;
        }

        if ((!screenCaptureParameters.captureVideo) ||
            (screenCaptureParameters.videoCaptureParameters.width != videoCaptureParameters.width) ||
            (screenCaptureParameters.videoCaptureParameters.height != videoCaptureParameters.height) ||
            (screenCaptureParameters.videoCaptureParameters.framerate != videoCaptureParameters.framerate) ||
            (screenCaptureParameters.videoCaptureParameters.bitrate != videoCaptureParameters.bitrate)
        ) {
            if (null == currentConfiguration) {
                currentConfiguration = new VideoEncoderConfiguration();
            }
            currentConfiguration.dimensions = new VideoEncoderConfiguration.VideoDimensions(
                    videoCaptureParameters.width,
                    videoCaptureParameters.height
            );
            currentConfiguration.frameRate = videoCaptureParameters.framerate;
            currentConfiguration.bitrate = videoCaptureParameters.bitrate;
            currentConfiguration.orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;

            // A 0 by 0 request is resolved against the size recorded by the last
            // setupScreenCapture.
            updateVideoConfigurationDimensions(currentConfiguration, screenWidth, screenHeight);
            mRtcEngine.setVideoEncoderConfiguration(currentConfiguration);
        }

        if (screenCaptureParameters.videoCaptureParameters.contentHint != videoCaptureParameters.contentHint) {
            // The capture callback reads mSCS on each frame, so frames go to this new source from
            // then on.
            mSCS = new ScreenCaptureSource(videoCaptureParameters.contentHint);
            mRtcEngine.setVideoSource(mSCS);
        }
        // The new parameters are kept, so the next call compares against them.
        screenCaptureParameters.videoCaptureParameters = videoCaptureParameters;
    }

    /**
     * Releases the capture and the render, stops the source and detaches both orientation
     * watchers; it is reached only from destroy, either directly or on the setup thread.
     */
    private void deInitModules() {
        if (mScreenCapture != null) {
            mScreenCapture.release();
            mScreenCapture = null;
        }
        if (mScreenGLRender != null) {
            mScreenGLRender.quit();
            mScreenGLRender = null;
        }
        if (null != mSCS) {
            mSCS.onStop();
        }

        loopbackEnabled = false;
        // After this, no sensor or configuration event reaches updateOffscreenPreview.
        eventListener.disable();
        eventListener = null;
        mContext.unregisterComponentCallbacks(componentCallbacks);
        componentCallbacks = null;
    }

    public void setSurface(Surface surface) {
    }

    /**
     * Unlike updateOffscreenPreview, this needs mScreenGLRender to exist; setupScreenCapture
     * creates it just before calling.
     */
    public void setOffscreenPreview(int width, int height) throws IllegalArgumentException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid offscreen resolution");
        }
        mScreenGLRender.init(width, height);
    }

    /**
     * Only queues the first step; the permission screen, the projection and the capture start
     * follow as later messages on the setup thread, which init must have built.
     */
    public void startCapture() {
        mScreenSetupHandler.sendEmptyMessage(MSG_SCREEN_START_SCREEN_ACTIVITY);
    }

    /**
     * Queued behind any setup step still pending, so a stop does not overtake a start already in
     * the queue.
     */
    public void stopCapture() {
        mScreenSetupHandler.sendEmptyMessage(MSG_SCREEN_QUIT);
    }

    /**
     * Runs on the setup thread after onScreenSharingRequest has built the capture objects; the
     * source is installed before the screen capture starts.
     */
    public void startCaptureInternal() {
        Log.i(TAG, "startCapture");
        if (screenCaptureParameters.captureAudio) {
            startAudioCapture();
        }

        if (screenCaptureParameters.captureVideo) {
            mSCS = new ScreenCaptureSource(screenCaptureParameters.videoCaptureParameters.contentHint);
            mRtcEngine.setVideoSource(mSCS);
            startScreenCapture();
        }

        isCameraVideoSource = false;
    }

    /**
     * Does nothing when setup did not build the module.
     */
    private void startAudioCapture() {
        if (mAudioCapture != null) {
            mAudioCapture.start();
        }
    }

    private void startScreenCapture() {
        if (mScreenCapture != null) {
            mScreenCapture.start();
        }
    }

    /**
     * Undoes startCaptureInternal, ends the projection, then quits the setup thread it runs on.
     * The setup looper has then stopped, so a later startCapture is not handled until init builds
     * a new thread.
     */
    public void stopCaptureInternal() {
        Log.d(TAG, "stopCapture: ");
        if (mScreenCapture != null) {
            mScreenCapture.stop();
            mScreenCapture.release();
            mScreenCapture = null;
        }

        if (mAudioCapture != null) {
            mAudioCapture.stop();
            mAudioCapture = null;
            loopbackEnabled = false;
            // Clears the loopback and AEC reference parameters that the first audio frame switched
            // on.
            mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.loopback.recording\":false}"));
            mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.external.aec.reference\":false}"));
        }

        // A new capture needs a fresh projection, obtained through the permission screen again.
        if (null != mediaProjection) {
            mediaProjection.stop();
        }

        quitThread();
        // The listener is only disabled here, not released, so destroy() can still tear it down
        // afterwards. The service may be destroyed on the main thread before this queued stop
        // runs; destroy() has then released the listener already.
        if (eventListener != null) {
            eventListener.disable();
        }
    }

    /**
     * Toggles screen video only, during a session, reusing the stored mediaProjection. Enabling
     * when a capture exists, or disabling when none does, returns at once; disabling also clears
     * the engine's video source.
     */
    public void enableScreenCapture(boolean enable) {
        if (enable) {
            if (mScreenCapture != null) {
                return;
            }
            mSCS = new ScreenCaptureSource(screenCaptureParameters.videoCaptureParameters.contentHint);
            mRtcEngine.setVideoSource(mSCS);
            setupScreenCapture();
            startScreenCapture();
        } else {
            if (mScreenCapture == null) {
                return;
            }
            mScreenCapture.stop();
            mScreenCapture.release();
            mScreenCapture = null;
            mRtcEngine.setVideoSource(null);
        }
    }

    /**
     * Same pattern for audio. Enabling needs the engine and the stored projection, and disabling
     * resets the loopback state as stopCaptureInternal does.
     */
    public void enableAudioCapture(boolean enable) {
        if(enable) {
            if (mAudioCapture != null) {
                return;
            }
            if (null == mRtcEngine) {
                return;
            }
            setupAudioCapture();
            startAudioCapture();
        } else {
            if (mAudioCapture == null) {
                return;
            }
            mAudioCapture.stop();
            mAudioCapture = null;
            loopbackEnabled = false;
            mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.loopback.recording\":false}"));
            mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.external.aec.reference\":false}"));
        }
    }

    /**
     * Must run before startCapture and before any update or enable call. It stores the parameters,
     * creates the main handler and the display used for orientation handling, and builds the setup
     * thread.
     */
    public void init(ScreenCaptureParameters screenCaptureParameters) {
        Log.i(TAG, "init ScreenCaptureParameters:" + screenCaptureParameters.toString());
        this.screenCaptureParameters = screenCaptureParameters;
        handler = new Handler(Looper.getMainLooper());

        mRtcEngine.setParameters(String.format(Locale.US, "{\"che.video.has_intra_request\": false}"));

        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(screenCaptureParameters.captureVideo) {
            // Screen frames can arrive as GL textures, so video capture is refused outright when
            // the engine cannot encode textures.
            if (!mRtcEngine.isTextureEncodeSupported()) {
                throw new RuntimeException("Can not work on device do not supporting texture" + mRtcEngine.isTextureEncodeSupported());
            }
        }


        initScreenSetupThread();
    }

    public void destroy() {
        // A capture still running is stopped on its setup thread, as stopCapture does, and the
        // modules are released there after that stop, not beside it.
        if (mScreenSetupThread != null) {
            stopCapture();
            // post returns false once the setup looper has quit, for example after an earlier
            // stopCapture, and the modules are then released directly below.
            if (mScreenSetupHandler.post(new Runnable() {
                @Override
                public void run() {
                    deInitModules();
                }
            })) {
                return;
            }
        }
        deInitModules();
    }

    /**
     * Builds a fresh encoder configuration from the requested capture parameters, with adaptive
     * orientation, and applies it; a 0 by 0 request is sized from the screen.
     */
    private void setUpVideoConfig(ScreenCaptureParameters screenCaptureParameters, int screenWidth, int screenHeight) {
        int width = screenCaptureParameters.videoCaptureParameters.width;
        int height = screenCaptureParameters.videoCaptureParameters.height;
        int frameRate = screenCaptureParameters.videoCaptureParameters.framerate;
        int bitRate = screenCaptureParameters.videoCaptureParameters.bitrate;
        currentConfiguration = new VideoEncoderConfiguration();
        currentConfiguration.dimensions = new VideoEncoderConfiguration.VideoDimensions(width, height);
        currentConfiguration.frameRate = frameRate;
        currentConfiguration.bitrate = bitRate;
        currentConfiguration.orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;

        updateVideoConfigurationDimensions(currentConfiguration, screenWidth, screenHeight);

        mRtcEngine.setVideoEncoderConfiguration(currentConfiguration);
    }
    /**
     * The constructor creates both watchers and deInitModules releases them.
     */
    private OrientationEventListener eventListener = null;
    private ComponentCallbacks componentCallbacks = null;
    private void handleOrientation() {
        eventListener = new OrientationEventListener(
                mContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // only react when the device is close to one of the four upright angles
                if (orientation > 340 || orientation < 20
                        || (orientation > 70 && orientation < 110)
                        || (orientation > 160 && orientation < 200)
                        || (orientation > 250 && orientation < 290)) {
                    // For example, 95 notifies and 45 is ignored; each window spans 20 degrees on
                    // either side of an upright angle.
                    notifyOrientationChange();
                }
            }
        };

        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }

        // Configuration changes lead to the same check, so rotation is still noticed when the
        // sensor cannot detect orientation and the listener stays disabled.
        componentCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                notifyOrientationChange();
            }

            @Override
            public void onLowMemory() {
                // do nothing.
            }
        };
        mContext.registerComponentCallbacks(componentCallbacks);
    }

    /**
     * Comparing with mOrientation reduces repeat notifications from both watchers to one resize
     * per actual rotation change.
     */
    private void notifyOrientationChange() {
        if(display == null) {
            return;
        }
        int orientation = display.getRotation();

        if(orientation == mOrientation) {
            return;
        }

        switch (orientation) {
            case Surface.ROTATION_0:
                mOrientation = Surface.ROTATION_0;
                notifyVirtualDisplayUpdate();
                break;
            case Surface.ROTATION_90:
                mOrientation = Surface.ROTATION_90;
                notifyVirtualDisplayUpdate();
                break;
            case Surface.ROTATION_180:
                mOrientation = Surface.ROTATION_180;
                notifyVirtualDisplayUpdate();
                break;
            case Surface.ROTATION_270:
                mOrientation = Surface.ROTATION_270;
                notifyVirtualDisplayUpdate();
                break;
        }
    }

    private void notifyVirtualDisplayUpdate() {
        // Clearing every pending callback on the main handler first means a burst of rotation
        // changes yields only the latest resize.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(notifyTask, 0);
    }

    /**
     * Runs on the main looper: it reads the current pixel size of the default display and resizes
     * the offscreen render to match.
     */
    private Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;
            int screenHeight = outMetrics.heightPixels;
            updateOffscreenPreview(screenWidth, screenHeight);
        }
    };

    /**
     * Obtained in doScreenSetup or the assistant activity; onScreenSharingRequest uses it to turn
     * the permission result into mediaProjection.
     */
    private MediaProjectionManager mMediaProjectManager;
    private MediaProjection mediaProjection;
    private HandlerThread mScreenSetupThread;
    private HandlerThread mAudioRecordThread;
    private Handler mAudioRecordHandler;
    /**
     * Setup and stop messages run one at a time on this handler's thread, which orders start, stop
     * and the release queued by destroy.
     */
    private Handler mScreenSetupHandler;
    private static final int MSG_SCREEN_START_SCREEN_ACTIVITY = 1;
    private static final int MSG_SCREEN_INIT_PROJECTION = 2;
    private static final int MSG_SCREEN_START = 3;
    private static final int MSG_SCREEN_RELEASE = 4;
    private static final int MSG_SCREEN_QUIT = 5;

    public static final int SCREEN_STATE_IDLE = 0;
    public static final int SCREEN_STATE_INITIALIZING = 1;
    public static final int SCREEN_STATE_INITIALIZED = 2;
    public static final int SCREEN_STATE_STOPPING = 3;
    public static final int SCREEN_STATE_CAPTURING = 4;

    /**
     * Result Intent handed over by the assistant activity, because the message carries only the
     * two integer codes.
     */
    private Intent mProjectionIntent;
    private AtomicInteger mState;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void doScreenSetup() {
        Log.d(TAG, "doScreenSetup");
        if (mMediaProjectManager == null) {
            mMediaProjectManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        Intent intent = new Intent(mContext, LocalScreenCaptureAssistantActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalScreenCaptureAssistantActivity.mScreenSharing = this;
        mContext.startActivity(intent);
    }

    /**
     * Handles the result of the screen capture permission request made by
     * {@link LocalScreenCaptureAssistantActivity}.
     *
     * @param reqCode RequestCode
     * @param resCode ResultCode
     * @param projectionIntent Data Intent
     */
    public void onScreenSharingRequest(int reqCode, int resCode, Intent projectionIntent) {
        // Runs on the setup thread. A declined request reports EVT_SCREEN_CAPTURE_FAILED with code
        // 16 to the callback, if one is set, and starts nothing; a missing intent is only logged.
        if (resCode != Activity.RESULT_OK) {
            // user not allowed recording
            Log.e(TAG, "onScreenSharingRequest: user decline request to share screen !");
            if (resultCallback != null) {
                resultCallback.onResult(
                        EVT_SCREEN_CAPTURE_FAILED,
                        16
                );
            }
            return;
        }
        if (projectionIntent == null) {
            Log.e(TAG, "onScreenSharingRequest: intent is null");
            return;
        }
        // Capture modules are built only for the media requested, and the start message is queued
        // behind this one.
        mediaProjection = mMediaProjectManager.getMediaProjection(resCode, projectionIntent);

        if (screenCaptureParameters.captureVideo) {
            setupScreenCapture();
        }
        if (screenCaptureParameters.captureAudio) {
            setupAudioCapture();
        }
        mScreenSetupHandler.sendEmptyMessage(MSG_SCREEN_START);
    }

    private void setupAudioCapture() {
        if (mAudioCapture != null) {
            mAudioCapture.stop();
            mAudioCapture = null;
        }
        // One-element array so the anonymous listener can read the value; it is passed as the last
        // argument of every push.
        final int[] audioPushPosition = new int[]{3};

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Whether this app's own playback may be captured is set to all or none, according to
        // allowCaptureCurrentApp.
        if(screenCaptureParameters.audioCaptureParameters.allowCaptureCurrentApp) {
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
        }else{
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }

        mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.loopback.signal.volume\":%d}",
                screenCaptureParameters.audioCaptureParameters.captureSignalVolume));
        mRtcEngine.enableLocalAudio(true);

        mAudioCapture = new AudioCapture(
                screenCaptureParameters.audioCaptureParameters.channels,
                screenCaptureParameters.audioCaptureParameters.sampleRate,
                mediaProjection
        );
        mAudioCapture.setAudioFrameListener(new AudioCapture.AudioFrameListener() {

            @Override
            public void onFrame(byte[] buf, long timestampNs) {
                // The first frame switches on loopback recording and the external AEC reference
                // once; the timestamp is converted from nanoseconds, so 5,000,000,000 ns becomes
                // 5000.
                if (mRtcEngine != null) {
                    if (!loopbackEnabled) {
                        mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.external.aec.reference\":true}"));
                        mRtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.loopback.recording\":true}"));
                        loopbackEnabled = true;
                    }
                    // The frame's own capture time, in the engine's milliseconds.
                    mRtcEngine.pushExternalAudioFrame(buf,
                            timestampNs / 1000000,
                            screenCaptureParameters.audioCaptureParameters.sampleRate,
                            screenCaptureParameters.audioCaptureParameters.channels,
                            2, audioPushPosition[0]);
                }
            }
        });
    }

    private void initScreenSetupThread() {
        // Each init builds a new thread, and quitThread clears it.
        mScreenSetupThread = new HandlerThread("screen_setup_thread", 5);
        mScreenSetupThread.start();
        mScreenSetupHandler = new Handler(mScreenSetupThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCREEN_START_SCREEN_ACTIVITY:
                        doScreenSetup();
                        break;
                    case MSG_SCREEN_INIT_PROJECTION:
                        onScreenSharingRequest(msg.arg1, msg.arg2, mProjectionIntent);
                        break;
                    case MSG_SCREEN_START:
                        startCaptureInternal();
                        break;
                    case MSG_SCREEN_QUIT:
                        stopCaptureInternal();
                        break;
                }
            }
        };
    }

    /**
     * Called from stopCaptureInternal, so normally on the setup thread itself; quitSafely still
     * lets messages already due, such as the release runnable posted by destroy, run before the
     * looper ends.
     */
    private void quitThread() {
        // A stop queued by destroy after stopCapture finds the thread already gone.
        if (mScreenSetupThread == null) {
            return;
        }
        try {
            mScreenSetupThread.quitSafely();
            // a thread cannot wait for itself to finish
            if (Thread.currentThread() != mScreenSetupThread) {
                mScreenSetupThread.join();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "quitThread " + Log.getStackTraceString(e));
        } finally {
            // Cleared even after an interrupted join, so a repeated quit returns early.
            mScreenSetupThread = null;
        }
    }

    /**
     * Same permission hand-off as LocalScreenCaptureAssistantActivity but with its own static
     * field; doScreenSetup starts the local variant.
     */
    public static class ScreenCaptureAssistantActivity extends Activity {

        public static ScreenSharing mScreenSharing;
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (mScreenSharing.mMediaProjectManager == null) {
                mScreenSharing.mMediaProjectManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            startActivityForResult(mScreenSharing.mMediaProjectManager.createScreenCaptureIntent(), 1001);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mScreenSharing != null) {
                Message msg = new Message();
                msg.what = MSG_SCREEN_INIT_PROJECTION;
                msg.arg1 = requestCode;
                msg.arg2 = resultCode;
                mScreenSharing.mProjectionIntent = data;
                // Any earlier unhandled result is dropped, so only the latest grant is processed.
                mScreenSharing.mScreenSetupHandler.removeMessages(MSG_SCREEN_INIT_PROJECTION);
                mScreenSharing.mScreenSetupHandler.sendMessage(msg);
            }
            // The static reference is cleared after each result, so the activity holds the
            // instance for one request only.
            mScreenSharing = null;
            finish();
        }

    }

    /**
     * A Activity used to get the ScreenCapture permission from system in {@link ScreenSharing}.
     */
    public static class LocalScreenCaptureAssistantActivity extends Activity {
        /**
         * Set by doScreenSetup just before launch and cleared after the result arrives.
         */
        public static ScreenSharing mScreenSharing;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Without an instance there is no one to deliver a result to, so no request is made.
            if (mScreenSharing == null) {
                return;
            }

            if (mScreenSharing.mMediaProjectManager == null) {
                mScreenSharing.mMediaProjectManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            // 1001 is the request code echoed back to onActivityResult and passed on to
            // onScreenSharingRequest as arg1.
            startActivityForResult(mScreenSharing.mMediaProjectManager.createScreenCaptureIntent(), 1001);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mScreenSharing != null) {
                Message msg = new Message();
                msg.what = MSG_SCREEN_INIT_PROJECTION;
                msg.arg1 = requestCode;
                msg.arg2 = resultCode;
                mScreenSharing.mProjectionIntent = data;
                mScreenSharing.mScreenSetupHandler.removeMessages(MSG_SCREEN_INIT_PROJECTION);
                mScreenSharing.mScreenSetupHandler.sendMessage(msg);
            }
            mScreenSharing = null;
            finish();
        }
    }

    /**
     * Receives session events; the only one raised here is EVT_SCREEN_CAPTURE_FAILED, on a
     * declined permission.
     */
    public interface ResultCallback {
        void onResult(int event, int error);
    }

}
