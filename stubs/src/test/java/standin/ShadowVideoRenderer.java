package standin;

import android.graphics.Bitmap;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.VideoRenderer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native video renderer behind VideoRenderer: a handle for the callbacks the
 * Java code hands it; frames the stand-in engine renders go to those callbacks through render().
 * A renderer with capture enabled keeps its last frame, which captureImage writes as a picture.
 */
@Implements(value = VideoRenderer.class, isInAndroidSdk = false)
public class ShadowVideoRenderer {
    /** Renderers with capture enabled, and the last frame each rendered (null before the first). */
    private static final Map<Long, VideoRenderer.I420Frame> captures = new HashMap<>();

    /** Renders a frame into the renderer with that handle: its size, then the frame. */
    static void render(long handle, VideoRenderer.I420Frame frame) {
        Object callbacks = ShadowAVDEngine.fromHandle(handle);
        if (callbacks instanceof VideoRenderer.Callbacks) {
            if (captures.containsKey(handle)) {
                captures.put(handle, frame);
            }
            ((VideoRenderer.Callbacks) callbacks).setSize(frame.width, frame.height);
            ((VideoRenderer.Callbacks) callbacks).renderFrame(frame);
        }
    }

    /** The Y, U and V (full range, BT.601) of an RGB colour. */
    static int[] yuv(int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        return new int[] {clip(0.299 * r + 0.587 * g + 0.114 * b), clip(128 - 0.169 * r - 0.331 * g + 0.5 * b),
            clip(128 + 0.5 * r - 0.419 * g - 0.081 * b)};
    }

    private static int clip(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The opaque RGB colour of pixel x, y of an I420 frame. */
    static int rgb(VideoRenderer.I420Frame frame, int x, int y) {
        int luma = frame.yuvPlanes[0].get(y * frame.yuvStrides[0] + x) & 255;
        int u = (frame.yuvPlanes[1].get(y / 2 * frame.yuvStrides[1] + x / 2) & 255) - 128;
        int v = (frame.yuvPlanes[2].get(y / 2 * frame.yuvStrides[2] + x / 2) & 255) - 128;
        return 0xff000000 | clip(luma + 1.402 * v) << 16 | clip(luma - 0.344 * u - 0.714 * v) << 8
                | clip(luma + 1.772 * u);
    }

    @Implementation
    protected static long nativeCreateVideoRendererWrapper(VideoRenderer.Callbacks callbacks) {
        return ShadowAVDEngine.newHandle(callbacks);
    }

    @Implementation
    protected static void freeWrappedVideoRenderer(long handle) {
        captures.remove(handle);
        ShadowAVDEngine.freeHandle(handle);
    }

    /**
     * Copies the planes into outData in the layout of the FakeVideoCapturer.FourccType with that
     * ordinal: I420 (Y, U, V), YV12 (Y, V, U), NV21 (Y, then V and U interleaved) or NV12 (Y, then U
     * and V interleaved); false for another layout or when they do not fit.
     */
    @Implementation
    protected static boolean nativeCopyPlane2Array(ByteBuffer[] src, int width, int height, int[] srcStride,
            byte[] outData, int format) {
        FakeVideoCapturer.FourccType[] types = FakeVideoCapturer.FourccType.values();
        FakeVideoCapturer.FourccType type = format < 0 || format >= types.length ? null : types[format];
        boolean vFirst = FakeVideoCapturer.FourccType.ft_YV12 == type || FakeVideoCapturer.FourccType.ft_NV21 == type;
        boolean interleaved = FakeVideoCapturer.FourccType.ft_NV21 == type || FakeVideoCapturer.FourccType.ft_NV12 == type;
        int lumaSize = width * height;
        int chromaSize = (width / 2) * (height / 2);
        if (!(vFirst || interleaved || FakeVideoCapturer.FourccType.ft_I420 == type)
                || lumaSize + 2 * chromaSize > outData.length) {
            return false;
        }
        for (int p = 0; p < 3; p++) {
            int scale = 0 == p ? 1 : 2;
            int slot = (1 == p) == vFirst ? 1 : 0;
            for (int row = 0; row < height / scale; row++) {
                for (int col = 0; col < width / scale; col++) {
                    int i = row * (width / scale) + col;
                    int at = 0 == p ? i : lumaSize + (interleaved ? 2 * i + slot : slot * chromaSize + i);
                    outData[at] = src[p].get(row * srcStride[p] + col);
                }
            }
        }
        return true;
    }

    @Implementation
    protected static int nativeenableCapture(long handle, boolean enable) {
        if (!(ShadowAVDEngine.fromHandle(handle) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        if (!enable) {
            captures.remove(handle);
        } else if (!captures.containsKey(handle)) {
            captures.put(handle, null);
        }
        return ErrorCode.AVD_OK;
    }

    /** Writes the last frame to path: type 0 JPEG, 1 BMP (24 bits), 2 PNG. */
    @Implementation
    protected static int nativecaptureImage(long handle, String path, int type) {
        if (!(ShadowAVDEngine.fromHandle(handle) instanceof VideoRenderer.Callbacks) || null == path || type < 0
                || type > 2) {
            return ErrorCode.Err_Invalid_Arg;
        }
        if (!captures.containsKey(handle)) {
            return ErrorCode.Err_Wrong_Status;
        }
        VideoRenderer.I420Frame frame = captures.get(handle);
        if (null == frame) {
            return ErrorCode.Err_Waiting_Data;
        }
        int width = frame.width;
        int height = frame.height;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = rgb(frame, i % width, i / width);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (1 != type) {
                Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                        .compress(0 == type ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
                return ErrorCode.AVD_OK;
            }
            int row = (width * 3 + 3) & ~3;
            ByteBuffer bmp = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(54 + row * height).putInt(0).putInt(54).putInt(40)
                    .putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
                    .putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
            for (int y = height - 1; y >= 0; y--) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[y * width + x];
                    bmp.put((byte) color).put((byte) (color >> 8)).put((byte) (color >> 16));
                }
                bmp.position(bmp.position() + row - width * 3);
            }
            out.write(bmp.array());
        } catch (IOException e) {
            return ErrorCode.Err_Failure;
        }
        return ErrorCode.AVD_OK;
    }
}
