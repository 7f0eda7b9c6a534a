package io.agora.rtc;

/**
 * Settings a connection is created with: whether remote audio and video are subscribed
 * automatically (int flags) and the client role (1 broadcaster, 2 audience).
 */
public class RtcConnConfig {
    private int autoSubscribeAudio;
    private int autoSubscribeVideo;
    private int clientRoleType;

    public RtcConnConfig(int autoSubscribeAudio, int autoSubscribeVideo, int clientRoleType) {
        this.autoSubscribeAudio = autoSubscribeAudio;
        this.autoSubscribeVideo = autoSubscribeVideo;
        this.clientRoleType = clientRoleType;
    }

    public int getAutoSubscribeAudio() {
        return autoSubscribeAudio;
    }

    public int getAutoSubscribeVideo() {
        return autoSubscribeVideo;
    }

    public int getClientRoleType() {
        return clientRoleType;
    }
}
