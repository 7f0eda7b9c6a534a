/*
 * Mutable settings holder describing a transcoded live output: video size, bitrate, frame rate,
 * GOP, codec profile, background, user layout, extra info, metadata, watermark and background
 * images, and audio parameters. It is filled either by the all-arguments constructor or by the
 * no-argument constructor followed by setters. Nothing in the class validates or links values, so
 * ranges and consistency are left to whoever builds and reads it.
 */
package io.agora.rtc;

public class LiveTranscoding {
    private int width;                          // width of the video
    private int height;                         // Height of the video
    private int videoBitrate;                   // Video bitrate
    private int videoFrameRate;                 // frame rate
    /**
     * This is an int rather than a boolean, and this class gives no meaning to particular values.
     */
    private int lowLatency;                     // Whether to use low latency
    /**
     * With videoGop 30 and videoFrameRate 15, one key frame per GOP means a key frame every 30
     * frames, which is every two seconds.
     */
    private int videoGop;                       // frame interval, the number of key frame is 1 per gop
    private int videoCodecProfile;              // Video codec profile
    private int backgroundColor;                // background color
    /**
     * This count is stored separately from transcodingUsers, which holds a single TranscodingUser
     * reference. Setting one never updates the other, so the caller keeps them consistent.
     */
    private int userCount;                      // The count of users in the transcoding
    private TranscodingUser transcodingUsers;     // Configuration of users in transcoding
    private String transcodingExtraInfo;
    private String metadata;
    /**
     * Watermark and background image are independent RtcImage references. Either one is null when
     * the object is built through the no-argument constructor and never set.
     */
    private RtcImage watermark;
    private RtcImage backgroundImage;
    /**
     * The audio output settings below are raw ints, like the video fields, with no units or bounds
     * enforced here.
     */
    private int audioSampleRate;
    private int audioBitrate;
    private int audioChannels;
    private int audioCodecProfile;

    /**
     * Leaves every int field at 0 and every reference field (users, strings, images) null until
     * setters run.
     */
    public LiveTranscoding() {
    }

    /**
     * Takes all eighteen fields in declaration order. Most of them are adjacent ints, so swapped
     * arguments such as width and height, or audioBitrate and audioChannels, still compile.
     */
    public LiveTranscoding(int width, int height, int videoBitrate, int videoFrameRate, int lowLatency, int videoGop, int videoCodecProfile, int backgroundColor, int userCount, TranscodingUser transcodingUsers, String transcodingExtraInfo, String metadata, RtcImage watermark, RtcImage backgroundImage, int audioSampleRate, int audioBitrate, int audioChannels, int audioCodecProfile) {
        this.width = width;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.videoFrameRate = videoFrameRate;
        this.lowLatency = lowLatency;
        this.videoGop = videoGop;
        this.videoCodecProfile = videoCodecProfile;
        this.backgroundColor = backgroundColor;
        this.userCount = userCount;
        this.transcodingUsers = transcodingUsers;
        this.transcodingExtraInfo = transcodingExtraInfo;
        this.metadata = metadata;
        this.watermark = watermark;
        this.backgroundImage = backgroundImage;
        this.audioSampleRate = audioSampleRate;
        this.audioBitrate = audioBitrate;
        this.audioChannels = audioChannels;
        this.audioCodecProfile = audioCodecProfile;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public int getLowLatency() {
        return lowLatency;
    }

    public void setLowLatency(int lowLatency) {
        this.lowLatency = lowLatency;
    }

    public int getVideoGop() {
        return videoGop;
    }

    public void setVideoGop(int videoGop) {
        this.videoGop = videoGop;
    }

    public int getVideoCodecProfile() {
        return videoCodecProfile;
    }

    public void setVideoCodecProfile(int videoCodecProfile) {
        this.videoCodecProfile = videoCodecProfile;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    /**
     * Returns the stored reference itself, so changes made through it are seen by this object.
     */
    public TranscodingUser getTranscodingUsers() {
        return transcodingUsers;
    }

    /**
     * Stores the given reference directly, including null.
     */
    public void setTranscodingUsers(TranscodingUser transcodingUsers) {
        this.transcodingUsers = transcodingUsers;
    }

    public String getTranscodingExtraInfo() {
        return transcodingExtraInfo;
    }

    public void setTranscodingExtraInfo(String transcodingExtraInfo) {
        this.transcodingExtraInfo = transcodingExtraInfo;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public RtcImage getWatermark() {
        return watermark;
    }

    public void setWatermark(RtcImage watermark) {
        this.watermark = watermark;
    }

    public RtcImage getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(RtcImage backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioCodecProfile() {
        return audioCodecProfile;
    }

    /**
     * Like every setter here, it assigns without checking range.
     */
    public void setAudioCodecProfile(int audioCodecProfile) {
        this.audioCodecProfile = audioCodecProfile;
    }
}
