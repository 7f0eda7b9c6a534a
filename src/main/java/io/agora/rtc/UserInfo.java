package io.agora.rtc;

/**
 * A remote user as the connection sees it; hasAudio and hasVideo are int flags.
 */
public class UserInfo {
    private String userId;
    private int hasAudio;
    private int hasVideo;

    public UserInfo(String userId, int hasAudio, int hasVideo) {
        this.userId = userId;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    public String getUserId() {
        return userId;
    }

    public int getHasAudio() {
        return hasAudio;
    }

    public int getHasVideo() {
        return hasVideo;
    }
}
