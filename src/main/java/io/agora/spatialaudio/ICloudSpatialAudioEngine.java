/*
 * Declares the abstract API of the cloud spatial audio engine together with a lazily built
 * process-wide instance of CloudSpatialAudioImpl. create and destroy share the static mInstance
 * under the class lock, so destroy releases the current engine and the next create builds a new
 * one.
 */
package io.agora.spatialaudio;

import io.agora.rtc2.RtcConnection;
import io.agora.spatialaudio.internal.CloudSpatialAudioImpl;

import java.util.ArrayList;

/**
 * The cloud spatial audio engine an app uses. create() hands out the one engine of the process and
 * destroy() releases it; every other call returns 0 on success or a negative error code.
 */
public abstract class ICloudSpatialAudioEngine {
    /**
     * Null before the first create and again after destroy; only the two static synchronized
     * methods touch it, so they never interleave.
     */
    private static ICloudSpatialAudioEngine mInstance = null;

    public static synchronized ICloudSpatialAudioEngine create() {
        if (mInstance == null) {
            mInstance = new CloudSpatialAudioImpl();
        }
        return mInstance;
    }

    /**
     * A second destroy, or one before any create, finds null and returns without calling release.
     */
    public static synchronized void destroy() {
        if (mInstance == null) {
            return;
        }
        // Release runs before the reference is cleared, so each created instance is released at
        // most once.
        mInstance.release();
        mInstance = null;
    }

    public abstract int initialize(CloudSpatialAudioConfig config);

    /**
     * Protected, so callers outside the package and subclasses reach it only through destroy.
     */
    protected abstract int release();

    public abstract int addEventHandler(ICloudSpatialAudioEventHandler handler);

    public abstract int removeEventHandler(ICloudSpatialAudioEventHandler handler);

    public abstract int enterRoom(String token, String roomName, int uid);

    public abstract int renewToken(String token);

    public abstract int exitRoom();

    public abstract int setTeamId(int teamID);

    public abstract int getTeammates(ArrayList<Integer> uids);

    public abstract int setAudioRangeMode(int audioRangeMode);

    public abstract int setMaxAudioRecvCount(int maxCount);

    public abstract int setAudioRecvRange(float range);

    public abstract int setDistanceUnit(float unit);

    public abstract int updateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp);

    public abstract int updateSelfPositionEx(float[] position, float[] axisForward, float[] axisRight, float[] axisUp, RtcConnection connection);

    public abstract int updatePlayerPositionInfo(int playerId, RemoteVoicePositionInfo positionInfo);

    public abstract int muteLocalAudioStream(boolean mute);

    public abstract int muteAllRemoteAudioStreams(boolean mute);

    public abstract int enableSpatializer(boolean enable, boolean applyToTeam);
}
