/*
 * Holds one int audio profile, set through the constructor or the setter and stored without
 * checks.
 */
package io.agora.rtc;

public class AudioEncoderConfig {
    private int audioProfile;

    /**
     * Leaves audioProfile at 0.
     */
    public AudioEncoderConfig() {
    }

    public AudioEncoderConfig(int audioProfile) {
        this.audioProfile = audioProfile;
    }

    public int getAudioProfile() {
        return audioProfile;
    }

    public void setAudioProfile(int audioProfile) {
        this.audioProfile = audioProfile;
    }
}
