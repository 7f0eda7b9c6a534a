package io.agora.rtc;

/**
 * Pairs a String user id with int volume and vad values and a double pitch; the values are set by
 * the constructor or setters and read back unchanged.
 */
public class AudioVolumeInfo {
    /**
     * Kept as a String, so any id, including null or empty, is stored as given.
     */
    private String userId;
    private int volume;
    private int vad;
    private double voicePitch;

    public AudioVolumeInfo() {
    }

    public AudioVolumeInfo(String userId, int volume, int vad, double voicePitch) {
        this.userId = userId;
        this.volume = volume;
        this.vad = vad;
        this.voicePitch = voicePitch;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVad() {
        return vad;
    }

    public void setVad(int vad) {
        this.vad = vad;
    }

    public double getVoicePitch() {
        return voicePitch;
    }

    public void setVoicePitch(double voicePitch) {
        this.voicePitch = voicePitch;
    }
}
