package cn.priladex.avd;

/**
 * FakeAudioCapturer
 */
public class FakeAudioCapturer {

  /**
   * Gets single instance.
   *
   * @return the single instance
   */
  public static FakeAudioCapturer instance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * destory the audio capturer
   *
   * @param capturer the capturer
   */
  public static void destoryCapturer(FakeAudioCapturer capturer) {
    Tlog.d(TAG, "destoryAudioCapturer, capturer:" + capturer);

    // A null capturer is only logged and ignored. A non-null one is not released here, since this
    // class is a shared singleton.
    if (null == capturer) {
      return;
    }

    Tlog.v(TAG, "destoryAudioCapturer, out:");
  }

  /**
   * returns the pointer to the native class AudioCapturer.
   *
   * @return native class
   */
  public long nativeCapture() {
    return nativeobj;
  }

  /**
   * SingletonHolder
   */
  private static class SingletonHolder {
    /**
     * The constant INSTANCE.
     */
    static final FakeAudioCapturer INSTANCE = new FakeAudioCapturer();
  }

  private static final String TAG = "FakeAudioCapturer";

  /**
   * Construction fails with an exception when the native side returns a zero handle, so a created
   * instance always starts with a live native object.
   */
  private FakeAudioCapturer() {
    nativeobj = nativeCreateAudioCapturer();
    if (0 == nativeobj) {
      throw new RuntimeException("Failed to Create FakeAudioCapturer!");
    }
  }

  /**
   * dispose the  capturer.
   */
  protected void dispose() {
    // The handle is reset to 0 after being freed, so a second dispose call does nothing.
    if (0 != nativeobj) {
      nativeFreeAudioCapturer(nativeobj);
      nativeobj = 0;
    }
  }

  /**
   * determine if the capturer is running.
   *
   * @return true:running false:not running
   */
  public boolean isRunning() {
    return nativeisRunning();
  }

  /**
   * enable the capture
   *
   * @param isenable true:enable false:disenable
   * @return The error code
   */
  public int enable(boolean isenable) {
    return nativeenable(isenable);
  }

  /**
   * input the pcm data captured by yourself.
   *
   * @param channel     audio channel.
   * @param sampleRate  sample rate
   * @param channels    number of channels
   * @param audioBuffer buffer having the pcm data
   * @param lengthInByte the length of the audio buffer
   * @return The error code
   */
  public int inputCapturedFrame(long channel, int sampleRate, int channels, byte[] audioBuffer, int lengthInByte) {
    return nativeinputCapturedFrame(channel, sampleRate, channels, audioBuffer, lengthInByte);
  }

  public int inputAACFrame(long channel, int sampleRate, int channels, byte[] samples, int offset, int size) {
    return nativeinputAACFrame(channel, sampleRate, channels, samples, offset, size);
  }

  private native long nativeCreateAudioCapturer();

  private native void nativeFreeAudioCapturer(long module);

  private native boolean nativeisRunning();

  private native int nativeenable(boolean isenable);

  private native int nativeinputCapturedFrame(long channel, int sampleRate, int channels, byte[] audioBuffer, int lengthInByte);

  private native int nativeinputAACFrame(long channel, int sampleRate, int channels, byte[] samples, int offset, int size);

  private long nativeobj = 0;
}
