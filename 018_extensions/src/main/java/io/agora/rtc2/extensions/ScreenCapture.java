/*
 * Captures the screen through a MediaProjection by pointing a virtual display at a texture-backed
 * surface owned by a timer-driven helper. The helper delivers frames on its own thread to onFrame,
 * which passes them to an optional listener. The constructor fixes the capture size and frame
 * rate, and startCaptureMaybeAsync creates the display and begins listening. Size changes and
 * rotation swaps rebuild the display on the helper's handler thread.
 * stopCaptureAndBlockUntilStopped stops listening and releases the display, while dispose drops
 * the helper, after which most public methods return early.
 */
package io.agora.rtc2.extensions;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.ConditionVariable;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.agora.base.VideoFrame;
import io.agora.base.internal.ThreadUtils;
import io.agora.base.internal.video.TimerSurfaceTextureHelper;
import io.agora.base.internal.video.VideoSink;
import io.agora.rtc2.gl.EglBaseProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture {
    private static final String TAG = "ScreenCapture";
    private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
    private static final int DISPLAY_FLAGS =  DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

    private static final int VIRTUAL_DISPLAY_DPI = 400;

    private volatile int width;
    private volatile int height;
    /**
     * True when the default display's rotation is 0 or 180 degrees, matching getOrientation;
     * onFrame compares it against the current value to detect a rotation.
     */
    private volatile boolean lastOrientation;

    @Nullable
    private TimerSurfaceTextureHelper surfaceTextureHelper;
    @Nullable
    private VirtualDisplay virtualDisplay;
    @NonNull
    private final MediaProjection mediaProjection;
    /**
     * Opened by the stop task on the helper thread; the stopping caller blocks on it until that
     * task has finished.
     */
    private final ConditionVariable waitForDeviceClosedConditionVariable = new ConditionVariable();
    @Nullable
    private VideoSink videoListener;

    public ScreenCapture(int width, int height, int frameRate, @NonNull MediaProjection mediaProjection, @Nullable VideoSink videoListener) {
        // A non-positive width or height falls back to the full physical display size, system bars
        // included, read through the manager's context.
        if (width <= 0 || height <= 0) {
            int[] size = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
            this.width = size[0];
            this.height = size[1];
        } else {
            this.width = width;
            this.height = height;
        }

        MediaProjectionSource.logD(TAG,"ScreenCapture() width: " + this.width + ", height: " + this.height + "" + ", frame rate:" + frameRate);

        this.mediaProjection = mediaProjection;
        this.videoListener = videoListener;
        // Records the rotation at construction, so the first frame only triggers a size swap if
        // the display turned after this point.
        this.lastOrientation = getOrientation();

        // The helper owns a dedicated thread and shares the current EGL context, so its texture
        // lives in that context.
        this.surfaceTextureHelper = TimerSurfaceTextureHelper.create(
                SCREEN_CAPTURER_THREAD_NAME,
                EglBaseProvider.getCurrentEglContext()
        );

        this.surfaceTextureHelper.setFrameRate(frameRate);
    }

    /**
     * Returns {width, height} in pixels. On API 17 and up, getRealSize includes system
     * decorations, API 13 to 16 use getSize, and older versions use the deprecated getWidth and
     * getHeight.
     */
    static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
        int widthPixels, heightPixels;
        WindowManager w = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point realSize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealSize(realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } else {
                d.getSize(realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            }
        } else {
            widthPixels = d.getWidth();
            heightPixels = d.getHeight();
        }
        return new int[]{widthPixels, heightPixels};
    }

    static boolean getOrientation() {
        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        boolean isLandscape = true;
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        // An unrecognised rotation value leaves degrees at 0, so the method reports true.
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        if (degrees == 0 || degrees == 180) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        return isLandscape;
    }

    /**
     * Returns false only once dispose has cleared the helper; the display is created on the
     * calling thread before listening starts.
     */
    public boolean startCaptureMaybeAsync() {
        MediaProjectionSource.logD(TAG, "startCaptureMaybeAsync()");
        if (surfaceTextureHelper == null) return false;

        createVirtualDisplay();
        surfaceTextureHelper.startListening(ScreenCapture.this);
        return true;
    }

    public void changeCaptureFrameRate(int frameRate) {
        MediaProjectionSource.logD(TAG, "changeCaptureFrameRate() frameRate: " + frameRate);
        if (surfaceTextureHelper == null) return;
        surfaceTextureHelper.setFrameRate(frameRate);
    }

    public void changeCaptureFormatAsync(int width, int height) {
        MediaProjectionSource.logD(TAG, "changeCaptureFormatAsync() width: " + width + ", height: " + height);

        if (width <= 0 || height <= 0) {
            return;
        }

        // Skips the change when the size is unchanged; the posted task checks again because an
        // earlier queued change may have set this size by the time it runs.
        if (width == this.width && height == this.height) {
            return;
        }

        if (surfaceTextureHelper == null) return;

        surfaceTextureHelper.getHandler().post(new Runnable() {
            @Override
            public void run () {
                if (width == ScreenCapture.this.width && height == ScreenCapture.this.height) {
                    return;
                }
                // Orientation is read when the task runs, not when it was posted.
                changeCaptureFormat(width, height, ScreenCapture.getOrientation());
            }
        });
    }

    // Blocks until the capture is known to be stopped.
    public void stopCaptureAndBlockUntilStopped() {
        MediaProjectionSource.logD(TAG, "stopCaptureAndBlockUntilStopped()");
        if (surfaceTextureHelper == null) return;

        // Runs ahead of any queued tasks on the helper's handler; releasing the display stops new
        // content reaching the surface.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                surfaceTextureHelper.stopListening();
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                waitForDeviceClosedConditionVariable.open();
            }
        });

        waitForDeviceClosedConditionVariable.block();

        // Cleared only after the stop task has finished, so frames delivered before then still
        // reach the listener.
        videoListener = null;
    }

    private void createVirtualDisplay() {
        if (surfaceTextureHelper == null) return;
        // Sizes the texture buffer to match the virtual display it is about to receive.
        surfaceTextureHelper.setTextureSize(width, height);
        // The display renders into a new Surface wrapping the helper's SurfaceTexture, with no
        // callback or handler.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "WebRTC_ScreenCapture", width, height, VIRTUAL_DISPLAY_DPI, DISPLAY_FLAGS,
                new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
    }

    /**
     * The fields are updated even when no display exists, so a later createVirtualDisplay picks up
     * the new size.
     */
    synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
        MediaProjectionSource.logD(TAG, "changeCaptureFormat, " + width +" x " + height);

        this.width = width;
        this.height = height;
        this.lastOrientation = orientation;

        if (virtualDisplay == null) return;

        if (surfaceTextureHelper == null) return;

        // Releases and recreates the display at the front of the helper's queue, using the width
        // and height just stored.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                virtualDisplay.release();
                createVirtualDisplay();
            }
        });
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Checked on every frame: a change between 0/180 and 90/270 degrees swaps the dimensions,
        // for example 1080x2340 becomes 2340x1080, and rebuilds the display.
        boolean orientation = getOrientation();
        if (orientation != lastOrientation) {
            changeCaptureFormat(this.height, this.width, orientation);
        }

        if (this.videoListener != null)
            this.videoListener.onFrame(frame);
    }

    /**
     * Releases the helper and its thread; the virtual display is released only by stop or a format
     * change, not here.
     */
    public void dispose() {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

}
