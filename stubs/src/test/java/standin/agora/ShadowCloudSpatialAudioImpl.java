/*
 * Rooms and teams exist only in this process's memory, tokens are only checked to be non-empty,
 * and positions are stored but no audio is spatialized; the real engine reaches the cloud service
 * over the network and renders spatial audio from the positions.
 */
package standin.agora;

import io.agora.spatialaudio.CloudSpatialAudioConfig;
import io.agora.spatialaudio.ICloudSpatialAudioEventHandler;
import io.agora.spatialaudio.RemoteVoicePositionInfo;
import io.agora.spatialaudio.internal.CloudSpatialAudioImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native cloud spatial audio engine behind CloudSpatialAudioImpl (the engine
 * library is not here) and for its cloud: every engine object of the process is a user of the
 * cloud. It keeps each object's parameters, positions, handlers and room; users in one room with
 * the same non-zero team id are teammates, and their handlers hear when a teammate comes or goes.
 */
@Implements(value = CloudSpatialAudioImpl.class, isInAndroidSdk = false)
public class ShadowCloudSpatialAudioImpl {
    private static final String TEAM = "rtc.cloud_spatial_audio.game_team_id";

    /** One native engine object. */
    public static final class Native {
        final Object owner;
        final List<ICloudSpatialAudioEventHandler> handlers = new ArrayList<>();
        public final JSONObject parameters = new JSONObject();
        public float[][] self;
        public final Map<Integer, float[][]> players = new HashMap<>();
        public String room;
        public String token;
        int uid;

        Native(Object owner) {
            this.owner = owner;
        }

        TreeSet<Integer> teammates() {
            TreeSet<Integer> uids = new TreeSet<>();
            int team = parameters.optInt(TEAM);
            for (Native other : objects.values()) {
                if (other != this && room != null && room.equals(other.room) && team != 0 && team == other.parameters.optInt(TEAM)) {
                    uids.add(other.uid);
                }
            }
            return uids;
        }
    }

    private static final Map<Long, Native> objects = new HashMap<>();
    private static long nextHandle = 1;

    @RealObject
    private CloudSpatialAudioImpl realObject;

    /** Forgets every engine object, as a fresh cloud would start; tests call it first. */
    public static synchronized void reset() {
        objects.clear();
    }

    /** The native object of an engine, or null when it has none. */
    public static synchronized Native of(Object engine) {
        for (Native n : objects.values()) {
            if (n.owner == engine) {
                return n;
            }
        }
        return null;
    }

    /** Runs a change of rooms or teams and tells each handler which teammates came or went. */
    private static void change(Runnable change) {
        Map<Native, TreeSet<Integer>> before = new HashMap<>();
        for (Native n : objects.values()) {
            before.put(n, n.teammates());
        }
        change.run();
        for (Map.Entry<Native, TreeSet<Integer>> e : before.entrySet()) {
            TreeSet<Integer> now = objects.containsValue(e.getKey()) ? e.getKey().teammates() : new TreeSet<>();
            for (ICloudSpatialAudioEventHandler h : e.getKey().handlers) {
                for (int uid : now) {
                    if (!e.getValue().contains(uid)) {
                        h.onTeammateJoined(uid);
                    }
                }
                for (int uid : e.getValue()) {
                    if (!now.contains(uid)) {
                        h.onTeammateLeft(uid);
                    }
                }
            }
        }
    }

    @Implementation
    protected long nativeObjectInit(CloudSpatialAudioConfig config, long rtcEngineHandle) {
        if (rtcEngineHandle == 0) {
            return 0;
        }
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            objects.put(nextHandle, new Native(realObject));
            return nextHandle++;
        }
    }

    @Implementation
    protected static synchronized int nativeDestroy(long nativeHandle) {
        if (!objects.containsKey(nativeHandle)) {
            return -7;
        }
        change(() -> objects.remove(nativeHandle));
        return 0;
    }

    @Implementation
    protected int nativeAddEventHandler(long nativeHandle, Object handler) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            if (!n.handlers.contains(handler)) {
                n.handlers.add((ICloudSpatialAudioEventHandler) handler);
            }
            return 0;
        }
    }

    @Implementation
    protected int nativeRemoveEventHandler(long nativeHandle, Object handler) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            n.handlers.remove(handler);
            return 0;
        }
    }

    @Implementation
    protected int nativeSetParameters(long nativeHandle, String parameters) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            JSONObject given;
            try {
                given = new JSONObject(parameters);
            } catch (JSONException e) {
                return -2;
            }
            change(() -> {
                try {
                    for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        n.parameters.put(key, given.get(key));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            return 0;
        }
    }

    @Implementation
    protected int nativeUpdateSelfPosition(long nativeHandle, float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            n.self = new float[][] {position.clone(), axisForward.clone(), axisRight.clone(), axisUp.clone()};
            return 0;
        }
    }

    @Implementation
    protected int nativeUpdatePlayerPositionInfo(long nativeHandle, int playerId, RemoteVoicePositionInfo positionInfo) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            n.players.put(playerId, new float[][] {positionInfo.position.clone(),
                    positionInfo.forward == null ? null : positionInfo.forward.clone()});
            return 0;
        }
    }

    @Implementation
    protected int nativeEnterRoom(long nativeHandle, String token, String roomName, int uid) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            if (token == null || token.isEmpty() || roomName == null || roomName.isEmpty()) {
                return -2;
            }
            // onTeammateJoined and onTeammateLeft fire inside this call, before it returns, rather
            // than arriving later from the cloud service as with the real engine.
            change(() -> {
                n.token = token;
                n.room = roomName;
                n.uid = uid;
            });
            return 0;
        }
    }

    @Implementation
    protected int nativeRenewToken(long nativeHandle, String token) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            if (n.room == null || token == null || token.isEmpty()) {
                return -2;
            }
            n.token = token;
            return 0;
        }
    }

    @Implementation
    protected int nativeExitRoom(long nativeHandle) {
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            if (n == null) {
                return -7;
            }
            change(() -> n.room = null);
            return 0;
        }
    }

    /** Builds the Java result object through its native-called constructor, as JNI does. */
    @Implementation
    protected Object nativeGetTeammates(long nativeHandle) throws ReflectiveOperationException {
        int retVal;
        int[] uids = null;
        synchronized (ShadowCloudSpatialAudioImpl.class) {
            Native n = objects.get(nativeHandle);
            retVal = n == null ? -7 : n.room == null ? -1 : 0;
            if (retVal == 0) {
                uids = n.teammates().stream().mapToInt(Integer::intValue).toArray();
            }
        }
        Constructor<?> result = Class.forName(CloudSpatialAudioImpl.class.getName() + "$GetTeammatesResult", true,
                CloudSpatialAudioImpl.class.getClassLoader())
                .getDeclaredConstructor(int.class, int[].class);
        result.setAccessible(true);
        return result.newInstance(retVal, uids);
    }
}
