/*
 * Keeps one voice activity detector per channel and user pair, creating it from a shared config
 * the first time a frame arrives for that pair. Each frame is then passed to that pair's detector.
 * Lookups read the concurrent map without locking, while creation, removal and teardown are
 * synchronized on the manager. A null config leaves the manager uninitialized, and so does
 * destroy. In that state lookups return null and process answers UNKNOWN for every frame.
 */
package io.agora.rtc.internal;

import io.agora.rtc.AgoraAudioVadConfigV2;
import io.agora.rtc.AgoraAudioVadV2;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.Constants;
import io.agora.rtc.VadProcessResult;
import io.agora.rtc.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgoraAudioVadManager {
    private Map<String, AgoraAudioVadV2> vadInstanceMap;
    private AgoraAudioVadConfigV2 vadConfig;
    /**
     * Volatile so that unsynchronized lookups and process calls see destroy's update.
     */
    private volatile boolean isInitialized;

    public AgoraAudioVadManager(AgoraAudioVadConfigV2 configure) {
        if (configure != null) {
            vadInstanceMap = new ConcurrentHashMap<>();
            vadConfig = configure;
            isInitialized = true;
        }
    }

    /**
     * Joins the two ids with an underscore, e.g. channel "room1" and user "42" give "room1_42".
     */
    private String makeKey(String channelId, String userId) {
        return channelId + "_" + userId;
    }

    public AgoraAudioVadV2 getVadInstance(String channelId, String userId) {
        // The map is read once, as destroy may null it meanwhile.
        Map<String, AgoraAudioVadV2> map = vadInstanceMap;
        if (!isInitialized || map == null || Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId))
            return null;

        return map.get(makeKey(channelId, userId));
    }

    /**
     * Checks the map again while holding the lock, so two threads that both missed the lookup for
     * the same pair end up sharing one detector. Returns null if destroy has already run.
     */
    private synchronized AgoraAudioVadV2 addVadInstance(String channelId, String userId) {
        if (!isInitialized)
            return null;
        String key = makeKey(channelId, userId);
        AgoraAudioVadV2 instance = vadInstanceMap.get(key);
        if (instance != null)
            return instance;
        AgoraAudioVadV2 v2 = new AgoraAudioVadV2(vadConfig);
        vadInstanceMap.put(key, v2);
        return v2;
    }

    /**
     * Removes the pair's detector and destroys it. An unknown pair does nothing, and a later frame
     * for that pair creates a fresh detector through process.
     */
    public synchronized void delVadInstance(String channelId, String userId) {
        if (!isInitialized || Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId))
            return;

        String key = makeKey(channelId, userId);
        AgoraAudioVadV2 instance = vadInstanceMap.remove(key);
        if (instance != null) {
            instance.destroy();
        }
    }

    public VadProcessResult process(String channelId, String uid, AudioFrame audioFrame) {
        if (!isInitialized || vadInstanceMap == null || audioFrame == null) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }
        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(uid)) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }

        AgoraAudioVadV2 vadInstance = getVadInstance(channelId, uid);
        if (vadInstance == null) {
            vadInstance = addVadInstance(channelId, uid);
            // addVad可能失败，返回null
            if (vadInstance == null) {
                return new VadProcessResult(null, Constants.VadState.UNKNOWN);
            }
        }
        // Detectors are created lazily, so the first frame for a pair goes to a detector with no
        // earlier state.
        return vadInstance.processFrame(audioFrame);
    }

    /**
     * A second call returns at once. The flag is cleared before teardown so that calls arriving
     * during teardown answer UNKNOWN or null.
     */
    public synchronized void destroy() {
        if (!isInitialized) {
            return;
        }
        isInitialized = false;

        if (vadInstanceMap != null) {
            for (Map.Entry<String, AgoraAudioVadV2> entry : vadInstanceMap.entrySet()) {
                // A failure in one detector's destroy is printed, and the loop moves on so the
                // remaining detectors are still destroyed.
                try {
                    entry.getValue().destroy();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            vadInstanceMap.clear();
            vadInstanceMap = null;
        }

        vadConfig = null;
    }
}
