package standin.rtc;

import android.os.Handler;
import android.os.Looper;

import java.util.*;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native connection engine's shared state (the engine library is not here): the
 * handle table, the channels connections meet in, the user ids they carry, and the clock its
 * periodic reports run on (the main looper).
 */
public final class RtcEngine {
    static final int OK = 0;
    static final int INVALID = -2;
    static final int NOT_READY = -3;
    static final int REFUSED = -5;

    private static final Map<Long, Object> handles = new HashMap<>();
    private static long nextHandle = 1;
    static final Map<String, List<ShadowAgoraRtcConn>> channels = new LinkedHashMap<>();
    private static final Map<String, Integer> accounts = new HashMap<>();
    private static Handler handler;

    private RtcEngine() {
    }

    /** Forgets everything, as a freshly loaded engine. */
    public static synchronized void reset() {
        handles.clear();
        nextHandle = 1;
        channels.clear();
        accounts.clear();
        handler = null;
        ShadowAgoraDeviceInfo.cameras.clear();
        ShadowAgoraVideoRenderer.views.clear();
        ShadowAgoraRtcService.reset();
    }

    static synchronized long put(Object nativeObject) {
        handles.put(nextHandle, nativeObject);
        return nextHandle++;
    }

    static synchronized <T> T get(long handle, Class<T> type) {
        Object found = handles.get(handle);
        return type.isInstance(found) ? type.cast(found) : null;
    }

    static synchronized void free(long handle) {
        handles.remove(handle);
    }

    /** Makes a new native object the way native hands one out: new Wrapper(handle), returning its shadow. */
    static <S> S create(Class<?> wrapper, Class<S> shadow) {
        long handle = put(null);
        Object java = ReflectionHelpers.callConstructor(wrapper, ClassParameter.from(long.class, handle));
        S made = Shadow.extract(java);
        synchronized (RtcEngine.class) {
            handles.put(handle, made);
        }
        return made;
    }

    /** The numeric uid a channel knows a user id by: the number itself, or one given per account. */
    static synchronized int uidOf(String userId) {
        if (userId.matches("\\d{1,9}")) {
            return Integer.parseInt(userId);
        }
        Integer uid = accounts.get(userId);
        if (null == uid) {
            uid = 1_000_000_000 + accounts.size();
            accounts.put(userId, uid);
        }
        return uid;
    }

    static List<ShadowAgoraRtcConn> channel(String name) {
        return channels.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static void later(long delayMs, Runnable task) {
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(task, delayMs);
    }

    static <T> T field(Object java, String name) {
        return ReflectionHelpers.getField(java, name);
    }

    static void setField(Object java, String name, Object value) {
        ReflectionHelpers.setField(java, name, value);
    }

    static <T> T or(T observer, T fallback) {
        return null == observer ? fallback : observer;
    }
}
