package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native custom video source behind FakeVideoCapturer: it turns the raw frames
 * the app feeds into I420 frames, or passes H.264 frames on as bytes, to the cameras it feeds. It
 * starts when a camera begins to use it and stops when none does, telling the listener.
 */
@Implements(value = FakeVideoCapturer.class, isInAndroidSdk = false)
public class ShadowFakeVideoCapturer {
    private FakeVideoCapturer.Listener listener;
    private final List<Consumer<Object>> sinks = new ArrayList<>();

    static ShadowFakeVideoCapturer of(long handle) {
        Object found = ShadowAVDEngine.fromHandle(handle);
        return found instanceof ShadowFakeVideoCapturer ? (ShadowFakeVideoCapturer) found : null;
    }

    /** A camera begins to use it: the first one starts it. */
    void attach(Consumer<Object> sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
            if (1 == sinks.size()) {
                listener.onStart();
            }
        }
    }

    /** A camera stops using it: the last one stops it. */
    void detach(Consumer<Object> sink) {
        if (sinks.remove(sink) && sinks.isEmpty()) {
            listener.onStop();
        }
    }

    void send(Object frame) {
        for (Consumer<Object> sink : new ArrayList<>(sinks)) {
            sink.accept(frame);
        }
    }

    @Implementation
    protected long nativeCreateListener(FakeVideoCapturer.Listener listener) {
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected long nativeCreateVideoCapturer(long listenerHandle, int fourccType, boolean isSharedScreen) {
        Object found = ShadowAVDEngine.fromHandle(listenerHandle);
        if (!(found instanceof FakeVideoCapturer.Listener)) {
            return 0;
        }
        listener = (FakeVideoCapturer.Listener) found;
        return ShadowAVDEngine.newHandle(this);
    }

    @Implementation
    protected void nativeFreeVideoCapturer(long handle) {
        sinks.clear();
        ShadowAVDEngine.freeHandle(handle);
    }

    /** Raw 4:2:0 input (I420, YV12, NV12, NV21) becomes an I420 frame; other formats are not done here. */
    @Implementation
    protected int nativeinputCapturedFrame(long channel, int fourccType, int width, int height, byte[] buffer,
            int rotation, int timestamp, boolean isScreen) {
        if (sinks.isEmpty()) {
            return ErrorCode.Err_Wrong_Status;
        }
        int luma = width * height;
        int chroma = (width / 2) * (height / 2);
        if (width <= 0 || height <= 0 || null == buffer || buffer.length < luma + 2 * chroma || rotation % 90 != 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        // Where the U and the V samples start, and the step between two samples of one plane.
        int u;
        int v;
        int step;
        switch (FakeVideoCapturer.FourccType.values()[fourccType]) {
        case ft_I420: u = luma; v = luma + chroma; step = 1; break;
        case ft_YV12: v = luma; u = luma + chroma; step = 1; break;
        case ft_NV12: u = luma; v = luma + 1; step = 2; break;
        case ft_NV21: v = luma; u = luma + 1; step = 2; break;
        default: return ErrorCode.Err_Not_Implemented;
        }
        byte[][] planes = {Arrays.copyOf(buffer, luma), new byte[chroma], new byte[chroma]};
        for (int i = 0; i < chroma; i++) {
            planes[1][i] = buffer[u + i * step];
            planes[2][i] = buffer[v + i * step];
        }
        send(new VideoRenderer.I420Frame(timestamp, width, height, rotation, new int[] {width, width / 2, width / 2},
                new ByteBuffer[] {ByteBuffer.wrap(planes[0]), ByteBuffer.wrap(planes[1]), ByteBuffer.wrap(planes[2])}));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeinputEncodedFrame(long channel, int timestamp, int frametype, byte[] buffer, int length) {
        if (sinks.isEmpty()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == buffer || length <= 0 || length > buffer.length) {
            return ErrorCode.Err_Invalid_Arg;
        }
        send(Arrays.copyOf(buffer, length));
        return ErrorCode.AVD_OK;
    }
}
