package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

/**
 * FakeVideoCapturer
 */
public class FakeVideoCapturer {
  /**
   * Ordinals are sent to native code, so entries must not be reordered or inserted in the middle.
   */
  public enum FourccType {
    ft_I420,
    ft_YV12,
    ft_NV21,
    ft_NV12,
    ft_YUY2,
    ft_UYVY,
    ft_MJPG,
    ft_ARGB,
    ft_24BG,
    ft_H264,
  }

  /**
   * Create a fake video capturer
   *
   * @param listener      the listener which will be called after start and before stop
   * @param fourccType    FourccType
   * @param isSharedScreen isSharedScreen
   * @return FakeVideoCapturer, or null on failure
   */
  public static FakeVideoCapturer Create(Listener listener, FourccType fourccType, boolean isSharedScreen) {
    Tlog.i(TAG, "Create FakeVideoCapturer: listener=" + listener + ",fourFormat=" + fourccType + ",isScreen=" + isSharedScreen);

    FakeVideoCapturer capturer = null;

    try {
      capturer = new FakeVideoCapturer(listener, fourccType, isSharedScreen);
    } catch (Exception e) {
      Tlog.e(TAG, "Create FakeVideoCapturer failed. e:" + e.toString());
      return null;
    }

    Tlog.i(TAG, "Create FakeVideoCapturer success.");
    return capturer;
  }


  /**
   * destory the capturer.
   *
   * @param capturer the capturer
   */
  public static void destoryCapturer(FakeVideoCapturer capturer) {
    Tlog.d(TAG, "destoryVideoCapturer, capturer:" + capturer);

    if (null == capturer) {
      return;
    }

    capturer.dispose();

    Tlog.v(TAG, "destoryVideoCapturer, out:");
  }

  /**
   * determine if the capturer is running.
   *
   * @return true:running false:not running
   */
  public boolean isRunning() {
    return misRunning;
  }

  /**
   * input the  image frame captured by yourself
   *
   * @param channel   video channel.
   * @param width     the image's width
   * @param height    the image's height
   * @param buffer    buffer stored the image
   * @param rotation  the rotation
   * @param timestamp the image's timestamp
   * @param isScreen  whether the frame is a screen capture
   * @return The error code. 0:success;other number: fail.
   */
  public int inputCapturedFrame(long channel, int width, int height, byte[] buffer, int rotation, int timestamp, boolean isScreen) {
    return inputCapturedFrame(channel, width, height, buffer, rotation, timestamp, isScreen, mfourFormat);
  }

  /**
   * input the  image frame captured by yourself
   *
   * @param channel     video channel.
   * @param width       the image's width
   * @param height      the image's height
   * @param buffer      buffer stored the image
   * @param rotation    the rotation
   * @param timestamp   the image's timestamp
   * @param isScreen    whether the frame is a screen capture
   * @param fourccType  fourccType
   * @return The error code
   */
  public int inputCapturedFrame(long channel, int width, int height, byte[] buffer, int rotation, int timestamp, boolean isScreen, FourccType fourccType) {
    // H264 is rejected here because encoded data must go through inputEncodedFrame. The ordinal
    // passed below relies on the FourccType declaration order.
    if (FourccType.ft_H264 == fourccType) {
      return ErrorCode.Err_Not_Available;
    }

    return nativeinputCapturedFrame(channel, fourccType.ordinal(), width, height, buffer, rotation, timestamp, isScreen);
  }

  /**
   * input the H264 encoded frame captured by yourself
   *
   * @param channel       video channel.
   * @param timestamp     the image's timestamp
   * @param frametype     the frame type
   * @param buffer        buffer stored the H264 encoded frame
   * @param lengthInBytes the length of buffer
   * @return The error code
   */
  public int inputEncodedFrame(long channel, int timestamp, int frametype, byte[] buffer, int lengthInBytes) {
    // Only capturers created with ft_H264 accept encoded frames. Raw formats use
    // inputCapturedFrame.
    if (FourccType.ft_H264 != mfourFormat) {
      return ErrorCode.Err_Not_Available;
    }

    return nativeinputEncodedFrame(channel, timestamp, frametype, buffer, lengthInBytes);
  }

  /**
   * returns the pointer to the native class FakeVideoCapturer
   *
   * @return native class
   */
  public long nativeCapture() {
    return nativeobj;
  }

  /**
   * returns the pointer to the native class FakeVideoCapturer
   *
   * @return native class
   */
  protected long getNativeobj() {
    return nativeobj;
  }

  /**
   * Instantiates a new Fake video capturer.
   *
   * @param listener      the listener which will be called after start and before stop
   * @param fourccType    FourccType
   * @param isSharedScreen isSharedScreen
   */
  protected FakeVideoCapturer(Listener listener, FourccType fourccType, boolean isSharedScreen) {
    Tlog.d(TAG, "FakeVideoCapturer in");

    listener4cb = listener;

    // On a new object this is always 0. The handler and SDKListener must exist before the native
    // listener that calls back into them.
    if (0 == nativeListener) {
      initHandler();
      nativeListener = nativeCreateListener(listener4native);

      Tlog.d(TAG, "FakeVideoCapturer, Create nativelistener:" + nativeListener);
    }

    if (0 == nativeListener) {
      throw new RuntimeException("Failed to Create FakeVideoCapturer nativeListener!");
    }

    nativeobj = nativeCreateVideoCapturer(nativeListener, fourccType.ordinal(), isSharedScreen);

    if (0 == nativeobj) {
      // The listener is freed when capturer creation fails, so a thrown constructor leaves no
      // native listener behind.
      nativeFreeListener(nativeListener);
      throw new RuntimeException("Failed to Create native FakeVideoCapturer!");
    }

    misRunning = false;
    mfourFormat = fourccType;

    Tlog.d(TAG, "FakeVideoCapturer, this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
  }

  /**
   * dispose the capturer.
   */
  protected void dispose() {

    Tlog.d(TAG, "FakeVideoCapturer dispose ");

    // Clearing the user callback first means messages still queued on the handler are dropped
    // rather than delivered after dispose.
    listener4cb = null;

    if (0 != nativeobj) {
      nativeFreeVideoCapturer(nativeobj);
      nativeobj = 0;
    }

    if (0 != nativeListener) {
      nativeFreeListener(nativeListener);
      nativeListener = 0;
    }

    listenerHandler = null;
    listener4native = null;

    Tlog.d(TAG, "FakeVideoCapturer dispose, out:");
  }

  /**
   * Listener for start and stop callback
   */
  public interface Listener {
    /**
     * The capturer is started.
     */
    void onStart();

    /**
     * The capturer is stopped.
     */
    void onStop();
  }

  /**
   * SDKListener
   */
  private class SDKListener implements Listener {
    @Override
    public void onStart() {
      // Native callbacks can arrive on any thread; the running flag is set at once and the user
      // callback is reposted to the engine loop thread.
      misRunning = true;

      Tlog.i(TAG, "SDKListener onStart");

      // After dispose the handler is null, so late native callbacks only update the flag.
      if (null == listenerHandler) {
        return;
      }

      Message message = Message.obtain(listenerHandler, msg_onStart);
      listenerHandler.sendMessage(message);
    }

    @Override
    public void onStop() {
      Tlog.i(TAG, "SDKListener onStop");

      misRunning = false;

      if (null == listenerHandler) {
        return;
      }

      Message message = Message.obtain(listenerHandler, msg_onStop);
      listenerHandler.sendMessage(message);
    }
  }

  private native long nativeCreateListener(Listener listener);

  private native void nativeFreeListener(long module);

  private native long nativeCreateVideoCapturer(long listener, int fourccType, boolean isSharedScreen);

  private native void nativeFreeVideoCapturer(long module);

  private native boolean nativeisRunning();

  private native int nativeinputCapturedFrame(long channel, int fourccType, int width, int height, byte[] buffer, int rotation, int timestamp, boolean isScreen);

  private native int nativeinputEncodedFrame(long channel, int timestamp, int frametype, byte[] buffer, int length);

  private boolean initHandler() {

    if (null == listener4native) {
      listener4native = new SDKListener();
    }

    if (null != listenerHandler) {
      return true;
    }

    // The Handler is created on the loop thread so it binds to that thread's Looper. The call
    // blocks until that is done.
    AVDEngine.runOnLoopThreadSync(new Runnable() {

      @Override
      public void run() {
        initHandler_main();
      }
    });

    return true;
  }

  private boolean initHandler_main() {
    listenerHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

        if (null == listener4cb) {
          super.handleMessage(msg);
          return;
        }

        switch (msg.what) {
          case msg_onStart:
            listener4cb.onStart();
            break;
          case msg_onStop:
            listener4cb.onStop();
            break;
          default:
            break;
        }

        super.handleMessage(msg);
      }
    };

    return true;
  }

  private static final String TAG = "FakeVideoCapturer";

  private long nativeobj = 0;
  private long nativeListener = 0;
  private Listener listener4cb = null;
  private Handler listenerHandler = null;
  private SDKListener listener4native = null;

  private boolean misRunning;

  private final static int msg_onStart = 1;
  private final static int msg_onStop = 2;
  private FourccType mfourFormat;
}
