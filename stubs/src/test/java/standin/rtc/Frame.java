package standin.rtc;

import io.agora.rtc.VideoFrame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * An I420 picture as the stand-in engine moves it between senders, mixers, renderers and
 * receivers, with the pixel work a mixer and a renderer do (fill with a colour, read an image file,
 * draw a picture into a region, rotate, mirror).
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

    /** Y, U and V of an ARGB colour (BT.601 conversion). */
    private static int[] yuv(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return new int[] {(66 * r + 129 * g + 25 * b + 128 >> 8) + 16, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128,
                (112 * r - 94 * g - 18 * b + 128 >> 8) + 128};
    }

    /** A plain picture of one ARGB colour. */
    static Frame filled(int width, int height, int argb) {
        int[] yuv = yuv(argb);
        byte[][] planes = new byte[3][];
        for (int p = 0; p < 3; p++) {
            planes[p] = new byte[size(width, height, p)];
            java.util.Arrays.fill(planes[p], (byte) yuv[p]);
        }
        return new Frame(width, height, planes);
    }

    /** The picture in an image file (PNG, JPEG, GIF, BMP), chroma from each 2x2 block's first pixel; null if unreadable. */
    static Frame image(String path) {
        BufferedImage image;
        try {
            image = null == path ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            image = null;
        }
        if (null == image) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight(), c = (w + 1) / 2;
        byte[][] planes = {new byte[size(w, h, 0)], new byte[size(w, h, 1)], new byte[size(w, h, 2)]};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] yuv = yuv(image.getRGB(x, y));
                planes[0][y * w + x] = (byte) yuv[0];
                if (0 == x % 2 && 0 == y % 2) {
                    planes[1][y / 2 * c + x / 2] = (byte) yuv[1];
                    planes[2][y / 2 * c + x / 2] = (byte) yuv[2];
                }
            }
        }
        return new Frame(w, h, planes);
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

    /** This picture turned clockwise by quarter turns (mirrored left to right first, if asked). */
    Frame turned(int quarterTurns, boolean mirrored) {
        Frame out = this;
        for (int turn = mirrored ? -1 : 0; turn < quarterTurns; turn++) {
            byte[][] planes = new byte[3][];
            for (int p = 0; p < 3; p++) {
                int s = 0 == p ? 1 : 2, w = (out.width + s - 1) / s, h = (out.height + s - 1) / s;
                planes[p] = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        planes[p][turn < 0 ? y * w + w - 1 - x : x * h + h - 1 - y] = out.planes[p][y * w + x];
                    }
                }
            }
            out = turn < 0 ? new Frame(out.width, out.height, planes) : new Frame(out.height, out.width, planes);
        }
        return out;
    }

    VideoFrame toVideoFrame() {
        int c = (width + 1) / 2;
        return new VideoFrame(width, height, width, c, c, ByteBuffer.wrap(planes[0].clone()),
                ByteBuffer.wrap(planes[1].clone()), ByteBuffer.wrap(planes[2].clone()));
    }
}
