/*
 * Turns one raw video frame into a Bitmap on request. configure arms a capture and stores the
 * callback, and captureFrame copies the next frame and starts a background thread. That thread
 * converts I420 to NV21 when needed, encodes to JPEG, decodes and rotates, then calls back. The
 * enabled and capturing flags are shared between the frame thread and the worker. Both are cleared
 * after each capture, so another capture needs a new configure(true, ...) call, and frames passed
 * while a capture runs are ignored.
 */
package com.qiniu.pili.droid.rtcstreaming.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCFrameCapturedCallback;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

import java.io.ByteArrayOutputStream;

public class FrameCaptureHelper {
    public static final int NV21_FORMAT = PLFourCC.FOURCC_NV21;
    public static final int I420_FORMAT = PLFourCC.FOURCC_I420;

    public void configure(boolean enabled, RTCFrameCapturedCallback callback) {
        this.enabled = enabled;
        this.callback = callback;
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Returns true only when the frame is taken. The data is copied so the worker does not depend
     * on the caller's buffer after this returns. All fields are written before Thread.start, which
     * makes them visible to the worker.
     */
    public boolean captureFrame(byte[] data, int width, int height, int rotation ,int format) {
        if (enabled && !capturing) {
            Log.d(TAG, "capture frame: " + width + "x" + height);

            capturing = true;
            frameData = new byte[data.length];
            System.arraycopy(data, 0, frameData, 0, data.length);
            this.format = format;
            this.width = width;
            this.height = height;
            this.rotation = rotation;

            new Thread(captureTask).start();
            return true;
        }
        return false;
    }

    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // The flags are cleared however the capture ends, so a failed one does not block the
            // next; a frame that does not convert is reported as failed, not as a null Bitmap.
            try {
                byte[] nv21Data = frameData;
                if (format == I420_FORMAT) {
                    nv21Data = convertI420ToNV21(frameData, width, height);
                }
                byte[] data = encodeJpeg(nv21Data, width, height);
                Bitmap bitmap = decodeRotated(data, rotation);

                if (bitmap == null) {
                    callback.onFrameCaptureFailed(RTCErrorCode.ERROR_IMAGE_CONVERT_FAILED);
                } else {
                    callback.onFrameCaptureSuccess(bitmap);
                }
            } finally {
                enabled = false;
                capturing = false;
            }
        }
    };

    /**
     * Reads a Y plane, then a quarter-size U plane, then V, which is correct for even width and
     * height. It writes Y followed by interleaved V and U. For a 4x2 frame, ySize is 8 and uSize
     * is 2: U sits at 8 and 9, V at 10 and 11, and the output holds i420[10], i420[8], i420[11],
     * i420[9] at 8 to 11.
     */
    private static byte[] convertI420ToNV21(byte[] i420Data, int width, int height) {
        byte[] nv21Data = new byte[i420Data.length];
        int ySize = width * height;
        int uSize = ySize / 4;

        // Y
        System.arraycopy(i420Data, 0, nv21Data, 0, ySize);

        // U,V
        for (int i = 0; i < uSize; i++) {
            nv21Data[ySize + 2 * i] = i420Data[ySize + uSize + i]; // V
            nv21Data[ySize + 2 * i + 1] = i420Data[ySize + i]; // U
        }
        return nv21Data;
    }

    /**
     * Compresses the whole frame at quality 100. Null strides let YuvImage derive them from the
     * width.
     */
    private static byte[] encodeJpeg(byte[] data, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);

        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }

    /**
     * Returns null when the JPEG cannot be decoded. With rotation 0 it returns the decoded bitmap
     * as is; otherwise it returns a filtered, rotated copy, so a rotation of 90 turns 640x480 into
     * 480x640.
     */
    private static Bitmap decodeRotated(byte[] jpegData, int rotation) {
        Bitmap rawBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (rawBitmap == null || rotation == 0) {
            return rawBitmap;
        }

        Matrix m = new Matrix();
        m.preRotate(rotation);
        return Bitmap.createBitmap(rawBitmap, 0 ,0, rawBitmap.getWidth(), rawBitmap.getHeight(), m, true);
    }

    /**
     * Volatile because captureFrame reads and sets them on the frame thread while the worker
     * clears them.
     */
    private volatile boolean enabled = false;
    private volatile boolean capturing = false;

    private RTCFrameCapturedCallback callback;

    private byte[] frameData;
    private int format;
    private int width;
    private int height;
    private int rotation;

    private static final String TAG = "FrameCaptureHelper";
}
