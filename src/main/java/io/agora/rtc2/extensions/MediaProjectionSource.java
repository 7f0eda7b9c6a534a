/*
 * Bridges Android MediaProjection screen and audio capture to a native object identified by a long
 * handle. Native code calls the start, stop and change methods with parameter objects, and frames
 * and audio buffers come back through the VideoSink and AudioFrameListener methods into a Callback
 * that forwards them to the static native functions. When no projection is held, a start call
 * stores its parameters and asks a lazily created MediaProjectionMgr for one; onProjectionResult
 * later builds and starts whichever captures still have stored parameters. A projection can
 * instead be supplied from outside, and releaseMediaProjectionManager then leaves it running while
 * releaseExternalMediaProjection stops it. Most shared state is read and written under objectLock,
 * because manager callbacks and native calls both touch it.
 */
package io.agora.rtc2.extensions;

import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.agora.base.VideoFrame;
import io.agora.base.internal.CalledByNative;
import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;
import io.agora.base.internal.video.EglBase;
import io.agora.base.internal.video.VideoSink;

import java.nio.ByteBuffer;

/**
 * This class implements video and audio recording using the MediaProjection API
 * once the permission is received.
 */
public class MediaProjectionSource
        implements VideoSink,
        MediaProjectionMgr.AudioFrameListener,
        MediaProjectionMgr.RequestListener,
        MediaProjectionMgr.ConfigurationChangedListener {
    private final static String TAG = "MediaProjectionSource";

    /**
     * Channel count and sample rate built by native code and passed to startAudioCapture, which
     * keeps the object so onProjectionResult can create audio capture once a projection is
     * granted.
     */
    static class AudioCaptureParameters {
        int channels;
        int sampleRate;

        @CalledByNative("AudioCaptureParameters")
        public AudioCaptureParameters(int channels, int sampleRate) {
            this.channels = channels;
            this.sampleRate = sampleRate;
        }
    }

    /**
     * Video settings built by native code; startVideoCapture keeps them so onProjectionResult can
     * build the screen capture after a grant, and each field is passed unchanged to
     * CaptureFactory.createScreenCapture.
     */
    static class ScreenCaptureParameters {
        int width;
        int height;
        int frameRate;
        boolean frameCopy;
        boolean smoothCapture;
        boolean restartVirtualDisplay;

        @CalledByNative("ScreenCaptureParameters")
        public ScreenCaptureParameters(int width, int height, int frameRate, boolean frameCopy, boolean smoothCapture, boolean restartVirtualDisplay) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.frameCopy = frameCopy;
            this.smoothCapture = smoothCapture;
            this.restartVirtualDisplay = restartVirtualDisplay;
        }
    }

    /**
     * Created in the constructor; checkIsOnValidThread ties the start, change and
     * setExternalMediaProjection entry points to one thread, while stopVideoCapture and the
     * manager callbacks make no such check.
     */
    private final ThreadUtils.ThreadChecker checker;
    @NonNull
    private final Callback callback;
    /**
     * Created on first need by getMediaProjectManager and disposed and cleared by
     * releaseMediaProjectionManager, both under objectLock.
     */
    @Nullable MediaProjectionMgr mediaProjectManager;

    // prevent multi thread access
    private final Object objectLock = new Object();

    /**
     * Holds the result of requestService, so while a request is pending further start calls do not
     * issue another; only releaseMediaProjectionManager resets it.
     */
    private boolean requestedService = false;
    /**
     * Set by setExternalMediaProjection and not reset anywhere in this class; while true,
     * releaseMediaProjectionManager keeps the projection instead of stopping it.
     */
    private boolean isExternalMediaProjection = false;
    @Nullable
    private MediaProjection requestedMediaProjection;
    @Nullable
    private MediaProjection.Callback virtualDisplayCallback;
    @Nullable
    private AudioCaptureParameters audioCaptureParameters;
    @Nullable
    private MediaProjectionMgr.IAudioCapture audioCapture;
    /**
     * Stored before the support check so a later onProjectionResult can still use them; cleared by
     * stopVideoCapture, which also keeps a late grant from starting video.
     */
    @Nullable
    private ScreenCaptureParameters screeenCaptureParameters;
    @Nullable
    private MediaProjectionMgr.IScreenCapture screenCapture;
    @NonNull
    private final CaptureFactory factory;
    /**
     * When set, it overrides the factory given to every constructor that runs afterwards; objects
     * built earlier keep the factory they chose.
     */
    @VisibleForTesting
    @Nullable
    private static CaptureFactory injectedFactory = null;
    @VisibleForTesting
    public static void setInjectedFactory(CaptureFactory factory){
        injectedFactory = factory;
    }

    /**
     * Native entry point: wraps the handle in the Callback from createCallback so each event
     * reaches the native object, and uses the default factory unless one has been injected.
     */
    @CalledByNative
    public MediaProjectionSource(long nativeMediaProjectionSource) {
        this(createCallback(nativeMediaProjectionSource));
    }

    // DefaultCaptureFactory is used to create the real ScreenCapture/AudioCapture.
    // A different factory can be injected by `setInjectedFactory` function.
    static class DefaultCaptureFactory implements CaptureFactory {
        @Override
        public boolean isAudioCaptureSupported() {
            // Capturing audio through a projection needs API 29 (Q); below that createAudioCapture
            // returns null and startAudioCapture returns false after keeping its parameters.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }

        @Nullable
        @Override
        public MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate,
                                                     @NonNull MediaProjection mediaProjection,
                                                     @Nullable MediaProjectionMgr.AudioRecordErrorCallback errorCallback,
                                                     @NonNull MediaProjectionMgr.AudioFrameListener listener) {
            if (!isAudioCaptureSupported()) {
                return null;
            }
            return new AudioCapture(channels, sampleRate, mediaProjection, errorCallback, listener);
        }

        @Override
        public boolean isScreenCaptureSupported() {
            // Lollipop (API 21) is the first level with MediaProjection, so below it no screen
            // capture is created.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

        @Nullable
        @Override
        public MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height, int frameRate, boolean frameCopy, boolean smoothCapture,
                                                                    boolean restartVirtualDisplay,
                                                                    @NonNull MediaProjection projection,
                                                                    @NonNull VideoSink listener) {
            if (!isScreenCaptureSupported()) {
                return null;
            }
            return new ScreenCapture(width, height, frameRate, frameCopy, smoothCapture, restartVirtualDisplay, projection, listener);
        }
    }

    static CaptureFactory createDefaultCaptureFactory() {
        return new DefaultCaptureFactory();
    }

    public MediaProjectionSource(@NonNull Callback callback) {
        this(callback, createDefaultCaptureFactory());
    }

    /**
     * Any injected factory wins over the argument, so tests can swap captures even for objects
     * built by native code through the other constructors.
     */
    public MediaProjectionSource(@NonNull Callback callback, @NonNull CaptureFactory factory) {
        logD(TAG, "constructor()");
        this.callback = callback;

        if (injectedFactory != null) {
            this.factory = injectedFactory;
        } else {
            this.factory = factory;
        }

        this.checker = new ThreadUtils.ThreadChecker();
    }

    /**
     * Creates the manager on first use, passing this object for both constructor arguments since
     * it implements the manager's listener interfaces; it takes objectLock itself, and because
     * Java locks are reentrant it may also be called from inside synchronized blocks.
     */
    @NonNull
    private MediaProjectionMgr getMediaProjectManager() {
        synchronized (objectLock) {
            if (mediaProjectManager == null) {
                mediaProjectManager = new MediaProjectionMgr(this, this);
            }

            return mediaProjectManager;
        }
    }

    /**
     * Runs after each stop and returns at once while either capture is alive, so stopping video
     * alone keeps the projection for audio and the reverse. Once both are gone it stops a
     * self-obtained projection, disposes the manager and clears requestedService so the next start
     * asks again.
     */
    void releaseMediaProjectionManager(){
        synchronized (objectLock) {
            if (audioCapture != null || screenCapture != null){
                // return directly, not release mediaProjectManager
                return;
            }

            // An external projection stays in requestedMediaProjection, so the next start call
            // reuses it without any request.
            if (isExternalMediaProjection) {
                // If mediaprojection is come from the outside, do not release it
            } else {
                if (requestedMediaProjection != null) {
                    try {
                        // MediaProjection must be stopped when releasing
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Unregistering before stop keeps the logging onStop callback from
                            // running for this release.
                            if (virtualDisplayCallback != null) {
                                requestedMediaProjection.unregisterCallback(virtualDisplayCallback);
                                virtualDisplayCallback = null;
                            }
                            requestedMediaProjection.stop();
                        }
                    } catch (Exception e) {
                        Logging.w(TAG, "Exception when stopCaptureAndBlockUntilStopped: " + e.getMessage());
                    } finally {
                        virtualDisplayCallback = null;
                        requestedMediaProjection = null;
                    }
                }
            }

            // The manager is rebuilt by getMediaProjectManager on the next request.
            if (mediaProjectManager != null) {
                mediaProjectManager.dispose();
                mediaProjectManager = null;
            }

            requestedService = false;
        }
    }

    /**
     * Native entry point that stops and drops whatever projection is held, whether external or not
     * and whether captures are alive; it neither disposes the manager nor clears requestedService
     * or isExternalMediaProjection.
     */
    @CalledByNative
    void releaseExternalMediaProjection() {
        synchronized (objectLock) {
            if (requestedMediaProjection != null) {
                try {
                    // MediaProjection must be stopped when releasing
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (virtualDisplayCallback != null) {
                            requestedMediaProjection.unregisterCallback(virtualDisplayCallback);
                            virtualDisplayCallback = null;
                        }
                        requestedMediaProjection.stop();
                    }
                } catch (Exception e) {
                    Logging.w(TAG, "Exception when stopCaptureAndBlockUntilStopped: " + e.getMessage());
                } finally {
                    virtualDisplayCallback = null;
                    requestedMediaProjection = null;
                }
            }
        }
    }

    /**
     * Test accessors exposing internal state; none of them takes objectLock.
     */
    @VisibleForTesting
    @Nullable
    public MediaProjection getRequestedMediaProjection() {
        return requestedMediaProjection;
    }

    @VisibleForTesting
    @Nullable
    public AudioCaptureParameters getAudioCaptureParameters() {
        return audioCaptureParameters;
    }

    @VisibleForTesting
    @Nullable
    public MediaProjectionMgr.IAudioCapture getAudioCapture() {
        return audioCapture;
    }

    @VisibleForTesting
    @Nullable
    public ScreenCaptureParameters getScreeenCaptureParameters() {
        return screeenCaptureParameters;
    }

    @VisibleForTesting
    @Nullable
    public MediaProjectionMgr.IScreenCapture getScreenCapture() {
        return screenCapture;
    }

    // Uses an external MediaProjection instead of requesting one through the internal manager
    @CalledByNative
    int setExternalMediaProjection(MediaProjection mediaProjection) {
        checker.checkIsOnValidThread();
        Logging.i(TAG, "setExternalMediaProjection()");

        // Returns -1 for null and 0 otherwise; a non-null projection replaces any held one and is
        // marked external, and capture starts from it only on the next start call, not here.
        if (mediaProjection == null) {
            Logging.w(TAG, "invalid mediaProjection for video capture");
            return -1;
        }

        synchronized (objectLock) {
            isExternalMediaProjection = true;
            requestedMediaProjection = mediaProjection;
        }

        return 0;
    }

    /**
     * Returns false only for null parameters or unsupported capture. It returns true even when
     * capture is still waiting: with no projection, the first call asks the manager, returns true
     * with screenCapture null, and onProjectionResult completes the start.
     */
    @CalledByNative
    boolean startVideoCapture(ScreenCaptureParameters parameters) {
        checker.checkIsOnValidThread();
        Logging.i(TAG, "startVideoCapture()");

        if (parameters == null) {
            Logging.w(TAG, "invalid parameter for video capture");
            return false;
        }

       this.screeenCaptureParameters = parameters;

        // parameters are kept, but capture can't start when unsupported
        if (!factory.isScreenCaptureSupported()) {
            return false;
        }

        // use actual media projection
        synchronized (objectLock) {
            // If the MediaProjection is not provided externally, then request one
            if (!requestedService && requestedMediaProjection == null) {
                // A false result leaves requestedService false, so the next start call asks again;
                // a true one suppresses duplicate requests until a release.
                requestedService = getMediaProjectManager().requestService();
            }

            // True here when a projection is already held, for example an external one or one
            // granted earlier; otherwise creation is left to onProjectionResult.
            if (requestedMediaProjection != null) {
                this.screenCapture = factory.createScreenCapture(screeenCaptureParameters.width,
                                                                 screeenCaptureParameters.height,
                                                                 screeenCaptureParameters.frameRate,
                                                                 screeenCaptureParameters.frameCopy,
                                                                 screeenCaptureParameters.smoothCapture,
                                                                 screeenCaptureParameters.restartVirtualDisplay,
                                                                 requestedMediaProjection, this);
                if (this.screenCapture != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The callback only logs onStop and is delivered on the main looper here,
                        // whereas onProjectionResult registers with a null handler.
                        if (virtualDisplayCallback == null) {
                            virtualDisplayCallback = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                    logD(TAG,"virtualDisplay onStop");
                                }
                            };
                            requestedMediaProjection.registerCallback(virtualDisplayCallback, new Handler(Looper.getMainLooper()));
                        }
                    }
                    // onStarted is sent right after the start request, which may still be
                    // finishing asynchronously; when the factory returns null nothing is started
                    // and no callback is sent.
                    this.screenCapture.startCaptureMaybeAsync();
                    this.callback.onStarted();
                }
            }

            return true;
        }
    }

    @CalledByNative
    void changeScreenCaptureFrameRate(int frameRate) {
        // Ignored when no screen capture exists; the stored parameters keep the old rate, so a
        // capture created later by onProjectionResult uses that rate.
        checker.checkIsOnValidThread();

        synchronized (objectLock) {
            if (screenCapture != null) {
                screenCapture.changeCaptureFrameRate(frameRate);
            }
        }
    }

    @CalledByNative
    void changeScreenCaptureFormat(int width, int height) {
        checker.checkIsOnValidThread();

        // Non-positive sizes are dropped without error; valid ones are applied asynchronously and
        // are not written back to screeenCaptureParameters.
        if (width > 0 && height > 0) {
            synchronized (objectLock) {
                if (screenCapture != null) {
                    screenCapture.changeCaptureFormatAsync(width, height);
                }
            }
        }
    }

    @CalledByNative
    void stopVideoCapture() {
        // Blocks until capture has stopped before disposing it, then clears the parameters and
        // lets releaseMediaProjectionManager tear down the projection only if audio is not
        // running.
        Logging.i(TAG, "stopVideoCapture()");

        synchronized (objectLock) {
            if (screenCapture != null) {
                screenCapture.stopCaptureAndBlockUntilStopped();
                screenCapture.dispose();
                screenCapture = null;
            }

            screeenCaptureParameters = null;

            releaseMediaProjectionManager();
        }
    }

    @CalledByNative
    boolean startAudioCapture(AudioCaptureParameters parameters) {
        // Follows the startVideoCapture flow: parameters kept, one request issued, capture created
        // at once only if a projection is held. Unlike video, the factory gets no error callback
        // and no onStarted is sent.
        Logging.i(TAG, "startAudioCapture()");
        checker.checkIsOnValidThread();

        if (parameters == null) {
            Logging.w(TAG, "invalid parameter for audio capture");
            return false;
        }

        this.audioCaptureParameters = parameters;

        // parameters are kept, but capture can't start when unsupported
        if (!factory.isAudioCaptureSupported()) {
            return false;
        }

        // use actual capture
        synchronized (objectLock) {
            if (!requestedService && requestedMediaProjection == null) {
                requestedService = getMediaProjectManager().requestService();
            }

            if (requestedMediaProjection != null) {
                this.audioCapture = factory.createAudioCapture(audioCaptureParameters.channels,
                        audioCaptureParameters.sampleRate,
                        requestedMediaProjection, null, this);
                if (this.audioCapture != null) {
                    this.audioCapture.startRecording();
                }
            }

            return true;
        }
    }

    @CalledByNative
    void stopAudioCapture() {
        // Stops recording and drops the capture without a separate dispose call, clears the
        // parameters so a pending grant will not start audio, then attempts the shared release.
        Logging.i(TAG, "stopAudioCapture()");
        checker.checkIsOnValidThread();

        synchronized (objectLock) {
            if (audioCapture != null) {
                audioCapture.stopRecording();
                audioCapture = null;
            }

            audioCaptureParameters = null;

            releaseMediaProjectionManager();
        }
    }

    // Called from MediaProjectionMgr
    @Override
    public void onProjectionResult(MediaProjection mediaProjection) {
        Logging.i(TAG, "onRequestSuccess()");

        synchronized (objectLock) {
            // A null result is reported as ERROR_USER_DENY; requestedService stays true, so later
            // start calls do not request again until a release resets it.
            if (mediaProjection == null) {
                Logging.w(TAG, "Failed to get media projection, user denied");
                callback.onError(MediaProjectionSourceError.ERROR_USER_DENY);
                return;
            }

            // Stored first so release paths and later start calls see it; only kinds whose
            // parameters are still stored get built, so a kind stopped before the grant is not
            // started.
            requestedMediaProjection = mediaProjection;

            if (screeenCaptureParameters != null) {
                this.screenCapture = factory.createScreenCapture(screeenCaptureParameters.width,
                        screeenCaptureParameters.height,
                        screeenCaptureParameters.frameRate,
                        screeenCaptureParameters.frameCopy,
                        screeenCaptureParameters.smoothCapture,
                        screeenCaptureParameters.restartVirtualDisplay,
                        mediaProjection, this);
                if (this.screenCapture != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (virtualDisplayCallback == null) {
                            virtualDisplayCallback = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                    logD(TAG,"virtualDisplay onStop");
                                }
                            };
                            // A null handler makes onStop run on the calling thread's looper.
                            requestedMediaProjection.registerCallback(virtualDisplayCallback, null);
                        }
                    }
                    this.screenCapture.startCaptureMaybeAsync();
                    this.callback.onStarted();
                }
            }

            if (audioCaptureParameters != null) {
                this.audioCapture = factory.createAudioCapture(audioCaptureParameters.channels,
                        audioCaptureParameters.sampleRate,
                        mediaProjection, null, this);
                if (this.audioCapture != null) {
                    this.audioCapture.startRecording();
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Forwarded from the manager; only an existing screen capture reacts, and it does so
        // asynchronously.
        Logging.i(TAG, "onConfigurationChanged()");

        synchronized (objectLock) {
            if (screenCapture != null) {
                screenCapture.changeConfigurationAsync(newConfig);
            }
        }
    }

    /**
     * Creation seam for captures; both create methods may return null, which callers treat as
     * nothing started, without reporting an error.
     */
    public interface CaptureFactory {
        boolean isAudioCaptureSupported();
        @Nullable
        MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate,
                                                         @NonNull MediaProjection mediaProjection,
                                                         @Nullable MediaProjectionMgr.AudioRecordErrorCallback errorCallback,
                                                         @NonNull MediaProjectionMgr.AudioFrameListener listener);
        boolean isScreenCaptureSupported();

        @Nullable
        MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height, int frameRate,
                                                           boolean frameCopy, boolean smoothCapture, boolean restartVirtualDisplay,
                                                           @NonNull MediaProjection projection, @NonNull VideoSink listener);
    }

    /**
     * Receives every event leaving this class; the implementation from createCallback forwards
     * each one to native code.
     */
    interface Callback {
        // Called when error occurred.
        void onError(int err);

        // Called when video captured.
        void onFrame(VideoFrame frame);

        // Called when audio cached buffer is ready.
        void onCacheBufferReady(ByteBuffer buffer);
        void onDataIsRecorded(int bytesRead);

        // Called when video started.
        void onStarted();
    }

    /**
     * Codes passed to Callback.onError; user denial is the only one defined.
     */
    @interface MediaProjectionSourceError {
        int ERROR_USER_DENY = 0;
    }

    /**
     * Every method captures the handle and forwards to a static native function, so the native
     * object must stay valid for as long as captures can deliver events.
     */
    @NonNull
    static MediaProjectionSource.Callback createCallback(long nativeMediaProjectionSource) {
        return new MediaProjectionSource.Callback() {

            @Override
            public void onError(int err) {
                nativeOnError(nativeMediaProjectionSource, err);
            }

            @Override
            public void onFrame(VideoFrame frame) {
                VideoFrame.Buffer buffer = frame.getBuffer();

                // Texture frames are passed by GL context, texture id and transform matrix, with
                // flags telling native whether the context is EGL 1.4 and the texture OES; every
                // other buffer is converted to I420 planes with strides.
                if (buffer instanceof VideoFrame.TextureBuffer) {

                    VideoFrame.TextureBuffer textureBuffer = ((VideoFrame.TextureBuffer) frame.getBuffer());
                    nativeOnFrameCaptured(nativeMediaProjectionSource,
                            textureBuffer.getWidth(),
                            textureBuffer.getHeight(),
                                    frame.getRotation(), frame.getTimestampNs(),
                                    textureBuffer.getEglContextType() == VideoFrame.TextureBuffer.ContextType.EGL_CONTEXT_14.ordinal(),
                                    textureBuffer.getEglBaseContext(),
                                    textureBuffer.getTextureId(),
                                    textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES,
                                    textureBuffer.getTransformMatrixArray());
                } else {

                    // A null conversion drops the frame with no error reported.
                    VideoFrame.I420Buffer i420Buffer = buffer.toI420();
                    if (i420Buffer == null) {
                        return;
                    }

                    nativeOnI420FrameAvailable(nativeMediaProjectionSource,
                            i420Buffer.getWidth(),
                            i420Buffer.getHeight(),
                            i420Buffer.getDataY(),
                            i420Buffer.getStrideY(),
                            i420Buffer.getDataU(),
                            i420Buffer.getStrideU(),
                            i420Buffer.getDataV(),
                            i420Buffer.getStrideV(),
                            frame.getRotation(), frame.getTimestampNs());
                    // The converted copy is this method's own; the native side has read it.
                    i420Buffer.release();
                }
            }

            @Override
            public void onCacheBufferReady(ByteBuffer buffer) {
                nativeOnCacheBufferReady(nativeMediaProjectionSource, buffer);
            }

            @Override
            public void onDataIsRecorded(int bytes) {
                nativeOnDataIsRecorded(nativeMediaProjectionSource, bytes);
            }

            @Override
            public void onStarted() {
                nativeOnStarted(nativeMediaProjectionSource);
            }
        };
    }

    // Called from ScreenCapture.
    @Override
    public void onFrame(VideoFrame frame) {
        // Frames are passed through unchanged; createCallback's onFrame chooses texture or I420
        // delivery.
        callback.onFrame(frame);
    }

    // Called from AudioCapture.
    @Override
    public void onCacheBufferReady(ByteBuffer buffer) {
        callback.onCacheBufferReady(buffer);
    }

    @Override
    public void onDataIsRecorded(int bytes) {
        // Part of the audio listener; the byte count is forwarded unchanged to the callback.
        callback.onDataIsRecorded(bytes);
    }

    /**
     * Native receivers keyed by the handle given to the native constructor; arguments mirror the
     * frame fields read in createCallback.
     */
    private static native void nativeOnFrameCaptured(long source, int width, int height, int rotation,
                                                     long timestampNs, boolean isEgl14, EglBase.Context sharedContext, int textureId, boolean isOes, float[] transformMatrix);

    private static native void nativeOnI420FrameAvailable(
            long source, int width, int height, ByteBuffer yPlane, int yStride, ByteBuffer uPlane, int uStride, ByteBuffer vPlane, int vStride, int rotation,
            long timestampNs);

    private static native void nativeOnCacheBufferReady(long source, ByteBuffer buffer);

    private static native void nativeOnDataIsRecorded(long source, int bytes);

    private static native void nativeOnError(long source, int err);

    private static native void nativeOnStarted(long source);

    /**
     * Static helpers that log through android.util.Log directly, whereas most methods here use the
     * Logging class.
     */
    static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
