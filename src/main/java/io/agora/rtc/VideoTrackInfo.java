package io.agora.rtc;

/**
 * Describes a remote video track when it is subscribed: the numeric uid of its owner, the track
 * id, the codec and whether only encoded frames are delivered (int flag).
 */
public class VideoTrackInfo {
    private int ownerUid;
    private int trackId;
    private int codecType;
    private int encodedFrameOnly;

    public VideoTrackInfo(int ownerUid, int trackId, int codecType, int encodedFrameOnly) {
        this.ownerUid = ownerUid;
        this.trackId = trackId;
        this.codecType = codecType;
        this.encodedFrameOnly = encodedFrameOnly;
    }

    public int getOwnerUid() {
        return ownerUid;
    }

    public int getTrackId() {
        return trackId;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getEncodedFrameOnly() {
        return encodedFrameOnly;
    }
}
