/*
 * Keeps one voice activity detector per channel and user pair in a concurrent map, created lazily
 * by process on the first frame for that pair. With dumping on, a second map holds one writer per
 * pair that records each input frame with the detector's output frame and state under a directory
 * derived from the given path. A null config leaves the manager uninitialized for good, so calls
 * return null, nothing or UNKNOWN. destroy clears the flag and nulls both maps before releasing
 * their contents; other methods copy fields to locals first.
 */
package io.agora.rtc;

import io.agora.rtc.utils.Utils;
import io.agora.rtc.utils.VadDumpUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AgoraAudioVadManager {
    public AgoraAudioVadManager(AgoraAudioVadConfigV2 configure, boolean enableApmDump, String apmDumpPath) {
       if (configure != null) {
           this.vadInstanceMap = new ConcurrentHashMap<>();
           this.vadConfig = configure;
           this.isInitialized = true;
           this.enableApmDump = enableApmDump;
           this.apmDumpPath = apmDumpPath;
            if (this.enableApmDump) {
                this.vadDumpUtilsMap = new ConcurrentHashMap<>();
                // Examples: null or empty gives the relative vad_dump/; an existing directory logs
                // gives logs/vad_dump/; a file path logs/app.log gives that file's absolute parent
                // plus /vad_dump/. A directory that does not exist yet fails isDirectory and is
                // treated as a file, so its parent is used.
                if (this.apmDumpPath == null || this.apmDumpPath.isEmpty()) {
                    this.apmDumpPath = "vad_dump/";
                } else {
                    File file = new File(this.apmDumpPath);
                    if (file.isDirectory()) {
                        this.apmDumpPath += "/vad_dump/";
                    } else {
                        String parentDir = file.getAbsoluteFile().getParent();
                        this.apmDumpPath = parentDir + "/vad_dump/";
                    }
                }

                Utils.checkDirectoryExistsOrCreate(this.apmDumpPath);
            } else {
                this.vadDumpUtilsMap = null;
            }
        } else {
            this.vadInstanceMap = null;
            this.vadConfig = null;
            this.isInitialized = false;
            this.enableApmDump = false;
            this.apmDumpPath = null;
            this.vadDumpUtilsMap = null;
        }
    }

    /**
     * Channel room1 and user 42 give room1_42, the key shared by both maps.
     */
    private String makeKey(String channelId, String userId) {
        return channelId + "_" + userId;
    }

    /**
     * Looks up only; unlike process it never creates a detector, and it returns null for empty
     * ids, before initialization or after destroy.
     */
    public AgoraAudioVadV2 getVadInstance(String channelId, String userId) {
        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            return null;
        }

        final Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        final boolean currentlyInitialized = isInitialized;
        if (!currentlyInitialized || currentMap == null) {
            return null;
        }
        return currentMap.get(makeKey(channelId, userId));
    }

    private VadDumpUtils getVadDumpUtils(String channelId, String userId) {
        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId) || vadDumpUtilsMap == null) {
            return null;
        }

        final Map<String, VadDumpUtils> currentMap = vadDumpUtilsMap;
        final boolean currentlyInitialized = isInitialized;
        if (!currentlyInitialized || currentMap == null) {
            return null;
        }
        return currentMap.get(makeKey(channelId, userId));
    }

    private AgoraAudioVadV2 addVadInstance(String channelId, String userId) {
        final boolean currentInitialized = isInitialized;
        final AgoraAudioVadConfigV2 currentVadConfig = vadConfig;
        final Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;

        if (!currentInitialized) {
            return null;
        }

        if (currentVadConfig == null || currentMap == null) {
            return null;
        }

        final String key = makeKey(channelId, userId);
        // computeIfAbsent yields one detector per key when first frames race. The lambda rereads
        // vadConfig, so if destroy cleared it after the snapshot above, the lambda returns null,
        // ConcurrentHashMap stores no entry and the caller gets null.
        AgoraAudioVadV2 vadInstance = currentMap.computeIfAbsent(key, (k) -> {
            if (vadConfig == null) {
                return null;
            }
            return new AgoraAudioVadV2(vadConfig);
        });

        if (enableApmDump) {
            // Add vad dump utils
            // computeIfAbsent makes at most one writer per key when first frames race.
            VadDumpUtils vadDumpUtils = getVadDumpUtils(channelId, userId);
            if (vadDumpUtils == null) {
                // Each writer is named by its key under the dump directory, for example
                // vad_dump/room1_42.
                vadDumpUtilsMap.computeIfAbsent(key, k -> new VadDumpUtils(apmDumpPath + channelId + "_" + userId, vadInstance));
            }
        }

        return vadInstance;
    }

    public void delVadInstance(String channelId, String userId) {
        final boolean currentInitialized = isInitialized;
        final Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;

        if (!currentInitialized || currentMap == null) {
            return;
        }

        if (Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            return;
        }

        final String key = makeKey(channelId, userId);
        // Because the entry is removed first, a frame that arrives afterwards for the same pair
        // makes process build a new detector.
        AgoraAudioVadV2 toDestroy = currentMap.remove(key);
        if (enableApmDump) {
            // Destroy vad dump utils first: its queued writes still read the instance's session
            // figures.
            VadDumpUtils vadDumpUtils = getVadDumpUtils(channelId, userId);
            if (vadDumpUtils != null) {
                vadDumpUtils.release();
                vadDumpUtilsMap.remove(key);
            }
        }
        if (toDestroy != null) {
            toDestroy.destroy();
        }
    }

    /**
     * Every early exit returns a new result with no frame and state UNKNOWN: uninitialized or
     * destroyed manager, null frame, empty ids, or a detector that could not be created.
     */
    public VadProcessResult process(String channelId, String userId, AudioFrame frame) {
        final boolean currentInitialized = isInitialized;
        final Map<String, AgoraAudioVadV2> currentMap = vadInstanceMap;
        if (!currentInitialized || currentMap == null) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }

        if (frame == null || Utils.isNullOrEmpty(channelId) || Utils.isNullOrEmpty(userId)) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }

        AgoraAudioVadV2 vadInstance = currentMap.get(makeKey(channelId, userId));
        if (vadInstance == null) {
            vadInstance = addVadInstance(channelId, userId);
            if (vadInstance == null) {
                return new VadProcessResult(null, Constants.VadState.UNKNOWN);
            }
        }

        VadProcessResult vadProcessResult = vadInstance.processFrame(frame);
        if (enableApmDump) {
            // Add frame to dump utils
            VadDumpUtils vadDumpUtils = getVadDumpUtils(channelId, userId);
            if (vadDumpUtils != null) {
                // The writer gets the input frame together with the output frame and state from
                // this same processFrame call.
                vadDumpUtils.write(frame, vadProcessResult.getOutFrame(), vadProcessResult.getState());
            }
        }

        return vadProcessResult;
    }

    public void destroy() {
        if (!isInitialized) {
            return;
        }

        // Cleared first so any call that reads the flag afterwards returns early instead of
        // creating detectors; a second destroy stops at the check above.
        isInitialized = false;
        vadConfig = null;
        if (enableApmDump) {
            // Destroy vad dump utils first: their queued writes still read the instances' session
            // figures.
            final Map<String, VadDumpUtils> dumpUtilsToClear = vadDumpUtilsMap;
            vadDumpUtilsMap = null;
            if (dumpUtilsToClear != null) {
                for (VadDumpUtils dumpUtils : dumpUtilsToClear.values()) {
                    dumpUtils.release();
                }

                dumpUtilsToClear.clear();
            }
        }
        final Map<String, AgoraAudioVadV2> mapToClear = vadInstanceMap;
        // Nulled before the loop so later lookups find no map while the detached copy is drained.
        vadInstanceMap = null;
        if (mapToClear != null) {
            for (AgoraAudioVadV2 instance : mapToClear.values()) {
                // Each destroy is caught on its own so one failing detector does not stop the rest
                // from being released.
                try {
                    if (instance != null) {
                        instance.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }

            mapToClear.clear();
        }
    }

    /**
     * Volatile so calls on callback threads see destroy's writes; methods copy them to locals to
     * work with one value per call.
     */
    private volatile Map<String, AgoraAudioVadV2> vadInstanceMap;
    private volatile Map<String, VadDumpUtils> vadDumpUtilsMap;
    private volatile AgoraAudioVadConfigV2 vadConfig;
    private volatile boolean isInitialized;
    private volatile boolean enableApmDump;
    private volatile String apmDumpPath;
}
