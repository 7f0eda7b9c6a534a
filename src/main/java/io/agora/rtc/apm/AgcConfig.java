package io.agora.rtc.apm;

/**
 * @brief AGC (automatic gain control) module Configuration
 */
public class AgcConfig {
    /**
     * Whether the AGC module is enabled; written as "agc" "enabled" by AgoraApmConfig.toJsonString.
     */
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
