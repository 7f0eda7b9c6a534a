package io.agora.rtc;

/**
 * What native reports about a connection: its id, channel, state, the local user id and the
 * numeric uid the channel knows that user by.
 */
public class RtcConnInfo {
    private int id;
    private String channelId;
    private int state;
    private String localUserId;
    private int internalUid;

    public RtcConnInfo(int id, String channelId, int state, String localUserId, int internalUid) {
        this.id = id;
        this.channelId = channelId;
        this.state = state;
        this.localUserId = localUserId;
        this.internalUid = internalUid;
    }

    public int getId() {
        return id;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getState() {
        return state;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public int getInternalUid() {
        return internalUid;
    }
}
