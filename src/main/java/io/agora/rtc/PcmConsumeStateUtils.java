/*
 * Estimates how long pushed 16-bit PCM takes to play out. addPcmData adds byte counts to a round
 * that begins at its first push and turns the total into milliseconds, and isPushCompleted reports
 * whether that time plus a fixed delay has passed since the round began.
 */
package io.agora.rtc;

class PcmConsumeStateUtils {
  private long startTime;
  private long totalLength;
  private int duration;
  private int audioScenario;
  private static final int E2E_DELAY_MS = 180;

  public PcmConsumeStateUtils() {

  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getTotalLength() {
    return totalLength;
  }

  public void setTotalLength(long totalLength) {
    this.totalLength = totalLength;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   *
   * @return audio scenario
   */
  public int getAudioScenario() {
    return audioScenario;
  }

  public void setAudioScenario(int audioScenario) {
    this.audioScenario = audioScenario;
  }

  /**
   * Zeroing startTime makes the next push begin a new round. audioScenario is kept.
   */
  public void reset() {
    this.startTime = 0;
    this.totalLength = 0;
    this.duration = 0;
  }

  /**
   *
   * @param dataLen pcm length per buffer
   * @param samplerate pcm sample rate
   * @param channels audio number of channels
   */
  public void addPcmData(int dataLen, int samplerate, int channels) {
    // A round restarts once the elapsed time exceeds the computed duration, so a push made after
    // the earlier audio would have finished starts counting from zero.
    boolean isNewRound = isNewRound();
    if (isNewRound) {
      this.startTime = System.currentTimeMillis();
      this.totalLength = 0;
    }
    this.totalLength += dataLen;
    // bytes divided by bytes per millisecond of 16-bit PCM
    this.duration = (int) (this.totalLength / (samplerate / 1000.0 * channels * 2));
  }

  public boolean isNewRound() {
    if (this.startTime == 0) {
      return true;
    }
    long now = System.currentTimeMillis();
    long diff = now - this.startTime;
    if (diff > this.duration) {
      return true;
    }
    return false;
  }

  public boolean isPushCompleted() {
    long now = System.currentTimeMillis();
    long diff = now - this.startTime;
    if (diff > this.duration + E2E_DELAY_MS) {
      return true;
    }
    return false;
  }
}
