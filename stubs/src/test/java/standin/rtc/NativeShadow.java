package standin.rtc;

import java.util.List;

import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the shadows standing in for the native connection engine: each shadow is the native
 * object behind one Java wrapper, found again through the wrapper's cptr handle.
 */
public abstract class NativeShadow {
    @RealObject
    protected Object real;

    /** The handle held by a Java wrapper (0 after its destroy). */
    static long cptr(Object wrapper) {
        return null == wrapper ? 0 : ReflectionHelpers.<Long>getField(wrapper, "cptr");
    }

    /** The native object behind a wrapper's handle, or null for a zero, freed or foreign handle. */
    static <T> T of(Object wrapper, Class<T> type) {
        return RtcEngine.get(cptr(wrapper), type);
    }

    /** This wrapper's native object, or null once the handle is gone. */
    @SuppressWarnings("unchecked")
    <T extends NativeShadow> T self() {
        return (T) of(real, getClass());
    }

    /** Sets the observer field that native code fills on the wrapper; refused once the handle is gone. */
    int register(String field, Object observer) {
        if (null == self()) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, field, observer);
        return RtcEngine.OK;
    }

    /** Clears an observer field if it holds that observer (any, for null); refused once the handle is gone. */
    int unregister(String field, Object observer) {
        if (null == self() || null != observer && observer != RtcEngine.field(real, field)) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, field, null);
        return RtcEngine.OK;
    }

    /** Adds a wrapper whose native peer is alive to a list of a native object's, once. */
    static <T> int add(List<T> list, T wrapper) {
        if (null == list || null == of(wrapper, NativeShadow.class) || list.contains(wrapper)) {
            return RtcEngine.INVALID;
        }
        list.add(wrapper);
        return RtcEngine.OK;
    }

    static <T> int remove(List<T> list, T wrapper) {
        return null != list && list.remove(wrapper) ? RtcEngine.OK : RtcEngine.INVALID;
    }

    void release() {
        RtcEngine.free(cptr(real));
    }
}
