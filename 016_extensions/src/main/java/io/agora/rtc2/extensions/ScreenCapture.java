/*
 * Captures the device screen by having a MediaProjection virtual display render into the
 * SurfaceTexture of a TimerSurfaceTextureHelper, which calls back onFrame; each frame is forwarded
 * to an optional VideoSink, either as is or as a texture copy. The constructor fixes the requested
 * size, falling back to the full screen size, and caps it at the real display's pixel count.
 * startCaptureMaybeAsync sizes and creates the display and starts listening. Size and
 * configuration changes run on the helper's handler thread, where changeCaptureFormat either
 * resizes the display or rebuilds both display and helper. stopCaptureAndBlockUntilStopped tears
 * down on that thread and waits; dispose then frees the helper.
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

/**
 * Serves both as the capturer driven through MediaProjectionMgr.IScreenCapture and as the sink the
 * surface texture helper delivers frames to.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture{

    private static final String TAG = "ScreenCapture";
    /**
     * The thread name of ScreenCaturerAndroid.
     */
    private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
    /**
     * Flags are OR-ed together and passed unchanged to every createVirtualDisplay call.
     */
    private static final int DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
    // Default DPI for VirtualDisplay.
    private static final int VIRTUAL_DISPLAY_DPI = 400;
    /**
     * Kept so a rebuilt helper in changeCaptureFormat gets the same smoothing setting as the first
     * one.
     */
    private final boolean smoothCapture;
    /**
     * Fixed at construction; a helper rebuilt by changeCaptureFormat uses this value, not one
     * later set through changeCaptureFrameRate.
     */
    private final int frameRate;
    /**
     * Requested capture size; getVirtualDisplaySize may swap the two sides in place to match the
     * screen's orientation, and pixel-count checks may clamp them to the screen size.
     */
    private volatile int widthParameters;
    private volatile int heightParameters;
    /**
     * Real display size from getRealMetrics, written on the calling thread in
     * changeConfigurationAsync and read by runnables on the helper's handler thread.
     */
    private volatile int widthPixel;
    private volatile int heightPixel;
    /**
     * True when rotation is 0 or 180; it is only read for logging.
     */
    private volatile boolean lastOrientation;
    @Nullable
    private TimerSurfaceTextureHelper surfaceTextureHelper;
    @Nullable
    private VirtualDisplay virtualDisplay;
    @NonNull
    private final MediaProjection mediaProjection;
    /**
     * Opened by the teardown runnable and blocked on by the stopping thread; it is never closed,
     * so it stays open once opened.
     */
    private final ConditionVariable waitForDeviceClosedConditionVariable = new ConditionVariable();
    private boolean enableFrameCopy;
    @Nullable
    private VideoSink videoListener;
    /**
     * Current virtual display size, always a multiple of 4 as produced by getVirtualDisplaySize.
     */
    private int virtualDisplayWidth;
    private int virtualDisplayHeight;
    /**
     * Stays 0 until metrics are read; createVirtualDisplay then falls back to VIRTUAL_DISPLAY_DPI.
     */
    private int densityDpi;
    /**
     * When true, changeCaptureFormat rebuilds the display even where resizing in place is
     * available.
     */
    private boolean restartVirtualDisplay;

    /**
     * Constructs a new Screen Capturer instance.
     *
     * @param width : width of screen to capture
     * @param height : height of screen to capture
     * @param mediaProjection : mediaProjection
     * @param videoListener  : VideoSink
     */
    public ScreenCapture(int width, int height, int frameRate, boolean enableFrameCopy,
                         boolean smoothCapture,boolean restartVirtualDisplay,
                         @NonNull MediaProjection mediaProjection,
                         @Nullable VideoSink videoListener) {
        // A zero or negative width or height selects the full screen size including system bars.
        if (width > 0 && height > 0) {
            this.widthParameters = width;
            this.heightParameters = height;
        } else {
            int sizes[] = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
            this.widthParameters = sizes[0];
            this.heightParameters = sizes[1];
        }
        this.mediaProjection = mediaProjection;
        this.videoListener = videoListener;
        this.lastOrientation = getOrientation();
        this.enableFrameCopy = enableFrameCopy;
        this.restartVirtualDisplay = restartVirtualDisplay;
        this.frameRate = frameRate;
        this.smoothCapture = smoothCapture;
        // The helper is created here, so startCaptureMaybeAsync fails only after dispose has
        // cleared it.
        this.surfaceTextureHelper = TimerSurfaceTextureHelper.create(
                SCREEN_CAPTURER_THREAD_NAME, smoothCapture, EglBaseProvider.instance().getLocalEglBaseContext());
        surfaceTextureHelper.setFrameRate(frameRate);

        Logging.d(TAG, "ScreenCapture width: " + widthParameters + ", height: " + heightParameters +
                ", frame rate:" + frameRate + ", enable frameCopy: " + enableTextureCopy() + ", restartVirtualDisplay: " + restartVirtualDisplay);

        // Metrics must be loaded before the check below; if the window manager or display is
        // missing, widthPixel and heightPixel stay 0 and any positive request is clamped to 0 x 0.
        initDisplayMetrics();
        // Compares areas, not sides: a 1080x1920 request on a 1920x1080 screen passes because both
        // products are 2073600.
        if (widthParameters * heightParameters > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.w(TAG, "ScreenCapture warring, " + width + "x" + height + " size unsupported.");
        }
    }

    /**
     * Reads the default display's real metrics, system bars included, and its density.
     */
    private void initDisplayMetrics() {
        WindowManager wm = (WindowManager)MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (null == wm) return;
        Display dp = wm.getDefaultDisplay();
        if (null == dp) return;
        dp.getRealMetrics(dm);
        widthPixel = dm.widthPixels;
        heightPixel = dm.heightPixels;
        densityDpi  = dm.densityDpi;
        Logging.d(TAG, "initDisplayMetrics widthPixel: " + widthPixel + " , heightPixel: " + heightPixel
         + " , oritation: " + (lastOrientation ? "landscape" : "portrait") + " , densityDpi: " + densityDpi);
    }

    @SuppressLint("ObsoleteSdkInt")
    static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point outPoint = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // include back button bar
                display.getRealSize(outPoint);
                return new int[]{outPoint.x, outPoint.y};

            } else {
                // does not include back button bar
                display.getSize(outPoint);
                return new int[]{outPoint.x, outPoint.y};
            }
        } else {
            return new int[]{display.getWidth(), display.getHeight()};
        }
    }

    /**
     * Returns a Surface.ROTATION_* value for the default display, or 0 when the service or display
     * is unavailable.
     */
    private int getRotationByDM()
    {
        DisplayManager dm = (DisplayManager)MediaProjectionMgr.getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (null == dm) return 0;
        Display dp = dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (null == dp) return 0;
        return dp.getRotation();
    }

    private int getRotationByWM()
    {
        WindowManager wm = (WindowManager)MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) return 0;
        // if API-Level less than 17, use getDefaultDisplay.
        Display dp = wm.getDefaultDisplay();
        if (null == dp) return 0;
        return dp.getRotation();
    }

    /**
     * Yields true for rotations 0 and 180 and false for 90 and 270; any other value falls into the
     * default branch and counts as 0.
     */
    private boolean getOrientation() {
        int rotation = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = getRotationByDM();
            if (rotation < 0) {
                rotation = getRotationByWM();
            }

        } else {
            rotation = getRotationByWM();
        }
        int orientation =0 ;
        switch (rotation) {
            case Surface.ROTATION_0:
            default:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
        }

        return (orientation == 0 || orientation == 180);
    }

    @Override
    public boolean startCaptureMaybeAsync() {
        MediaProjectionSource.logD(TAG,"startCaptureMaybeAsync()");

        if (surfaceTextureHelper == null) {
            return false;
        }
        // Computes the display size from the current request and screen shape before creating it.
        // If creation fails, virtualDisplay stays null but listening still starts and true is
        // returned.
        int sizes[] = getVirtualDisplaySize();
        this.virtualDisplayWidth= sizes[0];
        this.virtualDisplayHeight = sizes[1];
        createVirtualDisplay(surfaceTextureHelper);
        surfaceTextureHelper.startListening(this);
        return true;
    }

    @Override
    public void changeCaptureFrameRate(int frameRate) {
        Logging.d(TAG, "changeCaptureFrameRate frameRate: " + frameRate + ", enable frameCopy: " + enableTextureCopy());
        if (surfaceTextureHelper == null) {
            return;
        }
        surfaceTextureHelper.setFrameRate(frameRate);
    }

    @Override
    public void changeCaptureFormatAsync(final int width, final int height) {
        Logging.d(TAG, "changeCaptureFormatAsync width: " + width + ", height: " + height);
        // Cheap filter on the calling thread; the same equality test is repeated on the handler
        // thread because the parameters may change before the posted task runs.
        if (width<=0 || height <= 0 || (width == widthParameters && height == heightParameters)) {
            return;
        }

        if (surfaceTextureHelper == null) {
            return;
        }

        surfaceTextureHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (width == widthParameters && height == heightParameters) {
                    return;
                }
                changeCaptureFormat(width, height, getOrientation());
            }
        });
    }

    @Override
    public void changeConfigurationAsync(@NonNull final Configuration newConfig) {
        if (surfaceTextureHelper == null) {
            return;
        }

        final boolean orientation = getOrientation();
        WindowManager wm = (WindowManager)MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (null != wm) {
            Display dp = wm.getDefaultDisplay();
            if (null != dp) {
                dp.getRealMetrics(dm);
            }
        }

        Logging.d(TAG, "onConfigurationChanged oritation: " + orientation + " lastOritation: " + lastOrientation
        + " screenWidthDp: " + newConfig.screenWidthDp + " screenHeightDp: " + newConfig.screenHeightDp
        + " widthPixels: " + dm.widthPixels + " heightPixels: " + dm.heightPixels);

        // Density is updated even when the pixel size is unchanged, so the next created display
        // uses it.
        densityDpi = dm.densityDpi;
        if (dm.widthPixels != widthPixel || dm.heightPixels != heightPixel) {
            widthPixel = dm.widthPixels;
            heightPixel = dm.heightPixels;
            Logging.d(TAG, "changeCaptureFormat, swap pixel by metrics: " + widthPixel + " x " + heightPixel);
            surfaceTextureHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    changeCaptureFormat(widthParameters, heightParameters, orientation);
                }
            });
        }
    }

    @Override
    public void stopCaptureAndBlockUntilStopped() {
        MediaProjectionSource.logD(TAG, "stopCaptureAndBlockUntilStopped");
        if (surfaceTextureHelper == null) {
            return;
        }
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
        videoListener = null;
    }


    /**
     * The texture size is set before the display is created so that rendered buffers match the
     * display. A RuntimeException from createVirtualDisplay leaves virtualDisplay null and is only
     * logged.
     */
    private void createVirtualDisplay(TimerSurfaceTextureHelper surfaceTextureHelper) {
        if (surfaceTextureHelper == null) {
            return;
        }
        surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);

        try {
            int virtualDisplayDpi = densityDpi == 0 ? VIRTUAL_DISPLAY_DPI : densityDpi;
            // Create a new virtual display on which we'll render everything to SurfaceTexture.
            virtualDisplay =  mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture",
                    virtualDisplayWidth,
                    virtualDisplayHeight,
                    virtualDisplayDpi, DISPLAY_FLAGS,
                    new Surface(surfaceTextureHelper.getSurfaceTexture()), null /* callback */, null /* callback handler */);
        } catch (RuntimeException e) {
            virtualDisplay =  null;
            Logging.e(TAG, "Invalid media projection: " + e.getMessage());
        }
    }

    /**
     * Synchronized and run from handler-thread tasks. A request larger in area than the screen
     * clamps the parameters to the screen size and returns without touching the display.
     */
    synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
        Logging.d(TAG, "changeCaptureFormat, " + width + " x " + height + " orientation: " + orientation);

        if (width * height > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.d(TAG, "changeCaptureFormat failure, " + width + "x" + height + " size unsupported.");
            return;
        }
        widthParameters = width;
        heightParameters = height;
        lastOrientation = orientation;

        // Before capture starts, only the parameters are stored; startCaptureMaybeAsync later
        // sizes the display from them.
        if (virtualDisplay == null) {
            return;
        }
        if (surfaceTextureHelper == null) {
            return;
        }

        int sizes[] = getVirtualDisplaySize();

        // Returns only when both dimensions are unchanged; a change in just one side still resizes
        // the virtual display.
        if (virtualDisplayWidth == sizes[0] && virtualDisplayHeight == sizes[1]) {
            return;
        }


        virtualDisplayWidth = sizes[0];
        virtualDisplayHeight = sizes[1];

        // From API 34 the display is resized in place; otherwise, or when a restart is requested,
        // the old helper is disposed and a new helper and display are built. Any RuntimeException
        // is logged and leaves the fields as they were set at that point.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                try {
                    // From Android 14 (34) on, resize in place unless a restart is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            !shouldRestartVirtualDisplay()) {
                        Logging.d(TAG, "VirtualDisplay resize, " + virtualDisplayWidth + " x " +
                                virtualDisplayHeight + " , orientation: " + lastOrientation
                                + " , densityDpi: " + densityDpi);
                        // Resizing always passes VIRTUAL_DISPLAY_DPI, not the measured densityDpi.
                        virtualDisplay.resize(virtualDisplayWidth, virtualDisplayHeight, VIRTUAL_DISPLAY_DPI);
                        surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);
                    } else {
                        Logging.d(TAG, "createVirtualDisplay, " + virtualDisplayWidth + " x " +
                                virtualDisplayHeight + " , orientation: " + lastOrientation
                                + " , densityDpi: " + densityDpi);
                        surfaceTextureHelper.stopListening();
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                            virtualDisplay = null;
                        }
                        if (surfaceTextureHelper != null) {
                            surfaceTextureHelper.dispose();
                            surfaceTextureHelper = null;
                        }
                        // The replacement uses the same thread name, smoothing and constructor
                        // frame rate. The display is created on it and listening starts before the
                        // field is reassigned.
                        final TimerSurfaceTextureHelper newTexHelper = TimerSurfaceTextureHelper.create(
                                SCREEN_CAPTURER_THREAD_NAME, smoothCapture, EglBaseProvider.instance().getLocalEglBaseContext());
                        newTexHelper.setFrameRate(frameRate);
                        createVirtualDisplay(newTexHelper);
                        newTexHelper.startListening(ScreenCapture.this);
                        surfaceTextureHelper = newTexHelper;
                    }
                } catch (RuntimeException e) {
                    Logging.e(TAG, "virtualDisplay resize error: " + e.getMessage());
                }
            }
        });
    }

    private boolean shouldRestartVirtualDisplay() {
        return restartVirtualDisplay;
    }

    /**
     * Fits the request's pixel count to the screen's aspect ratio. Example: screen 1080x2400 with
     * request 1280x720 swaps to 720x1280. Then produce = 921600 and inFactor = 0.45. w =
     * sqrt(414720) ≈ 643.99, truncated to 643, rounded up to 644. h = sqrt(2048000) ≈ 1431.08,
     * truncated to 1431, rounded up to 1432. The result is 644x1432.
     */
    private int[] getVirtualDisplaySize()
    {
        // Keep screen-proportion
        if ((widthPixel > heightPixel && widthParameters < heightParameters) ||
                (widthPixel < heightPixel && widthParameters > heightParameters)) {
            // XOR swap of the two fields in place, so the swapped request persists and later
            // equality checks in changeCaptureFormatAsync compare against it.
            widthParameters^=heightParameters;
            heightParameters^=widthParameters;
            widthParameters^=heightParameters;
        }
        // Keep the requested pixel count at the screen's aspect ratio, with both sides aligned to 4.
        int produce = widthParameters * heightParameters;
        double inFactor = (double)widthPixel / (double)heightPixel;
        // Adding 3 and then clearing the low two bits rounds up to the next multiple of 4.
        int w = ((int)Math.sqrt(produce * inFactor) + 3) >> 2 << 2;
        int h = ((int)Math.sqrt(produce / inFactor) + 3) >> 2 << 2;
        return new int[]{w, h};
    }

    private boolean enableTextureCopy()
    {
        return enableFrameCopy;
    }

    @Override
    public void dispose() {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (videoListener == null) {
            return;
        }

        if (!enableTextureCopy()) {
            videoListener.onFrame(frame);
        } else {
            VideoFrame.TextureBuffer textureBuffer = null;
            if (surfaceTextureHelper != null) {
                textureBuffer = surfaceTextureHelper.textureCopy((VideoFrame.TextureBuffer) (frame.getBuffer()));
            }

            if (null == textureBuffer) {
                Logging.w(TAG, "Dropped texture buffer.");
                return;
            }

            if (textureBuffer.getWidth() == 0 || textureBuffer.getHeight() == 0 ) {
                Logging.w(TAG, "Dropped texture buffer. ");
                return;
            }

            VideoFrame outFrame = new VideoFrame(textureBuffer, frame.getRotation(), frame.getTimestampNs());
            videoListener.onFrame(outFrame);
            outFrame.release();
        }
    }
}
