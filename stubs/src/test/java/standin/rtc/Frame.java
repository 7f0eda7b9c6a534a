package standin.rtc;

import io.agora.rtc.VideoFrame;

import java.nio.ByteBuffer;

/**
 * An I420 picture as the stand-in engine moves it between senders, mixers, renderers and
 * receivers, with the pixel work a mixer does (fill with a colour, draw a picture into a region).
 */
final class Frame {
    final int width;
    final int height;
    final byte[][] planes;

    Frame(int width, int height, byte[][] planes) {
        this.width = width;
        this.height = height;
        this.planes = planes;
    }

    static int size(int width, int height, int plane) {
        return 0 == plane ? width * height : ((width + 1) / 2) * ((height + 1) / 2);
    }

    /** Reads an I420 buffer of stride x height, or null when the buffer is too short. */
    static Frame i420(ByteBuffer buffer, int stride, int height) {
        ByteBuffer in = buffer.duplicate();
        byte[][] planes = new byte[3][];
        for (int p = 0; p < 3; p++) {
            planes[p] = new byte[size(stride, height, p)];
            if (in.remaining() < planes[p].length) {
                return null;
            }
            in.get(planes[p]);
        }
        return new Frame(stride, height, planes);
    }

    /** A plain picture of one ARGB colour (BT.601 conversion). */
    static Frame filled(int width, int height, int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int[] yuv = {(66 * r + 129 * g + 25 * b + 128 >> 8) + 16, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128,
                (112 * r - 94 * g - 18 * b + 128 >> 8) + 128};
        byte[][] planes = new byte[3][];
        for (int p = 0; p < 3; p++) {
            planes[p] = new byte[size(width, height, p)];
            java.util.Arrays.fill(planes[p], (byte) yuv[p]);
        }
        return new Frame(width, height, planes);
    }

    long bytes() {
        return planes[0].length + planes[1].length + planes[2].length;
    }

    /** Draws src scaled (nearest neighbour) into the region (x, y, w, h) of this picture, clipped to it. */
    void paste(Frame src, int x, int y, int w, int h) {
        for (int p = 0; p < 3; p++) {
            int s = 0 == p ? 1 : 2;
            int dw = (width + s - 1) / s, dh = (height + s - 1) / s, sw = (src.width + s - 1) / s, sh = (src.height + s - 1) / s;
            int rx = x / s, ry = y / s, rw = (w + s - 1) / s, rh = (h + s - 1) / s;
            for (int j = Math.max(0, ry); j < Math.min(dh, ry + rh); j++) {
                for (int i = Math.max(0, rx); i < Math.min(dw, rx + rw); i++) {
                    planes[p][j * dw + i] = src.planes[p][(j - ry) * sh / rh * sw + (i - rx) * sw / rw];
                }
            }
        }
    }

    VideoFrame toVideoFrame() {
        int c = (width + 1) / 2;
        return new VideoFrame(width, height, width, c, c, ByteBuffer.wrap(planes[0].clone()),
                ByteBuffer.wrap(planes[1].clone()), ByteBuffer.wrap(planes[2].clone()));
    }
}
