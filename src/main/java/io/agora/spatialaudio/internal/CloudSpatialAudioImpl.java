/*
 * Wraps a native spatial-audio engine behind a Java API and keeps the native object's address in
 * mNativeHandle. initialize creates the native object from the config and the RTC engine's own
 * native handle, then registers the config's event handler if it has one. release destroys the
 * native object and zeroes the handle. Most other calls check the handle first and return -7 while
 * it is 0. They then either forward to a dedicated native method or encode their setting as a
 * small JSON object passed to nativeSetParameters. getTeammates is the only call whose native
 * result is an object, a GetTeammatesResult built from native code.
 */
package io.agora.spatialaudio.internal;

import android.util.Log;

import io.agora.base.internal.CalledByNative;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.spatialaudio.CloudSpatialAudioConfig;
import io.agora.spatialaudio.ICloudSpatialAudioEngine;
import io.agora.spatialaudio.ICloudSpatialAudioEventHandler;
import io.agora.spatialaudio.RemoteVoicePositionInfo;

import java.util.ArrayList;
import java.util.Locale;

public class CloudSpatialAudioImpl extends ICloudSpatialAudioEngine {
    private static final String TAG = CloudSpatialAudioImpl.class.getSimpleName();

    /**
     * Written into the JSON unquoted, so boolean settings come out as the JSON literals true and
     * false rather than as strings.
     */
    private static final String STR_TRUE = "true";
    private static final String STR_FALSE = "false";

    /**
     * Address of the native engine object, where 0 means none exists: before initialize succeeds
     * or after release. Every handle-checking method relies on this sentinel.
     */
    private long mNativeHandle = 0L;

    @Override
    public int setMaxAudioRecvCount(int maxCount) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // Locale.US keeps the digits ASCII; for example, maxCount 8 yields
        // {"rtc.cloud_spatial_audio.max_hear_count":8}, and the native return value is passed
        // straight back.
        return nativeSetParameters(mNativeHandle, String.format(Locale.US, "{\"rtc.cloud_spatial_audio.max_hear_count\":%d}", maxCount));
    }

    @Override
    public int setAudioRecvRange(float range) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // %f prints six decimals, and Locale.US forces a dot as the decimal separator so the JSON
        // stays valid; for example, range 50 is sent as 50.000000.
        return nativeSetParameters(mNativeHandle, String.format(Locale.US, "{\"rtc.cloud_spatial_audio.hear_range\":%f}", range));
    }

    @Override
    public int setDistanceUnit(float unit) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // Formatted the same way as setAudioRecvRange, so unit 0.5 is sent as 0.500000.
        return nativeSetParameters(mNativeHandle, String.format(Locale.US, "{\"rtc.cloud_spatial_audio.distance_unit\":%f}", unit));
    }

    @Override
    public int updateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // Each of the four vectors must hold exactly three floats; any other length returns -2
        // before native code is reached.
        if(position.length != 3 ||
                axisForward.length != 3 ||
                axisRight.length != 3 ||
                axisUp.length != 3
        ) {
            return -2;
        }
        return nativeUpdateSelfPosition(mNativeHandle, position, axisForward, axisRight, axisUp);
    }

    @Override
    public int updateSelfPositionEx(float[] position, float[] axisForward, float[] axisRight, float[] axisUp, RtcConnection connection) {
        // Returns -4 unconditionally without consulting the handle, so per-connection position
        // updates never reach native code.
        return -4;
    }

    @Override
    public int updatePlayerPositionInfo(int playerId, RemoteVoicePositionInfo positionInfo) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // position is required and must have three entries, while forward may be null but must
        // also have three entries if present.
        if(positionInfo == null || positionInfo.position == null || positionInfo.position.length != 3 ||
                (positionInfo.forward != null && positionInfo.forward.length!=3)) {
            return -2;
        }
        return nativeUpdatePlayerPositionInfo(mNativeHandle, playerId, positionInfo);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // For example, mute true sends {"rtc.cloud_spatial_audio.mute_local_stream":true}.
        return nativeSetParameters(mNativeHandle,
                String.format(Locale.US, "{\"rtc.cloud_spatial_audio.mute_local_stream\":%s}", mute ? STR_TRUE : STR_FALSE));
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean mute) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeSetParameters(mNativeHandle,
                String.format(Locale.US, "{\"rtc.cloud_spatial_audio.mute_all_remote_audio_streams\":%s}", mute ? STR_TRUE : STR_FALSE));
    }

    @Override
    public int addEventHandler(ICloudSpatialAudioEventHandler handler) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // The handle check comes first, so with no engine even a null handler gets -7 rather than
        // -2.
        if(handler == null) {
            return -2;
        }
        return nativeAddEventHandler(mNativeHandle, handler);
    }

    @Override
    public int removeEventHandler(ICloudSpatialAudioEventHandler handler) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        if(handler == null) {
            return -2;
        }
        return nativeRemoveEventHandler(mNativeHandle, handler);
    }

    @Override
    public int initialize(CloudSpatialAudioConfig config) {
        // An empty app ID or a missing RTC engine returns -2 before any extension loading or
        // native allocation.
        if(config.mRtcEngine == null || config.mAppId.equals("")) {
            return -2;
        }

        // Load RTM extension
        boolean ret = RtcEngine.loadExtension("agora_rtm_loader");
        // A failed extension load is only logged, and initialization still goes on to create the
        // native object.
        if (!ret) {
            Log.e(TAG, "Rtm extension is not loaded");
        }

        // The RTC engine is passed to native code as its native handle rather than as the Java
        // object.
        mNativeHandle = nativeObjectInit(config, config.mRtcEngine.getNativeHandle());
        if(mNativeHandle == 0L) {
            return -7;
        }
        // When the config carries a handler, its registration result becomes initialize's result,
        // and the native object stays allocated even if registration fails.
        if(config.mEventHandler != null) {
            return addEventHandler(config.mEventHandler);
        }

        return 0;
    }

    @Override
    protected int release() {
        // The handle is zeroed after destruction, so a second release does nothing and every later
        // handle-checked call returns -7.
        if(mNativeHandle != 0L) {
            nativeDestroy(mNativeHandle);
            mNativeHandle = 0L;
        }

        return 0;
    }

    @Override
    public int enableSpatializer(boolean enable, boolean applyToTeam) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        // Both flags go in one JSON object; for example, enable true and applyToTeam false give
        // enable_audio3d true and enable_team_audio3d false.
        return nativeSetParameters(mNativeHandle, String.format(Locale.US, "{\"rtc.cloud_spatial_audio.enable_audio3d\":%s,\"rtc.cloud_spatial_audio.enable_team_audio3d\":%s}", enable ? STR_TRUE : STR_FALSE, applyToTeam ? STR_TRUE : STR_FALSE));
    }

    @Override
    public int setTeamId(int teamID) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeSetParameters(mNativeHandle,String.format(Locale.US, "{\"rtc.cloud_spatial_audio.game_team_id\":%d}", teamID));
    }

    @Override
    public int setAudioRangeMode(int audioRangeMode) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeSetParameters(mNativeHandle, String.format(Locale.US, "{\"rtc.cloud_spatial_audio.range_audio_mode\":%d}", audioRangeMode));
    }

    @Override
    public int enterRoom(String token, String roomName, int uid) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeEnterRoom(mNativeHandle, token, roomName, uid);
    }

    @Override
    public int renewToken(String token) {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeRenewToken(mNativeHandle, token);
    }

    @Override
    public int exitRoom() {
        if(mNativeHandle == 0L) {
            return -7;
        }
        return nativeExitRoom(mNativeHandle);
    }

    @Override
    public int getTeammates(ArrayList<Integer> uids) {
        // Unlike the other methods, the argument is validated before the handle, so a null list
        // gives -2 even without an engine.
        if(uids == null) {
            return -2;
        }
        if(mNativeHandle == 0L) {
            Log.e(TAG, "Cloud spatial audio engine is not initialized");
            return -7;
        }
        // The list is cleared before the native call, so when the native side fails the caller is
        // left with an empty list, not its old contents.
        uids.clear();

        // Native code builds the result through GetTeammatesResult's annotated constructor, and a
        // nonzero retVal is returned to the caller unchanged.
        GetTeammatesResult res = (GetTeammatesResult) nativeGetTeammates(mNativeHandle);
        if(res.retVal != 0) {
            Log.e(TAG, "Cloud spatial audio engine get teammates failed, error: " + res.retVal);
            return res.retVal;
        }

        // The native ints are boxed in order; for example, uids {3, 7} leave the list as [3, 7]
        // and the call returns 0.
        for(int uid : res.uids) {
            uids.add(uid);
        }

        return 0;
    }

    // -------------------------------------
    //    Internal JNI call Java functions
    // -------------------------------------

    private static class GetTeammatesResult {
        private int retVal;
        private int[] uids;

        /**
         * Invoked from native code to pack the status code and the teammate uids into one return
         * object.
         */
        @CalledByNative("GetTeammatesResult")
        public GetTeammatesResult(int retVal, int[] uid) {
            this.retVal = retVal;
            this.uids = uid;
        }
    }

    // -------------------------------------
    //    Java call JNI functions
    // -------------------------------------

    private native long nativeObjectInit(CloudSpatialAudioConfig config, long rtcEngineHandle);

    private static native int nativeDestroy(long nativeHandle);

    private native int nativeAddEventHandler(long nativeHandle, Object handler);

    private native int nativeRemoveEventHandler(long nativeHandle, Object handler);

    /**
     * Generic setter that takes a JSON object string; the configuration methods above that have no
     * dedicated native call go through it.
     */
    private native int nativeSetParameters(long nativeHandle, String parameters);

    private native int nativeUpdateSelfPosition(long nativeHandle, float[] position, float[] axisForward, float[] axisRight, float[] axisUp);

    private native int nativeUpdatePlayerPositionInfo(long nativeHandle, int playerId, RemoteVoicePositionInfo positionInfo);

    private native int nativeEnterRoom(long nativeHandle, String token, String roomName, int uid);

    private native int nativeRenewToken(long nativeHandle, String token);

    private native int nativeExitRoom(long nativeHandle);

    private native Object nativeGetTeammates(long nativeHandle);
}
