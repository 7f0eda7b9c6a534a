/*
 * Connects a native media source to Android MediaProjection screen and audio capture. Native code
 * calls the start, change and stop methods. A start stores its parameters. If a projection was
 * already granted, it builds the capture at once; if not, it asks MediaProjectionMgr for
 * permission, and onProjectionResult later builds and starts every capture whose parameters are
 * stored. Video frames and recorded audio come back through the VideoSink and listener methods and
 * go to a Callback, which for the native constructor passes them on to native methods keyed by the
 * source handle. objectLock guards the projection, the manager and both live captures, and the
 * projection is released only after neither capture remains.
 */
package io.agora.rtc2.extensions;

import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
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
 * One instance serves both video and audio, and both captures share the single granted
 * MediaProjection, so the projection outlives whichever capture stops first.
 */
public class MediaProjectionSource implements VideoSink, MediaProjectionMgr.AudioFrameListener,
        MediaProjectionMgr.RequestListener, MediaProjectionMgr.ConfigurationChangedListener {
    private static final String TAG = "MediaProjectionSource";
    /**
     * The start, change and stop methods check it, so those calls are expected on one thread; the
     * projection, configuration and frame callbacks do not check it and rely on objectLock
     * instead.
     */
    private final ThreadUtils.ThreadChecker checker;
    private final Callback callback;
    /**
     * Guards mediaProjectManager, requestedMediaProjection, audioCapture and screenCapture across
     * the native-called methods and the manager callbacks.
     */
    private final Object objectLock = new Object();
    /**
     * Created lazily by getMediaProjectManager and set back to null by
     * releaseMediaProjectionManager.
     */
    @Nullable
    MediaProjectionMgr mediaProjectManager;

    /**
     * While non-null, the start methods build captures directly instead of asking for permission
     * again.
     */
    @Nullable
    private MediaProjection requestedMediaProjection;
    /**
     * Set by startAudioCapture and read by onProjectionResult, so audio requested before
     * permission is granted starts once the projection arrives; stopAudioCapture clears it so a
     * late result does not restart audio.
     */
    @Nullable
    private AudioCaptureParameters audioCaptureParameters;
    @Nullable
    private MediaProjectionMgr.IAudioCapture audioCapture;
    /**
     * Plays the same role for video as audioCaptureParameters does for audio, with
     * stopVideoCapture clearing it.
     */
    @Nullable
    private ScreenCaptureParameters screeenCaptureParameters;
    @Nullable
    private MediaProjectionMgr.IScreenCapture screenCapture;
    @NonNull
    private final CaptureFactory factory;

    /**
     * Built by native code; channels and sampleRate go unchanged to the factory's
     * createAudioCapture.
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
     * Built by native code; the constructor does not set captureTexture, so it stays true, and the
     * start paths pass only width, height, frameRate and frameCopy to the factory.
     */
    static class ScreenCaptureParameters {
        int width, height, frameRate;
        boolean captureTexture = true;
        boolean frameCopy = false;

        @CalledByNative("ScreenCaptureParameters")
        public ScreenCaptureParameters(int width, int height, int frameRate, boolean frameCopy) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.frameCopy = frameCopy;
        }
    }

    /**
     * When set, it takes precedence over whatever factory a constructor receives, which also
     * covers instances built from native code.
     */
    private static @Nullable CaptureFactory injectedFactory = null;

    @VisibleForTesting
    public static void setInjectedFactory(CaptureFactory injectedFactory) {
        MediaProjectionSource.injectedFactory = injectedFactory;
    }

    @CalledByNative
    public MediaProjectionSource(long nativeSource) {
        this(createCallback(nativeSource));
    }

    static class DefaultCaptureFactory implements CaptureFactory {

        @Override
        public boolean isAudioCaptureSupported() {
            // Capturing another app's audio output through a MediaProjection requires Android 10
            // (Q).
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }

        @Nullable
        @Override
        public MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate,
                @NonNull MediaProjection projection,
                @Nullable MediaProjectionMgr.AudioRecordErrorCallback errorCallback,
                @NonNull MediaProjectionMgr.AudioFrameListener frameListener) {
            // Returns null instead of throwing on older versions; the callers then leave
            // audioCapture null and start nothing.
            if (!isAudioCaptureSupported()) return null;
            return new AudioCapture(channels, sampleRate, projection, errorCallback, frameListener);
        }

        @Override
        public boolean isScreenCaptureSupported() {
            // MediaProjection itself exists only from Android 5.0 (Lollipop).
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

        @Nullable
        @Override
        public MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height,
                int frameRate, boolean frameCopy, @NonNull MediaProjection projection,
                @NonNull VideoSink listener) {
            if (!isScreenCaptureSupported()) return null;
            return new ScreenCapture(width, height, frameRate, frameCopy, projection, listener);
        }
    }

    static CaptureFactory createDefaultCaptureFactory() {
        return new DefaultCaptureFactory();
    }

    public MediaProjectionSource(@NonNull Callback callback) {
        this(callback, createDefaultCaptureFactory());
    }

    public MediaProjectionSource(@NonNull Callback callback, @NonNull CaptureFactory factory) {
        logD(TAG, "constructor()");
        this.callback = callback;
        // The static test factory wins even over an explicit factory argument.
        if (injectedFactory != null) {
            this.factory = injectedFactory;
        } else {
            this.factory = factory;
        }
        this.checker = new ThreadUtils.ThreadChecker();
    }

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
     * Returns early while either capture is alive. For example, if video stops while audio still
     * records, the projection is kept for audio, and the later stopAudioCapture releases it. The
     * stop methods call this while already holding objectLock, which works because Java monitors
     * are reentrant.
     */
    void releaseMediaProjectionManager() {
        synchronized (objectLock) {
            if (audioCapture != null || screenCapture != null) {
                return;
            }
            if (requestedMediaProjection != null) {
                try {
                    // MediaProjection.stop only exists from Lollipop on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requestedMediaProjection.stop();
                    }
                } catch (Exception e) {
                    Logging.w(TAG, "Exception when stopCaptureAndBlockUntilStopped: " + e.getMessage());
                } finally {
                    // Cleared in finally even if stop throws, so the next start asks for
                    // permission again instead of reusing a failed projection.
                    requestedMediaProjection = null;
                }
            }
            if (mediaProjectManager != null) {
                mediaProjectManager.dispose();
                mediaProjectManager = null;
            }
        }
    }

    @VisibleForTesting
    public @Nullable MediaProjection getRequestedMediaProjection() {
        return requestedMediaProjection;
    }

    @VisibleForTesting
    public @Nullable AudioCaptureParameters getAudioCaptureParameters() {
        return audioCaptureParameters;
    }

    @VisibleForTesting
    public @Nullable MediaProjectionMgr.IAudioCapture getAudioCapture() {
        return audioCapture;
    }

    @VisibleForTesting
    public @Nullable ScreenCaptureParameters getScreeenCaptureParameters() {
        return screeenCaptureParameters;
    }

    @VisibleForTesting
    public @Nullable MediaProjectionMgr.IScreenCapture getScreenCapture() {
        return screenCapture;
    }

    @CalledByNative
    boolean startVideoCapture(ScreenCaptureParameters params) {
        checker.checkIsOnValidThread();
        Logging.d(TAG, "startVideoCapture()");

        if (params == null) {
            Logging.w(TAG, "invalid parameter for video capture");
            return false;
        }

        screeenCaptureParameters = params;
        if (!factory.isScreenCaptureSupported()) return false;

        synchronized (objectLock) {
            if (requestedMediaProjection != null) {
                screenCapture =
                        factory.createScreenCapture(screeenCaptureParameters.width, screeenCaptureParameters.height,
                                screeenCaptureParameters.frameRate, screeenCaptureParameters.frameCopy,
                                requestedMediaProjection, this);
                if (screenCapture != null) {
                    screenCapture.startCaptureMaybeAsync();
                }
            } else {
                // The outcome arrives later in onProjectionResult, which starts video from the
                // parameters stored above.
                getMediaProjectManager().requestPermission();
            }
        }

        return true;
    }

    @CalledByNative
    void changeScreenCaptureFrameRate(int frameRate) {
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
        // A non-positive size is dropped silently; for example, 0x720 changes nothing.
        if (width <= 0 || height <= 0) return;
        synchronized (objectLock) {
            if (screenCapture != null) {
                screenCapture.changeCaptureFormatAsync(width, height);
            }
        }
    }

    @CalledByNative
    void stopVideoCapture() {
        Logging.d(TAG, "stopVideoCapture()");
        checker.checkIsOnValidThread();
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
    boolean startAudioCapture(AudioCaptureParameters params) {
        Logging.d(TAG, "startAudioCapture()");
        checker.checkIsOnValidThread();

        if (params == null) {
            Logging.w(TAG, "invalid parameter for audio capture");
            return false;
        }

        audioCaptureParameters = params;
        if (!factory.isAudioCaptureSupported()) return false;

        synchronized (objectLock) {
            if (requestedMediaProjection != null) {
                audioCapture = factory.createAudioCapture(audioCaptureParameters.channels,
                        audioCaptureParameters.sampleRate, requestedMediaProjection, null, this);
                if (audioCapture != null) {
                    audioCapture.startRecording();
                }
            } else {
                getMediaProjectManager().requestPermission();
            }
        }

        return true;
    }

    @CalledByNative
    void stopAudioCapture() {
        Logging.d(TAG, "stopAudioCapture()");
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

    @Override
    public void onProjectionResult(MediaProjection mediaProjection) {
        Logging.d(TAG, "onRequestSuccess()");

        synchronized (objectLock) {
            if (mediaProjection == null) {
                Logging.w(TAG, "Failed to get media projection, user denied");
                callback.onError(MediaProjectionSourceError.ERROR_USER_DENY);
                return;
            }
            requestedMediaProjection = mediaProjection;

            if (screeenCaptureParameters != null) {
                screenCapture =
                        factory.createScreenCapture(screeenCaptureParameters.width, screeenCaptureParameters.height,
                                screeenCaptureParameters.frameRate, screeenCaptureParameters.frameCopy,
                                mediaProjection, this);
                if (screenCapture != null) {
                    screenCapture.startCaptureMaybeAsync();
                }
            }

            if (audioCaptureParameters != null) {
                audioCapture = factory.createAudioCapture(audioCaptureParameters.channels,
                        audioCaptureParameters.sampleRate, mediaProjection, null, this);
                if (audioCapture != null) {
                    audioCapture.startRecording();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Logging.d(TAG, "onConfigurationChanged()");
        synchronized (objectLock) {
            if (screenCapture != null) {
                screenCapture.changeConfigurationAsync(newConfig);
            }
        }
    }

    @NonNull
    static Callback createCallback(long nativeSource) {
        return new Callback() {
            @Override
            public void onError(int errorCode) {
                nativeOnError(nativeSource, errorCode);
            }

            @Override
            public void onFrame(VideoFrame videoFrsme) {
                VideoFrame.Buffer buffer = videoFrsme.getBuffer();
                // Texture frames go to native code as a GL texture id and EGL context without a
                // pixel copy. isEgl14 is derived by comparing the buffer's integer context type
                // with the ordinal of EGL_CONTEXT_14, and isOesSource is true for the OES texture
                // type.
                if (buffer instanceof VideoFrame.TextureBuffer) {
                    VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) videoFrsme.getBuffer();
                    nativeOnFrameCaptured(nativeSource, textureBuffer.getWidth(), textureBuffer.getHeight(),
                            videoFrsme.getRotation(), videoFrsme.getTimestampNs(),
                            textureBuffer.getEglContextType()
                                    == VideoFrame.TextureBuffer.ContextType.EGL_CONTEXT_14.ordinal(),
                            textureBuffer.getEglBaseContext(), textureBuffer.getTextureId(),
                            textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES,
                            textureBuffer.getTransformMatrixArray());
                } else {
                    // Any other buffer is first converted to I420 planes with their strides; if
                    // conversion yields null, the frame is dropped without an error.
                    VideoFrame.I420Buffer i420Buffer = buffer.toI420();
                    if (i420Buffer == null) return;
                    nativeOnI420FrameAvailable(nativeSource, i420Buffer.getWidth(), i420Buffer.getHeight(),
                            i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(),
                            i420Buffer.getStrideU(), i420Buffer.getDataV(), i420Buffer.getStrideV(),
                            videoFrsme.getRotation(), videoFrsme.getTimestampNs());
                    // The converted copy is this method's own; the native side has read it.
                    i420Buffer.release();
                }
            }

            @Override
            public void onCacheBufferReady(ByteBuffer byteBuffer) {
                nativeOnCacheBufferReady(nativeSource, byteBuffer);
            }

            @Override
            public void onDataIsRecorded(int size) {
                nativeOnDataIsRecorded(nativeSource, size);
            }
        };
    }

    @Override
    public void onFrame(VideoFrame videoFrsme) {
        callback.onFrame(videoFrsme);
    }

    @Override
    public void onCacheBufferReady(ByteBuffer byteBuffer) {
        callback.onCacheBufferReady(byteBuffer);
    }

    @Override
    public void onDataIsRecorded(int size) {
        callback.onDataIsRecorded(size);
    }

    /**
     * The native entry points are static and take the source handle explicitly, so no Java object
     * reference is needed on the native side.
     */
    private static native void nativeOnFrameCaptured(long nativeSource, int width, int height, int rotation,
            long timeStamp, boolean isEgl14, EglBase.Context eglContext, int textureId, boolean isOesSource,
            float[] transformMatrix);
    private static native void nativeOnI420FrameAvailable(long nativeSource, int width, int height, ByteBuffer yBuffer,
            int yStride, ByteBuffer uBuffer, int uStride, ByteBuffer vBuffer, int vStride, int Rotation,
            long timeStamp);
    private static native void nativeOnCacheBufferReady(long nativeSource, ByteBuffer byteBuffer);
    private static native void nativeOnDataIsRecorded(long nativeSource, int size);
    private static native void nativeOnError(long nativeSource, int errorCode);

    /**
     * Thin static wrappers over android.util.Log.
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

    /**
     * Receives errors, video frames and audio data; the native constructor supplies the
     * implementation from createCallback.
     */
    interface Callback {

        void onError(@MediaProjectionSourceError int errorCode);

        void onFrame(VideoFrame videoFrsme);

        void onCacheBufferReady(ByteBuffer byteBuffer);

        void onDataIsRecorded(int size);
    }

    /**
     * Error codes for Callback.onError; ERROR_USER_DENY is reported when the permission result is
     * a null projection.
     */
    @interface MediaProjectionSourceError {
        int ERROR_USER_DENY = 0;
    }

    /**
     * Decides whether capture is supported and builds the captures. A create method may return
     * null, and the start methods then leave the capture unset without reporting an error.
     */
    public interface CaptureFactory {

        boolean isAudioCaptureSupported();

        @Nullable
        MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate,
                @NonNull MediaProjection projection,
                @Nullable MediaProjectionMgr.AudioRecordErrorCallback errorCallback,
                @NonNull MediaProjectionMgr.AudioFrameListener frameListener);

        boolean isScreenCaptureSupported();

        @Nullable
        MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height, int frameRate, boolean frameCopy,
                @NonNull MediaProjection projection, @NonNull VideoSink listener);
    }
}
