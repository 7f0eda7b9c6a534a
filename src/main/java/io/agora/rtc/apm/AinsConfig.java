package io.agora.rtc.apm;

/**
 * Values pass unchanged into the "ans", "sf_st_cfg" and "sf_ext_cfg" sections of
 * AgoraApmConfig.toJsonString; nothing here checks their range.
 */
public class AinsConfig {
    /**
     * Whether to enable AI Noise Suppression.<br>
     * `true`: Enable.<br>
     * `false`: Disable.<br>
     */
    private boolean aiNsEnabled = true;

    /**
     * Whether to enable Noise Suppression.<br>
     * `true`: Enable.<br>
     * `false`: Disable.<br>
     */
    private boolean nsEnabled = true;

    /**
     * Select preference mode for AI Denoise ns<br>
     */
    private int aiNsModelPref = 10;

    /**
     * Set Non-Stationary Noise Suppression algorithm route<br>
     */
    private int nsngAlgRoute = 12;

    /**
     * Set Non-Stationary Noise Suppression predefined aggressiveness<br>
     */
    private int nsngPredefAgg = 11;

    public boolean isAiNsEnabled() {
        return aiNsEnabled;
    }

    public void setAiNsEnabled(boolean aiNsEnabled) {
        this.aiNsEnabled = aiNsEnabled;
    }

    public boolean isNsEnabled() {
        return nsEnabled;
    }

    public void setNsEnabled(boolean nsEnabled) {
        this.nsEnabled = nsEnabled;
    }

    public int getAiNsModelPref() {
        return aiNsModelPref;
    }

    /**
     * Written as "ainsModelPref" in "sf_st_cfg"; any int is accepted.
     */
    public void setAiNsModelPref(int aiNsModelPref) {
        this.aiNsModelPref = aiNsModelPref;
    }

    public int getNsngAlgRoute() {
        return nsngAlgRoute;
    }

    /**
     * Written as "nsngAlgRoute" in "sf_ext_cfg"; any int is accepted.
     */
    public void setNsngAlgRoute(int nsngAlgRoute) {
        this.nsngAlgRoute = nsngAlgRoute;
    }

    public int getNsngPredefAgg() {
        return nsngPredefAgg;
    }

    public void setNsngPredefAgg(int nsngPredefAgg) {
        this.nsngPredefAgg = nsngPredefAgg;
    }

    @Override
    public String toString() {
        return "AinsConfig{" +
                "aiNsEnabled=" + aiNsEnabled +
                ", nsEnabled=" + nsEnabled +
                ", aiNsModelPref=" + aiNsModelPref +
                ", nsngAlgRoute=" + nsngAlgRoute +
                ", nsngPredefAgg=" + nsngPredefAgg +
                '}';
    }
}
