package io.agora.rtc.apm;

/**
 * @brief AI AEC module Configuration
 */
public class AIAecConfig {
    /**
     * Whether to enable the AI AEC module.
     */
    private boolean enabled = false;

    /**
     * Inner spliting sample rate for 48k.
     */
    private int splitSrateFor48k = 16000;

    /**
     * Get whether the module is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether to enable the AEC module.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get the inner spliting sample rate for 48k.
     */
    public int getSplitSrateFor48k() {
        return splitSrateFor48k;
    }

    /**
     * Set the inner spliting sample rate for 48k.
     */
    public void setSplitSrateFor48k(int splitSrateFor48k) {
        // Stored as given with no range check; toJsonString writes it as "split_srate_for_48k".
        this.splitSrateFor48k = splitSrateFor48k;
    }


    @Override
    public String toString() {
        return "AIAecConfig{" +
                "enabled=" + enabled +
                ", splitSrateFor48k=" + splitSrateFor48k +
                '}';
    }
}
