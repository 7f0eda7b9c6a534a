/*
 * Holds the enabled flag (default true) and VAD threshold (default 0.8) that
 * AgoraApmConfig.toJsonString writes into its "bghvs" object, the threshold printed with %f as
 * 0.800000.
 */
package io.agora.rtc.apm;

public class BghvsConfig {
    /**
     * Whether Enabled BGHVS
     */
    private boolean enabled = true;

    /**
     * VAD threshold.
     */
    private double vadThr = 0.8;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getVadThr() {
        return vadThr;
    }

    public void setVadThr(double vadThr) {
        this.vadThr = vadThr;
    }

    @Override
    public String toString() {
        return "BghvsConfig{" +
                "enabled=" + enabled +
                ", vadThr=" + vadThr +
                '}';
    }
}
