/*
 * Gathers the settings of four audio-processing modules and a dump flag, and serializes the module
 * settings into one JSON string with toJsonString. The constructor fills every sub-config with its
 * defaults, so toJsonString works without any setter calls. The setters replace whole sub-config
 * objects, and toJsonString dereferences all four, so none may be set to null.
 */
package io.agora.rtc.apm;

import java.util.Locale;

public class AgoraApmConfig {
    /**
     * ai noise suppression module
     */
    private AinsConfig aiNsConfig;

    /**
     * ai aec module
     */
    private AIAecConfig aiAecConfig;

    /**
     * bghvs module
     */
    private BghvsConfig bghvsConfig;

    /**
     * agc module
     */
    private AgcConfig agcConfig;

    /**
     * whether to dump for apm module
     */
    private boolean enableDump = false;

    /**
     * With only these defaults, the output includes "aec" enabled false with split_srate_for_48k
     * 16000, "bghvs" true with vadThr 0.800000, "ans" true, "sf_st_cfg" true with 10, and
     * "sf_ext_cfg" 12 and 11.
     */
    public AgoraApmConfig() {
        this.aiNsConfig = new AinsConfig();
        this.aiAecConfig = new AIAecConfig();
        this.bghvsConfig = new BghvsConfig();
        this.agcConfig = new AgcConfig();
    }

    public String toJsonString() {
        // Key mapping is not one-to-one: "ans" takes nsEnabled, and "sf_st_cfg" takes aiNsEnabled
        // and the model pref. enableDump is not written. String.format uses Locale.US, so %f
        // prints a decimal point whatever the device's locale, with six decimals (0.8 becomes
        // 0.800000).
        return String.format(Locale.US, "{\"aec\":{\"enabled\":%b,\"split_srate_for_48k\":%d}," +
                        "\"bghvs\":{\"enabled\":%b, \"vadThr\":%f}," +
                        "\"agc\":{\"enabled\":%b}, \"ans\":{\"enabled\":%b}," +
                        "\"sf_st_cfg\":{\"enabled\":%b,\"ainsModelPref\":%d}," +
                        "\"sf_ext_cfg\":{\"nsngAlgRoute\":%d,\"nsngPredefAgg\":%d}}",
                        aiAecConfig.isEnabled(), aiAecConfig.getSplitSrateFor48k(),
                        bghvsConfig.isEnabled(), bghvsConfig.getVadThr(),
                        agcConfig.isEnabled(), aiNsConfig.isNsEnabled(),
                        aiNsConfig.isAiNsEnabled(), aiNsConfig.getAiNsModelPref(),
                        aiNsConfig.getNsngAlgRoute(), aiNsConfig.getNsngPredefAgg());
    }

    /**
     * The getters return the held objects themselves, so changes made through them appear in later
     * toJsonString output.
     */
    public AinsConfig getAiNsConfig() {
        return aiNsConfig;
    }

    public void setAiNsConfig(AinsConfig aiNsConfig) {
        this.aiNsConfig = aiNsConfig;
    }

    public AIAecConfig getAiAecConfig() {
        return aiAecConfig;
    }

    public void setAiAecConfig(AIAecConfig aiAecConfig) {
        this.aiAecConfig = aiAecConfig;
    }

    public BghvsConfig getBghvsConfig() {
        return bghvsConfig;
    }

    public void setBghvsConfig(BghvsConfig bghvsConfig) {
        this.bghvsConfig = bghvsConfig;
    }

    public AgcConfig getAgcConfig() {
        return agcConfig;
    }

    public void setAgcConfig(AgcConfig agcConfig) {
        this.agcConfig = agcConfig;
    }

    public boolean isEnableDump() {
        return enableDump;
    }

    public void setEnableDump(boolean enableDump) {
        this.enableDump = enableDump;
    }

    @Override
    public String toString() {
        // Nests each sub-config's own toString, and, unlike the JSON, includes enableDump.
        return "AgoraApmConfig{" +
                "aiNsConfig=" + aiNsConfig +
                ", aiAecConfig=" + aiAecConfig +
                ", bghvsConfig=" + bghvsConfig +
                ", agcConfig=" + agcConfig +
                ", enableDump=" + enableDump +
                '}';
    }
}
