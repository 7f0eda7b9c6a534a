package standin.agora;

import io.agora.base.internal.video.EglBase;
import io.agora.rtc2.extensions.MediaProjectionSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native screen source that creates a MediaProjectionSource (the engine library
 * is not here). Per native handle it keeps what the Java side hands it: that capture started, the
 * errors, the size, time and count of the video frames (texture or I420), and the PCM that each
 * recorded byte count says is in the cache buffer.
 */
@Implements(value = MediaProjectionSource.class, isInAndroidSdk = false)
public class ShadowMediaProjectionSource {
    /** One native source. */
    public static final class Native {
        public volatile boolean started;
        public final List<Integer> errors = new CopyOnWriteArrayList<>();
        public volatile int frames;
        public volatile int width;
        public volatile int height;
        public volatile long timestampNs;
        public final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private ByteBuffer cache;
    }

    private static final Map<Long, Native> sources = new ConcurrentHashMap<>();

    public static Native source(long handle) {
        return sources.computeIfAbsent(handle, h -> new Native());
    }

    private static void frame(long handle, int width, int height, long timestampNs) {
        Native n = source(handle);
        n.width = width;
        n.height = height;
        n.timestampNs = timestampNs;
        n.frames++;
    }

    @Implementation
    protected static void nativeOnFrameCaptured(long source, int width, int height, int rotation, long timestampNs,
            boolean isEgl14, EglBase.Context sharedContext, int textureId, boolean isOes, float[] transformMatrix) {
        if (sharedContext != null && transformMatrix != null && transformMatrix.length == 16) {
            frame(source, width, height, timestampNs);
        }
    }

    @Implementation
    protected static void nativeOnI420FrameAvailable(long source, int width, int height, ByteBuffer yPlane, int yStride,
            ByteBuffer uPlane, int uStride, ByteBuffer vPlane, int vStride, int rotation, long timestampNs) {
        if (yPlane.capacity() >= yStride * height) {
            frame(source, width, height, timestampNs);
        }
    }

    @Implementation
    protected static void nativeOnCacheBufferReady(long source, ByteBuffer buffer) {
        source(source).cache = buffer;
    }

    @Implementation
    protected static void nativeOnDataIsRecorded(long source, int bytes) {
        Native n = source(source);
        byte[] data = new byte[bytes];
        ByteBuffer view = n.cache.duplicate();
        view.clear();
        view.get(data);
        synchronized (n.pcm) {
            n.pcm.write(data, 0, bytes);
        }
    }

    @Implementation
    protected static void nativeOnError(long source, int err) {
        source(source).errors.add(err);
    }

    @Implementation
    protected static void nativeOnStarted(long source) {
        source(source).started = true;
    }
}
