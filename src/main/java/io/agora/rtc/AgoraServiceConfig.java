/*
 * Mutable holder for service start-up settings, filled either all at once through the
 * nine-argument constructor or field by field through setters, and read back through matching
 * getters. Options whose names read as switches, such as enableVideo or useStringUid, are plain
 * ints, so any int value is kept exactly as given. No method validates, defaults or converts a
 * value beyond Java's zero and null for the empty constructor.
 */
package io.agora.rtc;

public class AgoraServiceConfig {
    private int enableAudioProcessor;
    private int enableAudioDevice;
    private int enableVideo;
    /**
     * Typed as a bare Object, so any value or null is accepted and getContext hands back the same
     * reference unchanged.
     */
    private Object context;
    private String appId;
    private int areaCode;
    private int channelProfile;
    private int audioScenario;
    private int useStringUid;

    /**
     * Leaves every int field at 0 and both context and appId at null until the setters are called.
     */
    public AgoraServiceConfig(){

    }

    /**
     * Arguments are assigned in declaration order with no checks; seven of the nine parameters are
     * int, so swapping two of them compiles silently.
     */
    public AgoraServiceConfig(int enableAudioProcessor, int enableAudioDevice, int enableVideo, Object context, String appId, int areaCode, int channelProfile, int audioScenario, int useStringUid) {
        this.enableAudioProcessor = enableAudioProcessor;
        this.enableAudioDevice = enableAudioDevice;
        this.enableVideo = enableVideo;
        this.context = context;
        this.appId = appId;
        this.areaCode = areaCode;
        this.channelProfile = channelProfile;
        this.audioScenario = audioScenario;
        this.useStringUid = useStringUid;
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

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public int getChannelProfile() {
        return channelProfile;
    }

    public void setChannelProfile(int channelProfile) {
        this.channelProfile = channelProfile;
    }

    public int getAudioScenario() {
        return audioScenario;
    }

    public void setAudioScenario(int audioScenario) {
        this.audioScenario = audioScenario;
    }

    public int getUseStringUid() {
        return useStringUid;
    }

    public void setUseStringUid(int useStringUid) {
        this.useStringUid = useStringUid;
    }
}
