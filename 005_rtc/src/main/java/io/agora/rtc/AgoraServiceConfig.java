/*
 * Plain mutable holder for service start-up settings. It is filled either all at once by the
 * six-argument constructor or field by field through the setters. Nothing is validated or
 * defaulted beyond Java's zero and null.
 */
package io.agora.rtc;

public class AgoraServiceConfig {
    /**
     * The three enable flags are ints rather than booleans, so any int is accepted; the
     * no-argument constructor leaves all three at 0.
     */
    private int enableAudioProcessor;
    private int enableAudioDevice;
    private int enableVideo;
    /**
     * Typed as Object, so any value, including null, is stored as given.
     */
    private Object context;
    private String appId;
    private int audioScenario;

    public AgoraServiceConfig() {
    }

    /**
     * Arguments are assigned as received, with no range or null checks.
     */
    public AgoraServiceConfig(int enableAudioProcessor, int enableAudioDevice, int enableVideo, Object context, String appId, int audioScenario) {
        this.enableAudioProcessor = enableAudioProcessor;
        this.enableAudioDevice = enableAudioDevice;
        this.enableVideo = enableVideo;
        this.context = context;
        this.appId = appId;
        this.audioScenario = audioScenario;
    }

    public int getEnableAudioProcessor() {
        return enableAudioProcessor;
    }

    public void setEnableAudioProcessor(int enableAudioProcessor) {
        this.enableAudioProcessor = enableAudioProcessor;
    }

    public int getEnableAudioDevice() {
        return enableAudioDevice;
    }

    public void setEnableAudioDevice(int enableAudioDevice) {
        this.enableAudioDevice = enableAudioDevice;
    }

    public int getEnableVideo() {
        return enableVideo;
    }

    public void setEnableVideo(int enableVideo) {
        this.enableVideo = enableVideo;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getAudioScenario() {
        return audioScenario;
    }

    public void setAudioScenario(int audioScenario) {
        this.audioScenario = audioScenario;
    }
}
