/*
 * Keeps one voice activity detector per channel and user pair in a concurrent map, creates it on
 * that pair's first processed frame, and runs each frame through it. A null config leaves the
 * manager uninitialized, so lookups return null and process returns an UNKNOWN result. destroy
 * clears the flag, config and map, then destroys every detector. The other methods copy the fields
 * into locals first, so a destroy that runs during a call leaves them either returning early or
 * working on the map they already read.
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

// keeps one vad instance per channel and user; may be used from several threads,
// so the AgoraAudioVadManager should be thread safe
public class AgoraAudioVadManager {
    private volatile Map<String, AgoraAudioVadV2> vadInstanceMap;
    private volatile AgoraAudioVadConfigV2 vadConfig;
    private volatile boolean isInitialized;

    public AgoraAudioVadManager(AgoraAudioVadConfigV2 configure) {
        if (configure != null) {
            this.vadInstanceMap = new ConcurrentHashMap<>();
            this.vadConfig = configure;
            this.isInitialized = true;
        } else {
            this.vadInstanceMap = null;
            this.vadConfig = null;
            this.isInitialized = false;
        }
    }

    // use combined key to identify the vad instance
    private String makeKey(String channelId, String userId) {
        // Channel "c1" and user "u2" give the key "c1_u2".
        return channelId + "_" + userId;
    }

    // get the vad instance; only the initialized flag and the map are checked, not the vad config
    public AgoraAudioVadV2 getVadInstance(String channelId, String userId) {
        // Null or empty ids return null before the map is touched.
        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            return null;
        }
        // 局部变量捕获（避免重复引用）
        Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        boolean currentIsInitialized = isInitialized;
        if (!currentIsInitialized || currentMap == null) {
            return null;
        }
        return currentMap.get(makeKey(channelId, userId));

    }

    /**
     * Only process calls this, after a failed lookup; computeIfAbsent runs atomically per key, so
     * threads racing on the same pair all get the same detector.
     */
    private AgoraAudioVadV2 addVadInstance(String channelId, String userId) {
        // 局部变量捕获（避免重复引用）
        boolean currentIsInitialized = isInitialized;
        AgoraAudioVadConfigV2 currentVadConfig = vadConfig;
        Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        // 校验核心条件
        if (!currentIsInitialized) {
            return null;
        }
        // 严格校验：避免使用null的config或map
        if (currentVadConfig == null || currentMap == null) {
            return null;
        }
        String key = makeKey(channelId, userId);
        return currentMap.computeIfAbsent(key, k -> {
            // The field is read again here, not the local; if destroy has cleared it, the function
            // returns null, ConcurrentHashMap stores no entry, and the caller receives null.
            if (vadConfig == null) {
                return null;
            }
            return new AgoraAudioVadV2(vadConfig);
        });
    }

    public void delVadInstance(String channelId, String userId) {
        // 局部变量捕获（避免重复引用）
        boolean currentIsInitialized = isInitialized;
        Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        if (!currentIsInitialized || currentMap == null) {
            return;
        }
        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            return;
        }
        String key = makeKey(channelId, userId);
        // Removal and destroy go together, so only the thread that removed the entry destroys that
        // detector.
        AgoraAudioVadV2 instance = currentMap.remove(key);
        if (instance != null) {
            instance.destroy();
        }
    }

    public VadProcessResult process(String channelId, String userId, AudioFrame frame) {
        // 局部变量捕获（避免重复引用）
        boolean currentIsInitialized = isInitialized;
        Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        if (!currentIsInitialized || currentMap == null || frame == null ||
                Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            // A new UNKNOWN result is returned for invalid input or an uninitialized manager, and
            // no detector is created.
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }
        String key = makeKey(channelId, userId);
        AgoraAudioVadV2 vadInstance = currentMap.get(key);
        // A plain get is tried first, so frames for a known pair skip computeIfAbsent.
        if (vadInstance == null) {
            vadInstance = addVadInstance(channelId, userId);
            if (vadInstance == null) {
                // Reached when destroy ran between the checks above and the add.
                return new VadProcessResult(null, Constants.VadState.UNKNOWN);
            }
        }
        return vadInstance.processFrame(frame);
    }

    public void destroy() {
        // Returns at once for an uninitialized manager or on a second call.
        if (!isInitialized) {
            return;
        }
        // 更新标记
        this.isInitialized = false;
        vadConfig = null;
        // 遍历前先取出Map引用，再销毁其中的实例
        Map<String, AgoraAudioVadV2> mapToClear = vadInstanceMap;
        // 主动置空Map，切断强引用（确保无残留引用指向destroy后的对象）
        vadInstanceMap = null;
        if (mapToClear != null) {
            // Each destroy is wrapped on its own, so one failing detector is printed to stderr and
            // the rest are still destroyed.
            for (AgoraAudioVadV2 instance : mapToClear.values()) {
                try {
                    if (instance != null) {
                        instance.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
            // 清空临时Map
            mapToClear.clear();
        }
    }

}
