/*
 * Connects a native capture source to Android MediaProjection screen and audio capture. Native
 * code calls the start and stop methods with parameter objects. If no projection has been granted
 * yet, a start method stores its parameters and asks MediaProjectionMgr for permission, and
 * onProjectionResult later builds and starts each capture whose parameters are still stored.
 * Captured video frames and audio buffers return through the sink and listener methods and are
 * handed to a Callback, which for handle-built instances forwards them to native methods keyed by
 * that handle. Capture and projection state is guarded by objectLock, and the projection is
 * released only once both captures are stopped.
 */
package io.agora.rtc2.extensions;

import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.agora.base.VideoFrame;
import io.agora.base.internal.CalledByNative;
import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;
import io.agora.base.internal.video.EglBase;
import io.agora.base.internal.video.VideoSink;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

/**
 * Handles screen and audio capture setup and tear-down on top of {@link MediaProjectionMgr},
 * which is used to request the media projection permission.
 */
public class MediaProjectionSource implements VideoSink, MediaProjectionMgr.AudioFrameListener,
    MediaProjectionMgr.RequestListener, MediaProjectionMgr.ConfigurationChangedListener {
  private static final String TAG = "MediaProjectionSource";
  /**
   * Checked by the start methods, both change methods and stopAudioCapture; stopVideoCapture and
   * the listener callbacks do not check it.
   */
  private final ThreadUtils.ThreadChecker checker;
  @NonNull
  private final MediaProjectionSource.Callback callback;
  /**
   * Guards the manager, the granted projection, its callback and both capture objects; the
   * parameter fields are written outside it by the start methods.
   */
  private final Object objectLock = new Object();
  @Nullable
  MediaProjectionMgr mediaProjectManager;
  @Nullable
  private MediaProjection requestedMediaProjection; // Granted.
  @Nullable
  private MediaProjection.Callback virtualDisplayCallback;
  @Nullable
  private AudioCaptureParameters audioCaptureParameters;
  @Nullable
  private MediaProjectionMgr.IAudioCapture audioCapture;
  @Nullable
  private ScreenCaptureParameters screeenCaptureParameters;
  @Nullable
  private MediaProjectionMgr.IScreenCapture screenCapture;
  @NonNull
  private final MediaProjectionSource.CaptureFactory factory;

  /**
   * Built by native code and read only when an audio capture is created.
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
   * Built by native code; every field is passed unchanged to CaptureFactory.createScreenCapture.
   */
  static class ScreenCaptureParameters {
    int width;
    int height;
    int frameRate;
    boolean frameCopy;
    boolean smoothCapture;
    boolean restartVirtualDisplay;

    @CalledByNative("ScreenCaptureParameters")
    public ScreenCaptureParameters(int width,
                            int height, int frameRate, boolean frameCopy, boolean smoothCapture, boolean restartVirtualDisplay) {
      this.width = width;
      this.height = height;
      this.frameRate = frameRate;
      this.frameCopy = frameCopy;
      this.smoothCapture = smoothCapture;
      this.restartVirtualDisplay = restartVirtualDisplay;
    }
  }

  @VisibleForTesting
  @Nullable
  private static MediaProjectionSource.CaptureFactory injectedFactory = null;
  @VisibleForTesting
  public static void setInjectedFactory(CaptureFactory injectedFactory) {
    MediaProjectionSource.injectedFactory = injectedFactory;
  }

  @CalledByNative
  public MediaProjectionSource(long handle) {
    // Wraps the native handle in a Callback that routes every event back to native code.
    this(createCallback(handle));
  }

  /**
   * Gates capture on the running API level: audio needs Q or later and screen needs Lollipop or
   * later, and each create method returns null below its level.
   */
  static class DefaultCaptureFactory implements MediaProjectionSource.CaptureFactory {
    @Override
    public boolean isAudioCaptureSupported() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return true;
      }
      return false;
    }

    @Override
    @Nullable
    public MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate, @NonNull MediaProjection mediaProjection,
                                                        @Nullable MediaProjectionMgr.AudioRecordErrorCallback audioRecordErrorCallback,
                                                        @NonNull MediaProjectionMgr.AudioFrameListener audioFrameListener) {
      if (!isAudioCaptureSupported()){
        return null;
      }
      return new AudioCapture(channels, sampleRate, mediaProjection, audioRecordErrorCallback, audioFrameListener);
    }

    @Override
    public boolean isScreenCaptureSupported() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return true;
      }
      return false;
    }

    @Override
    @Nullable
    public MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height, int frameRate, boolean frameCopy,
                                                          boolean smoothCapture, boolean restartVirtualDisplay,
                                                          @NonNull MediaProjection mediaProjection, @NonNull VideoSink listener) {
      if (!isScreenCaptureSupported()){
        return null;
      }
      return new ScreenCapture(width, height, frameRate, frameCopy, smoothCapture, restartVirtualDisplay, mediaProjection, listener);
    }
  }

  static MediaProjectionSource.CaptureFactory createDefaultCaptureFactory() {
    return new DefaultCaptureFactory();
  }

  public MediaProjectionSource(@NonNull MediaProjectionSource.Callback callback) {
    this(callback, createDefaultCaptureFactory());
  }

  public MediaProjectionSource(@NonNull MediaProjectionSource.Callback callback,
                    @NonNull MediaProjectionSource.CaptureFactory factory) {
    logD(TAG, "constructor()");
    this.callback = callback;
    // An injected factory takes precedence over the one passed in.
    if (this.injectedFactory != null) {
      this.factory = injectedFactory;
    } else {
      this.factory = factory;
    }

    this.checker = new ThreadUtils.ThreadChecker();
  }

  // Lazily creates the MediaProjectionMgr; this instance acts as its request and
  // configuration listener.
  @NonNull
  private MediaProjectionMgr getMediaProjectManager() {
    synchronized (this.objectLock) {
      if (this.mediaProjectManager == null) {
        this.mediaProjectManager = new MediaProjectionMgr(this, this);
      }
      return this.mediaProjectManager;
    }
  }

  /**
   * Both stop methods call this after clearing their own capture. It returns early while the other
   * capture is still alive, so a shared projection survives. Example: with audio and video
   * running, stopVideoCapture leaves audioCapture non-null and nothing is released; a later
   * stopAudioCapture finds both null and stops the projection and disposes the manager.
   */
  void releaseMediaProjectionManager() {
    synchronized (this.objectLock) {
      // screenCapture or audioCapture not stopped, not release mediaProjectionManager
      if (this.audioCapture != null || this.screenCapture != null) {
        return;
      }
      if (this.requestedMediaProjection != null) {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // unregister the onStop callback before stopping the projection
            if (this.virtualDisplayCallback != null) {
              this.requestedMediaProjection.unregisterCallback(this.virtualDisplayCallback);
              this.virtualDisplayCallback = null;
            }
            this.requestedMediaProjection.stop();
          }
        } catch (Exception e) {
          logW(TAG, "Exception when stopCaptureAndBlockUntilStopped: " + e.getMessage());
        } finally {
          this.virtualDisplayCallback = null;
          this.requestedMediaProjection = null;
        }
      }
      // Disposed last, after the projection is stopped.
      if (this.mediaProjectManager != null) {
        this.mediaProjectManager.dispose();
        this.mediaProjectManager = null;
      }
      return;
    }
  }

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

  /**
   * Returns false only for null parameters or when the factory does not support screen capture; it
   * also returns true when permission was merely requested or when the factory returned no
   * capture. The parameters are stored before the support check.
   */
  @CalledByNative
  boolean startVideoCapture(@Nullable ScreenCaptureParameters parameters) {
    checker.checkIsOnValidThread();

    logD(TAG, "startVideoCapture()");
    if (parameters == null) {
      logW(TAG, "invalid parameter for video capture");
      return false;
    }

    this.screeenCaptureParameters = parameters;

    // if nothing is supported just return
    if (!factory.isScreenCaptureSupported()) {
      return false;
    }

    // With a granted projection the capture starts now; otherwise the stored parameters wait for
    // onProjectionResult, which this class receives as the manager's request listener.
    synchronized (this.objectLock) {
      if (this.requestedMediaProjection != null) {
        // This instance is passed as the VideoSink, so frames arrive in onFrame and go on to the
        // callback.
        screenCapture = factory.createScreenCapture(screeenCaptureParameters.width, screeenCaptureParameters.height,
                screeenCaptureParameters.frameRate, screeenCaptureParameters.frameCopy,
                screeenCaptureParameters.smoothCapture, screeenCaptureParameters.restartVirtualDisplay,
                this.requestedMediaProjection, this);
        if (screenCapture != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && virtualDisplayCallback == null) {
            virtualDisplayCallback = new MediaProjection.Callback() {
              @Override
              public void onStop() {
                super.onStop();
                logD(TAG, "virtualDisplay onStop");
              }
            };
            // The onStop callback is delivered on the main looper here; onProjectionResult
            // registers it with a null handler instead.
            requestedMediaProjection.registerCallback(virtualDisplayCallback, new Handler(Looper.getMainLooper()));
          }
          screenCapture.startCaptureMaybeAsync();
        }
      } else { //wait onProjectionResult
        // this class implements RequestListener::onProjectionResult
        getMediaProjectManager().requestPermission(); //request the media projection permission
      }
    }
    return true;
  }

  @CalledByNative
  void changeScreenCaptureFrameRate(int frameRate) {
    checker.checkIsOnValidThread();

    synchronized (this.objectLock) {
      if (this.screenCapture != null) {
        this.screenCapture.changeCaptureFrameRate(frameRate);
      }
    }
  }

  @CalledByNative
  void changeScreenCaptureFormat(int width, int height) {
    checker.checkIsOnValidThread();
    // A zero or negative width or height is ignored without an error.
    if (width <= 0 || height <= 0) return;

    synchronized (this.objectLock) {
      if (this.screenCapture != null) {
        this.screenCapture.changeCaptureFormatAsync(width, height);
      }
    }
  }

  @CalledByNative
  void stopVideoCapture() {
    logD(TAG, "stopVideoCapture()");

    synchronized (this.objectLock) {
      if (this.screenCapture != null) {
        // Stopping precedes dispose, and the field is cleared before releaseMediaProjectionManager
        // checks it.
        this.screenCapture.stopCaptureAndBlockUntilStopped();
        this.screenCapture.dispose();
        this.screenCapture = null;
      }
      // Clearing the parameters means a permission result that arrives later will not start screen
      // capture.
      this.screeenCaptureParameters = null;
      releaseMediaProjectionManager();
    }
  }

  @CalledByNative
  boolean startAudioCapture(@Nullable AudioCaptureParameters parameters) {
    logD(TAG, "startAudioCapture()");

    checker.checkIsOnValidThread();

    if (parameters == null) {
      logW(TAG, "invalid parameter for audio capture");
      return false;
    }

    this.audioCaptureParameters = parameters;

    // if nothing is supported just return
    if (!factory.isAudioCaptureSupported()) {
      return false;
    }

    synchronized (this.objectLock) {
      if (this.requestedMediaProjection != null) {
        this.audioCapture = this.factory.createAudioCapture(audioCaptureParameters.channels, audioCaptureParameters.sampleRate,
                this.requestedMediaProjection, null, this);
        if (this.audioCapture != null) {
          this.audioCapture.startRecording();
        }
      } else {
        //wait onProjectionResult
        getMediaProjectManager().requestPermission(); //request the media projection permission
      }
    }
    return true;
  }

  @CalledByNative
  void stopAudioCapture() {
    logD(TAG, "stopAudioCapture()");

    checker.checkIsOnValidThread();

    synchronized (this.objectLock) {
      if (this.audioCapture != null) {
        // The field is cleared after stopRecording so releaseMediaProjectionManager can go ahead.
        this.audioCapture.stopRecording();
        this.audioCapture = null;
      }
      this.audioCaptureParameters = null;
      releaseMediaProjectionManager();
    }
  }

  @Override
  public void onProjectionResult(MediaProjection projection) {
    logD(TAG, "onRequestSuccess()");

    synchronized (this.objectLock) {
      if (projection == null) {
        logW(TAG, "Failed to get media projection, user denied");
        callback.onError(MediaProjectionSourceError.ERROR_USER_DENY);
        return;
      }

      // Kept so later start calls skip the permission request and release can stop it.
      this.requestedMediaProjection = projection;

      if (this.screeenCaptureParameters != null) {
        screenCapture = factory.createScreenCapture(screeenCaptureParameters.width, screeenCaptureParameters.height,
                screeenCaptureParameters.frameRate, screeenCaptureParameters.frameCopy,
                screeenCaptureParameters.smoothCapture, screeenCaptureParameters.restartVirtualDisplay,
                this.requestedMediaProjection, this);
        if (this.screenCapture != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && virtualDisplayCallback == null) {
            virtualDisplayCallback = new MediaProjection.Callback() {
              @Override
              public void onStop() {
                super.onStop();
                logD(TAG, "virtualDisplay onStop");
              }
            };
            requestedMediaProjection.registerCallback(virtualDisplayCallback, null);
          }
          this.screenCapture.startCaptureMaybeAsync();
        }
      }

      if (this.audioCaptureParameters != null) {
        // The projection argument is the same object just stored in requestedMediaProjection.
        this.audioCapture = this.factory.createAudioCapture(audioCaptureParameters.channels, audioCaptureParameters.sampleRate,
                projection, null, this);
        if (this.audioCapture != null) {
          this.audioCapture.startRecording();
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    logD(TAG, "onConfigurationChanged()");

    synchronized (this.objectLock) {
      if (this.screenCapture != null) {
        this.screenCapture.changeConfigurationAsync(newConfig);
      }
    }
  }

  @NonNull
  static Callback createCallback(final long nativeSource) {
    return new MediaProjectionSource.Callback() {
      @Override
      public void onError(int error) {
        MediaProjectionSource.nativeOnError(nativeSource, error);
      }

      @Override
      public void onFrame(VideoFrame frame) {
        VideoFrame.Buffer videoFrameBuffer = frame.getBuffer();
        // Texture buffers are passed by texture id, EGL context and transform matrix rather than
        // pixel data; the EGL-14 flag compares the buffer's context-type int with the ordinal of
        // EGL_CONTEXT_14, and the OES flag marks an external texture.
        if (videoFrameBuffer instanceof VideoFrame.TextureBuffer) {
          final VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
          MediaProjectionSource.nativeOnFrameCaptured(nativeSource,
                  textureBuffer.getWidth(),
                  textureBuffer.getHeight(),
                  frame.getRotation(),
                  frame.getTimestampNs(),
                  textureBuffer.getEglContextType() == VideoFrame.TextureBuffer.ContextType.EGL_CONTEXT_14.ordinal(),
                  textureBuffer.getEglBaseContext(),
                  textureBuffer.getTextureId(),
                  textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES,
                  textureBuffer.getTransformMatrixArray());
        } else {
          // Any other buffer is converted to I420 planes and strides; a null conversion drops the
          // frame without notifying native code.
          final VideoFrame.I420Buffer i420Buffer= videoFrameBuffer.toI420();
          if(i420Buffer == null){
            return;
          }
          MediaProjectionSource.nativeOnI420FrameAvailable(nativeSource,
                  i420Buffer.getWidth(),
                  i420Buffer.getHeight(),
                  i420Buffer.getDataY(),
                  i420Buffer.getStrideY(),
                  i420Buffer.getDataU(),
                  i420Buffer.getStrideU(),
                  i420Buffer.getDataV(),
                  i420Buffer.getStrideV(),
                  frame.getRotation(),
                  frame.getTimestampNs());
          // The converted copy is this method's own; the native side has read it.
          i420Buffer.release();
        }
      }

      @Override
      public void onCacheBufferReady(ByteBuffer byteBuffer) {
        MediaProjectionSource.nativeOnCacheBufferReady(nativeSource, byteBuffer);
      }

      @Override
      public void onDataIsRecorded(int dataSize) {
        MediaProjectionSource.nativeOnDataIsRecorded(nativeSource, dataSize);
      }
    };
  }

  @Override
  public void onFrame(final VideoFrame frame) {
    //invoke Callback::onFrame
    this.callback.onFrame(frame);
  }
  @Override
  public void onCacheBufferReady(ByteBuffer dataBuffer) {
    //invoke Callback::onCacheBufferReady
    this.callback.onCacheBufferReady(dataBuffer);
  }
  @Override
  public void onDataIsRecorded(int dataSize) {
    //invoke Callback::onDataIsRecorded
    this.callback.onDataIsRecorded(dataSize);
  }

  // ------------------------------------------- Native Methods -----------------------------------------

  private static native void nativeOnFrameCaptured(long nativeMediaProjectionSource, int width, int height,
                                                   int rotation, long timestamp, boolean isEglContext14,
                                                   EglBase.Context eglBaseContext, int textureId, boolean isOes,
                                                   float[] transformMatrix);

  /**
   * Used for frames that are not texture buffers: the three plane buffers and their strides
   * describe an I420 image of the given size.
   */
  private static native void nativeOnI420FrameAvailable(long nativeMediaProjectionSource, int width, int height,
                                                        ByteBuffer yPlane, int yStride, ByteBuffer uPlane,
                                                        int uStride, ByteBuffer vPlane, int vStride,
                                                        int rotation, long timestamp);

  private static native void nativeOnCacheBufferReady(long nativeMediaProjectionSource, ByteBuffer dataBuffer);
  private static native void nativeOnDataIsRecorded(long nativeMediaProjectionSource, int dataSize);
  private static native void nativeOnError(long nativeMediaProjectionSource, int error);

  /**
   * Every message in this class goes through these three wrappers over Logging.
   */
  static void logD(String tag, String message) {
    Logging.d(tag, message);
  }

  static void logW(String tag, String message) {
    Logging.w(tag, message);
  }

  static void logE(String tag, String message) {
    Logging.e(tag, message);
  }

  /**
   * Receives every outward event of a source; the handle constructor supplies one that forwards to
   * native code, while other callers may supply their own.
   */
  interface Callback {
    void onError(int error);
    void onFrame(VideoFrame videoFrame);
    void onCacheBufferReady(ByteBuffer dataBuffer);
    void onDataIsRecorded(int dataSize);
  }

  /**
   * The one error code, 0, is reported when the permission request returns no projection; it is an
   * int constant checked only at compile time.
   */
  @IntDef({MediaProjectionSourceError.ERROR_USER_DENY})
  @Retention(RetentionPolicy.SOURCE)
  @interface MediaProjectionSourceError {
    int ERROR_USER_DENY = 0;
  }

  /**
   * Lets tests or callers replace how captures are built; start methods check the matching
   * isSupported method first and treat a null result from a create method as no capture.
   */
  public interface CaptureFactory {
    /**
     * detect if audio capture is supported.
     */
    boolean isAudioCaptureSupported();

    /** @return created {@link MediaProjectionMgr.IAudioCapture}, or null if not supported. */
    @Nullable
    MediaProjectionMgr.IAudioCapture createAudioCapture(int channels, int sampleRate, @NonNull MediaProjection mediaProjection,
            @Nullable MediaProjectionMgr.AudioRecordErrorCallback audioRecordErrorCallback, @NonNull MediaProjectionMgr.AudioFrameListener audioFrameListener);

    /**
     * detect if screen capture is supported.
     */
    boolean isScreenCaptureSupported();

    /** @return created {@link MediaProjectionMgr.IScreenCapture}, or null if not supported. */
    @Nullable
    MediaProjectionMgr.IScreenCapture createScreenCapture(int width, int height, int frameRate, boolean frameCopy,
                  boolean smoothCapture, boolean restartVirtualDisplay, @NonNull MediaProjection mediaProjection,
                  @NonNull VideoSink listener);
  }
}
