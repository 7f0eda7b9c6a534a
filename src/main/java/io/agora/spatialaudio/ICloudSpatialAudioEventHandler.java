package io.agora.spatialaudio;

/**
 * Events of the cloud spatial audio engine, called from native code.
 */
public interface ICloudSpatialAudioEventHandler {
    /**
     * A user with the same team id is now in the room.
     */
    void onTeammateJoined(int uid);

    /**
     * A teammate left the room or changed team.
     */
    void onTeammateLeft(int uid);
}
