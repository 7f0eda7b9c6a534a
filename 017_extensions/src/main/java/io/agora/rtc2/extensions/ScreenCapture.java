/*
 * Captures the device screen through a MediaProjection virtual display that draws into a
 * timer-driven surface texture, and hands each frame to an optional video sink. The constructor
 * settles the requested output size against the real display size. startCaptureMaybeAsync builds
 * the virtual display and starts listening for frames. Size and configuration changes are posted
 * to the helper's handler thread, which releases and rebuilds the virtual display.
 * stopCaptureAndBlockUntilStopped waits for teardown on that thread before clearing the sink, and
 * dispose frees the helper.
 */
package io.agora.rtc2.extensions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.agora.base.VideoFrame;
import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;
import io.agora.base.internal.video.TimerSurfaceTextureHelper;
import io.agora.base.internal.video.VideoSink;
import io.agora.rtc2.gl.EglBaseProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture {
    private static final String TAG = "ScreenCapture";

    private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
    /**
     * Public and presentation flags, combined, passed to every virtual display created below.
     */
    private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
    /**
     * Fixed density handed to createVirtualDisplay whatever the real screen density is.
     */
    private static final int VIRTUAL_DISPLAY_DPI = 400;
    /**
     * Frame rate at or above which frames are copied before delivery even when copying was not
     * requested; see enableTextureCopy.
     */
    private static final int FLOOR_OF_FRAME_COPY = 30;
    /**
     * Requested output size. It can be clamped to the display area, swapped to match the display's
     * orientation, or replaced through changeCaptureFormat.
     */
    private volatile int widthParameters;
    private volatile int heightParameters;
    /**
     * Real display size in pixels, system bars included, from getRealMetrics. It is updated when a
     * configuration change reports a new size.
     */
    private volatile int widthPixel;
    private volatile int heightPixel;
    /**
     * True when the display rotation is 0 or 180 degrees. It is only stored and logged.
     */
    private volatile boolean lastOrientation;
    private boolean enableFrameCopy;

    @Nullable
    private VideoSink videoListener;

    @Nullable
    private TimerSurfaceTextureHelper surfaceTextureHelper;
    @Nullable
    private VirtualDisplay virtualDisplay;

    @NonNull
    private final MediaProjection mediaProjection;

    private int frameRate;

    /**
     * Opened on the helper thread once teardown is done; stopCaptureAndBlockUntilStopped blocks on
     * it.
     */
    private final ConditionVariable waitForDeviceClosedConditionVariable = new ConditionVariable();

    public ScreenCapture(int width, int height, int frameRate, boolean enableFrameCopy, @NonNull MediaProjection mp, @Nullable VideoSink videoListener) {
        // A zero or negative dimension means capture at the full screen size.
        if (width > 0 && height > 0) {
            widthParameters = width;
            heightParameters = height;
        } else {
            int[] res = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
            widthParameters = res[0];
            heightParameters = res[1];
        }
        this.mediaProjection = mp;
        this.videoListener = videoListener;
        this.lastOrientation = getOrientation();
        this.enableFrameCopy = enableFrameCopy;
        this.frameRate = frameRate;

        // The helper's thread serves every runnable posted below, and its texture is shared
        // through the local EGL context.
        this.surfaceTextureHelper = TimerSurfaceTextureHelper.create(SCREEN_CAPTURER_THREAD_NAME, EglBaseProvider.instance().getLocalEglBaseContext());
        surfaceTextureHelper.setFrameRate(frameRate);

        Logging.d(TAG, "ScreenCapture width: " + widthParameters + ", height: " + heightParameters + ", frame rate:" + frameRate + ", enable frameCopy: " + enableTextureCopy());
        // This must run before the clamp below, which compares against the pixel fields it fills.
        initDisplayMetrics();

        // Areas are compared, not sides. On a 1080x2340 screen (2,527,200 px), 1920x1080
        // (2,073,600) passes and later swaps to 1080x1920. 1440x2560 (3,686,400) falls back to
        // 1080x2340.
        if (widthParameters * heightParameters > this.widthPixel * this.heightPixel) {
            widthParameters = this.widthPixel;
            heightParameters = this.heightPixel;
            Logging.w(TAG, "ScreenCapture warring, " + width + "x" + height + " size unsupported.");
        }
    }

    /**
     * Leaves both pixel fields at 0 when the window service or default display is missing.
     */
    private void initDisplayMetrics() {
        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (null == wm)
            return;
        Display display = wm.getDefaultDisplay();
        if (null == display)
            return;
        display.getRealMetrics(displayMetrics);

        widthPixel = displayMetrics.widthPixels;
        heightPixel = displayMetrics.heightPixels;
        Logging.d(TAG, "initDisplayMetrics widthPixel: " + widthPixel + " , heightPixel: " + heightPixel + " , oritation: " + (lastOrientation ? "landscape" : "portrait"));
    }

    /**
     * Uses the newest available call: getRealSize from API 17, which includes system bars, getSize
     * on API 13 to 16, and getWidth/getHeight before that.
     */
    @SuppressLint("ObsoleteSdkInt")
    static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
        int width;
        int height;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point outPoint = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(outPoint);
                width = outPoint.x;
                height = outPoint.y;
            } else {
                display.getSize(outPoint);
                width = outPoint.x;
                height = outPoint.y;
            }
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        return new int[]{width, height};
    }

    /**
     * Returns 0, which is ROTATION_0, when the display service or default display is unavailable.
     */
    private int getRotationByDM() {
        DisplayManager dm = (DisplayManager) MediaProjectionMgr.getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (null == dm)
            return 0;
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (null == display)
            return 0;
        return display.getRotation();
    }

    private int getRotationByWM() {
        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (null == wm)
            return 0;
        Display display = wm.getDefaultDisplay();
        if (null == display)
            return 0;
        return display.getRotation();
    }

    /**
     * Reads the default display's rotation and reports true for 0 or 180 degrees.
     */
    private boolean getOrientation() {
        int rotation;
        int degrees = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = getRotationByDM();
            if (rotation < 0)
                rotation = getRotationByWM();
        } else {
            rotation = getRotationByWM();
        }


        // A value outside the four constants leaves degrees at 0, so it also yields true.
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
        }

        return degrees == 0 || degrees == 180;
    }

    /**
     * 用来确定VideoSource返回值
     */
    @Override
    public boolean startCaptureMaybeAsync() {
        MediaProjectionSource.logD(TAG, "startCaptureMaybeAsync()");
        // Once dispose has cleared the helper, capture cannot start and false is returned.
        if (surfaceTextureHelper == null) {
            return false;
        }
        // The virtual display is built on the caller's thread before frames are listened for.
        createVirtualDisplay();
        surfaceTextureHelper.startListening(this);
        return true;
    }

    /**
     * 修改capture的帧率
     */
    @Override
    public void changeCaptureFrameRate(int frameRate) {
        Logging.d(TAG, "changeCaptureFrameRate frameRate: " + frameRate + ", enable frameCopy: " + enableTextureCopy());
        if (surfaceTextureHelper == null) {
            return;
        }
        // The rate also feeds enableTextureCopy, so moving across 30 switches onFrame between
        // pass-through and copying.
        this.frameRate = frameRate;
        surfaceTextureHelper.setFrameRate(frameRate);
    }

    /**
     * 修改视频的大小
     *
     * @param width  视频的宽
     * @param height 视频的高
     */
    @Override
    public void changeCaptureFormatAsync(final int width, final int height) {
        Logging.d(TAG, "changeCaptureFormatAsync width: " + width + ", height: " + height);
        // Non-positive or unchanged sizes are ignored before anything is posted.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width == widthParameters && height == heightParameters) {
            return;
        }
        if (surfaceTextureHelper == null) {
            return;
        }
        // Checked again on the handler thread, because an earlier posted change may already have
        // applied this size.
        surfaceTextureHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (width == widthParameters && height == heightParameters) {
                    return;
                }
                // Orientation is read when the runnable runs, not when it was posted.
                changeCaptureFormat(width, height, getOrientation());
            }
        });
    }

    /**
     * 屏幕配置改变时，若屏幕的大小改变则重新设置视频大小
     *
     * @param newConfig 屏幕的新的配置信息
     */
    @Override
    public void changeConfigurationAsync(@NonNull Configuration newConfig) {
        Logging.d(TAG, "onConfigurationChanged oritation: " + newConfig.orientation);
        if (surfaceTextureHelper == null) {
            return;
        }
        // Read on the calling thread before posting, unlike changeCaptureFormatAsync.
        final boolean orientation = getOrientation();

        WindowManager wm = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (null != wm) {
            Display display = wm.getDefaultDisplay();
            if (null != display) {
                display.getRealMetrics(displayMetrics);
            }
        }

        // Uses getRealMetrics, as initDisplayMetrics does, so the system bars count in both. The
        // capture is rebuilt only when the reported pixel size changes. An orientation change
        // alone, with the same size, does nothing.
        if (displayMetrics.widthPixels != widthPixel || displayMetrics.heightPixels != heightPixel) {
            widthPixel = displayMetrics.widthPixels;
            heightPixel = displayMetrics.heightPixels;
            // Re-applies the current requested size. The new pixel size changes the area clamp and
            // the swap and aspect ratio worked out in createVirtualDisplay.
            surfaceTextureHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    changeCaptureFormat(widthParameters, heightParameters, orientation);
                }
            });
        }
    }

    /**
     * 停止屏幕的录制，这里会确定停止录制动作结束后该函数才return
     */
    @Override
    public void stopCaptureAndBlockUntilStopped() {
        MediaProjectionSource.logD(TAG, "stopCaptureAndBlockUntilStopped");
        if (surfaceTextureHelper == null) {
            return;
        }
        // Teardown runs on the helper's handler thread. The block below returns only after that
        // runnable has opened the condition variable.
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
        // Cleared after teardown, so any later frame is dropped at the top of onFrame.
        videoListener = null;
    }

    /**
     * Called from startCaptureMaybeAsync on the caller's thread and from changeCaptureFormat's
     * runnable on the helper thread. Each call reads the shared size fields.
     */
    private void createVirtualDisplay() {
        if (surfaceTextureHelper == null) {
            return;
        }
        // Swaps the requested sides, with XOR, when their orientation differs from the display's.
        // On a 2340x1080 display, 720x1280 becomes 1280x720.
        if (widthPixel > heightPixel && widthParameters < heightParameters
                || widthPixel < heightPixel && widthParameters > heightParameters) {
            widthParameters ^= heightParameters;
            heightParameters ^= widthParameters;
            widthParameters ^= heightParameters;
        }

        int w, h;
        // Keeps the display's aspect ratio and makes both sides at least the requested ones.
        // Display 1080x2340 with 720x1280 gives 720 by (int)(2.1667*720)=1560. With 720x1600, the
        // requested box is taller, so (int)(1600/2340*1080)=738 by 1600.
        if ((float) heightPixel / (float) widthPixel > (float) heightParameters / (float) widthParameters) {
            w = widthParameters;
            h = (int) ((float) heightPixel / (float) widthPixel * (float) widthParameters);
        } else {
            w = (int) ((float) heightParameters / (float) heightPixel * (float) widthPixel);
            h = heightParameters;
        }
        Logging.d(TAG, "createVirtualDisplay, " + w + " x " + h + " orientation: " + lastOrientation);
        // Sized before the virtual display is created, so its surface buffers match the display
        // size.
        surfaceTextureHelper.setTextureSize(w, h);

        // Draws into a new Surface wrapping the helper's SurfaceTexture, with no callback or
        // handler.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", w, h,
                VIRTUAL_DISPLAY_DPI, DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
    }

    /**
     * An oversize area stores the full display size and returns. The virtual display already
     * running is not rebuilt.
     */
    synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
        Logging.d(TAG, "changeCaptureFormat, " + width + " x " + height);
        if (width * height > this.widthPixel * this.heightPixel) {
            widthParameters = this.widthPixel;
            heightParameters = this.heightPixel;
            Logging.d(TAG, "changeCaptureFormat failure, " + width + "x" + height + " size unsupported.");
            return;
        }
        widthParameters = width;
        heightParameters = height;
        // Orientation is stored only when the size is accepted.
        lastOrientation = orientation;

        if (virtualDisplay == null) {
            return;
        }
        if (surfaceTextureHelper == null) {
            return;
        }
        // Releases the old display before building the new one, so only one draws into the shared
        // surface. createVirtualDisplay rereads the fields set above.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                virtualDisplay.release();
                createVirtualDisplay();
            }
        });
    }

    /**
     * With the flag off, 15 fps passes frames through and 30 fps copies them.
     */
    private boolean enableTextureCopy() {
        return enableFrameCopy || frameRate >= FLOOR_OF_FRAME_COPY;

    }

    /**
     * Does not stop capture or release the virtual display. Afterwards the start, change and stop
     * methods return early, and onFrame can no longer copy.
     */
    @Override
    public void dispose() {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames delivered by the helper are dropped when no sink is set, including after a stop.
        if (videoListener == null) {
            return;
        }
        if (!enableTextureCopy()) {
            videoListener.onFrame(frame);
        } else {
            VideoFrame.TextureBuffer textureBuffer = null;
            if (surfaceTextureHelper != null) {
                // Assumes the incoming buffer is a texture buffer. With no helper, the copy stays
                // null and the frame is dropped.
                textureBuffer = surfaceTextureHelper.textureCopy((VideoFrame.TextureBuffer) frame.getBuffer());
            }
            if (textureBuffer == null) {
                Logging.w(TAG, "Dropped texture buffer.");
                return;
            }
            if (textureBuffer.getWidth() == 0 || textureBuffer.getHeight() == 0) {
                Logging.w(TAG, "Dropped texture buffer. ");
                return;
            }
            VideoFrame textureFrame = new VideoFrame(textureBuffer, frame.getRotation(), frame.getTimestampNs());
            videoListener.onFrame(textureFrame);
            // Only the copy is released here, after the sink returns. The incoming frame is not
            // released by this method.
            textureFrame.release();
        }
    }
}
