package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.*;

/**
 * Stands in for the native key/value parameters of a connection behind AgoraParameter: typed set,
 * JSON set, and typed get through an Out holder (a missing key or another type is refused).
 */
@Implements(value = AgoraParameter.class, isInAndroidSdk = false)
public class ShadowAgoraParameter extends NativeShadow {
    private final Map<String, Object> values = new HashMap<>();

    private int set(String key, Object value) {
        ShadowAgoraParameter parameter = self();
        if (null == parameter || null == key || null == value) {
            return RtcEngine.INVALID;
        }
        parameter.values.put(key, value);
        return RtcEngine.OK;
    }

    @SuppressWarnings("unchecked")
    private int get(String key, Out value, Class<?> type) {
        ShadowAgoraParameter parameter = self();
        Object found = null == parameter ? null : parameter.values.get(key);
        if (!type.isInstance(found) || null == value) {
            return RtcEngine.INVALID;
        }
        value.set(found);
        return RtcEngine.OK;
    }

    @Implementation
    protected int setInt(String key, int value) {
        return set(key, value);
    }

    @Implementation
    protected int setBool(String key, boolean val) {
        return set(key, val);
    }

    @Implementation
    protected int setUint(String key, int value) {
        return set(key, value);
    }

    @Implementation
    protected int setNumber(String key, double value) {
        return set(key, value);
    }

    @Implementation
    protected int setString(String key, String val) {
        return set(key, val);
    }

    /** The array comes as JSON text. */
    @Implementation
    protected int setArray(String key, String arr) {
        try {
            return set(key, new JSONArray(arr));
        } catch (JSONException | NullPointerException e) {
            return RtcEngine.INVALID;
        }
    }

    @Implementation
    protected int setParameters(String parameters) {
        try {
            JSONObject json = new JSONObject(parameters);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                if (set(key, value instanceof Number && !(value instanceof Integer) ? ((Number) value).doubleValue() : value) != RtcEngine.OK) {
                    return RtcEngine.INVALID;
                }
            }
            return RtcEngine.OK;
        } catch (JSONException | NullPointerException e) {
            return RtcEngine.INVALID;
        }
    }

    @Implementation
    protected int getInt(String key, Out value) {
        return get(key, value, Integer.class);
    }

    @Implementation
    protected int getBool(String key, Out value) {
        return get(key, value, Boolean.class);
    }

    @Implementation
    protected int getUint(String key, Out value) {
        return get(key, value, Integer.class);
    }

    @Implementation
    protected int getNumber(String key, Out value) {
        return get(key, value, Double.class);
    }

    @Implementation
    protected int getString(String key, Out value) {
        return get(key, value, String.class);
    }
}
