/*
 * Captures the device screen through a MediaProjection virtual display that draws into a
 * SurfaceTexture owned by a TimerSurfaceTextureHelper, and passes each frame to an optional
 * VideoSink, either as is or as a texture copy. The constructor checks the requested size against
 * the real screen size, and startCaptureMaybeAsync creates the display and starts listening, after
 * which frames arrive in onFrame. Size, frame rate and configuration changes run on the helper's
 * handler thread, where changeCaptureFormat works out a size with the screen's shape and resizes
 * or recreates the display with a new helper. stopCaptureAndBlockUntilStopped tears the display
 * down on that thread and waits, and dispose releases the helper.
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
 * Acts as the VideoSink that the texture helper delivers frames to, and as the capture control
 * that MediaProjectionMgr drives.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements VideoSink, MediaProjectionMgr.IScreenCapture {
    private static final String TAG = "ScreenCapture";
    private static final String SCREEN_CAPTURER_THREAD_NAME = "ScreenCapturerThread";
    /**
     * Flags passed to every createVirtualDisplay call: a public presentation display.
     */
    private static final int DISPLAY_FLAGS =
        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
    /**
     * Fallback density used when densityDpi is 0. Resize on API 34 and above always passes this
     * value instead of the measured density.
     */
    private static final int VIRTUAL_DISPLAY_DPI = 400;
    /**
     * smoothCapture and frameRate are given to every texture helper this class creates, including
     * the replacements made in changeCaptureFormat.
     */
    private final boolean smoothCapture;
    private final int frameRate;
    /**
     * Requested capture size. It may be clamped to the screen size and swapped in place by
     * getVirtualDisplaySize to match the screen's orientation. It is written on caller threads and
     * read on the handler thread.
     */
    private volatile int widthParameters;
    private volatile int heightParameters;
    /**
     * Real screen size in pixels for the current rotation. It serves as the upper bound on capture
     * area and as the aspect ratio for the virtual display. It is updated by
     * changeConfigurationAsync.
     */
    private volatile int widthPixel;
    private volatile int heightPixel;
    /**
     * Holds the result of getOrientation at construction or at the last accepted
     * changeCaptureFormat. In this class it is only read for logging.
     */
    private volatile boolean lastOrientation;

    @Nullable private TimerSurfaceTextureHelper surfaceTextureHelper;
    @Nullable private VirtualDisplay virtualDisplay; 
    @NonNull private final MediaProjection mediaProjection;
    /**
     * Opened on the handler thread once the display is released. Nothing in this class closes it
     * again, so after the first stop, a later block() returns at once.
     */
    private final ConditionVariable waitForDeviceClosedConditionVariable = new ConditionVariable();
    private boolean enableFrameCopy;

    @Nullable private VideoSink videoListener;

    /**
     * Size last computed by getVirtualDisplaySize, which is always a multiple of 4.
     * changeCaptureFormat compares against it to skip work when nothing changed.
     */
    private int virtualDisplayWidth;
    private int virtualDisplayHeight;
    /**
     * Density taken from the display metrics. A value of 0 makes createVirtualDisplay fall back to
     * VIRTUAL_DISPLAY_DPI.
     */
    private int densityDpi;
    /**
     * Asks for the display to be recreated instead of resized. It is only honoured below API 34,
     * as shouldRestartVirtualDisplay shows.
     */
    private boolean restartVirtualDisplay;

    public ScreenCapture(int width, int height, int frameRate, boolean frameCopy, 
            boolean smoothCapture, boolean restartVirtualDisplay,
            @NonNull MediaProjection mediaProjection, @Nullable VideoSink videoListener) {
        // A zero or negative value on either side makes the capture use the full screen size
        // instead.
        if (width > 0 && height > 0) {
            widthParameters = width;
            heightParameters = height;
        } else {
            int[] size = getScreenSizeInlcudingTopBottomBar(MediaProjectionMgr.getContext());
            widthParameters = size[0];
            heightParameters = size[1];
        }
        this.mediaProjection = mediaProjection;
        this.videoListener = videoListener;
        this.lastOrientation = getOrientation();
        this.enableFrameCopy = frameCopy;
        this.restartVirtualDisplay = restartVirtualDisplay;
        this.frameRate = frameRate;
        this.smoothCapture = smoothCapture;
        // The helper owns the handler thread that every asynchronous change and the stop sequence
        // run on.
        this.surfaceTextureHelper =
            TimerSurfaceTextureHelper.create(
                    SCREEN_CAPTURER_THREAD_NAME, smoothCapture, EglBaseProvider.instance().getLocalEglBaseContext());
        this.surfaceTextureHelper.setFrameRate(this.frameRate);
        Logging.i(TAG, "ScreenCapture width: " + widthParameters + ", height: " + heightParameters
            + ", frame rate:" + frameRate + ", enable frameCopy: " + enableTextureCopy()
            + ", restartVirtualDisplay: " + restartVirtualDisplay);
        initDisplayMetrics();

        // Only total pixel area is checked, not each side. For example, 3000x500 passes on a
        // 1080x2400 screen because 1,500,000 < 2,592,000. getVirtualDisplaySize later reshapes the
        // area to the screen's aspect ratio.
        if (widthParameters * heightParameters > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.w(TAG,
                "ScreenCapture warring, " + width + "x" + height + " size unsupported.");
        }
    }

    private void initDisplayMetrics() {
        WindowManager manager = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (null == manager) return;
        Display display = manager.getDefaultDisplay();
        if (null == display)  return;
        // getRealMetrics includes system bars, so the bound is the whole panel rather than the app
        // window.
        display.getRealMetrics(metrics);
        widthPixel = metrics.widthPixels;
        heightPixel = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        Logging.i(TAG, "initDisplayMetrics widthPixel: " + widthPixel
            + " , heightPixel: " + heightPixel + " , oritation: "
                + (lastOrientation ? "landscape" : "portrait")
                + " , densityDpi: " + densityDpi);
    }

    @SuppressLint("ObsoleteSdkInt")
    static int[] getScreenSizeInlcudingTopBottomBar(Context context) {
        int x, y;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display screenDisplay = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point sizeScreen = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                screenDisplay.getRealSize(sizeScreen);
                x = sizeScreen.x;
                y = sizeScreen.y;
            } else {
                screenDisplay.getSize(sizeScreen);
                x = sizeScreen.x;
                y = sizeScreen.y;
            }
        } else {
            x = screenDisplay.getWidth();
            y = screenDisplay.getHeight();
        }
        int[] retSize = new int[2];
        retSize[0] = x;
        retSize[1] = y;
        return retSize;
    }

    private int getRotationByDM(){
        DisplayManager manager = (DisplayManager) MediaProjectionMgr.getContext().getSystemService(Context.DISPLAY_SERVICE);
        // Falls back to rotation 0 when the service or default display is unavailable.
        if (null == manager) return 0;
        Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
        if (null == display)  return 0;
        return display.getRotation();
    }

    private int getRotationByWM(){
        WindowManager manager = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (null == manager) return 0;
        Display display = manager.getDefaultDisplay();
        if (null == display)  return 0;
        return display.getRotation();
    }

    /**
     * Returns true for rotation 0 or 180 and false for 90 or 270. Any other value is treated as 0.
     */
    private boolean getOrientation() {
        int rotation = Surface.ROTATION_0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = getRotationByDM();
            if (rotation < 0) rotation = getRotationByWM();
        } else {
            rotation = getRotationByWM();
        }

        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degree = 0;
                break;
        }
        return (degree == 0 || degree == 180) ? true : false;
    }

    @Override
    public boolean startCaptureMaybeAsync() {
        MediaProjectionSource.logD(TAG, "startCaptureMaybeAsync()");
        if (surfaceTextureHelper == null) {
            return false;
        }

        // The size is stored before createVirtualDisplay because that method reads the fields for
        // both the texture size and the display size.
        int[] size = getVirtualDisplaySize();
        virtualDisplayWidth = size[0];
        virtualDisplayHeight = size[1];
        createVirtualDisplay(surfaceTextureHelper);
        // Registers this object as the sink, so frames start reaching onFrame from here on.
        surfaceTextureHelper.startListening(this);
        return true;
    }

    @Override
    public void changeCaptureFrameRate(int frameRate) {
        Logging.i(TAG,
                "changeCaptureFrameRate frameRate: " + frameRate + ", enable frameCopy: " + enableTextureCopy());
        if (surfaceTextureHelper == null) {
            return;
        }
        // Only the current helper changes. The final frameRate field keeps the constructor's
        // value, so a helper rebuilt by changeCaptureFormat goes back to that rate.
        surfaceTextureHelper.setFrameRate(frameRate);
    }

    @Override
    public void changeCaptureFormatAsync(final int width, final int height) {
        Logging.i(TAG, "changeCaptureFormatAsync width: "  + width
            + ", height: " + height);
        if (width <= 0 || height <= 0) return;
        if (width == widthParameters && height == heightParameters) {
            return;
        }
        if (surfaceTextureHelper == null) {
            return;
        }
        // The same check is repeated on the handler thread because another change may have updated
        // the parameters between posting and running.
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
    public void changeConfigurationAsync(@NonNull Configuration newConfig) {
        if (surfaceTextureHelper == null) {
            return;
        }

        // Metrics stay all zero if the window service or display is missing. In that case
        // densityDpi becomes 0 and the fallback density applies later.
        final boolean orientation = getOrientation();
        WindowManager manager = (WindowManager) MediaProjectionMgr.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (null != manager) {
            Display display = manager.getDefaultDisplay();
            if (null != display)  display.getRealMetrics(metrics);
        }
        Logging.i(TAG, "onConfigurationChanged oritation: " + orientation
            + " lastOritation: " + lastOrientation + " screenWidthDp: " + newConfig.screenWidthDp
            + " screenHeightDp: " + newConfig.screenHeightDp
            + " widthPixels: " + metrics.widthPixels
            + " heightPixels: " + metrics.heightPixels);

        densityDpi = metrics.densityDpi;

        // A rotation swaps the pixel dimensions. The current parameters are then reprocessed so
        // getVirtualDisplaySize can swap them to match and recompute the display size.
        if (metrics.widthPixels != widthPixel || metrics.heightPixels != heightPixel) {
            widthPixel = metrics.widthPixels;
            heightPixel = metrics.heightPixels;
            Logging.i(TAG, "changeCaptureFormat, swap pixel by metrics: " + widthPixel + " x " + heightPixel);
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
        // Stopping, releasing the display and opening the condition variable happen on the handler
        // thread. This puts them in order with any pending format change posted there.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable()
                                                 {
                                                     @Override public void run() {
                                                         surfaceTextureHelper.stopListening();
                                                         if (virtualDisplay != null) {
                                                             virtualDisplay.release();
                                                             virtualDisplay = null;
                                                         }
                                                         waitForDeviceClosedConditionVariable.open();
                                                     }});
        waitForDeviceClosedConditionVariable.block();
        // Clearing the listener makes onFrame drop any frame that still arrives.
        videoListener = null;
    }

    private void createVirtualDisplay(TimerSurfaceTextureHelper surfaceTextureHelper) {
        if (surfaceTextureHelper == null) {
            return;
        }
        // The texture size must equal the display size so the frames are not scaled.
        surfaceTextureHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);
        try {
            int virtualDisplayDpi = densityDpi == 0 ? VIRTUAL_DISPLAY_DPI : densityDpi;
            // The helper's SurfaceTexture is wrapped in a new Surface. No callback or handler is
            // registered.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "WebRTC_ScreenCapture", virtualDisplayWidth, virtualDisplayHeight, virtualDisplayDpi, DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
        } catch (RuntimeException e) {
            // On failure the display stays null. changeCaptureFormat then only stores the new
            // parameters, and no frames are produced.
            virtualDisplay = null;
            Logging.e(TAG, "Invalid media projection: " + e.getMessage());
        }
    }

    /**
     * This runs on the handler thread when posted, and it is synchronized against concurrent
     * callers. Oversized requests are rejected by clamping the parameters to the screen size
     * without touching the display.
     */
    synchronized void changeCaptureFormat(int width, int height, boolean orientation) {
        Logging.i(TAG, "changeCaptureFormat, " + width + " x "
                + height + " orientation: " + orientation);
        if (width * height > widthPixel * heightPixel) {
            widthParameters = widthPixel;
            heightParameters = heightPixel;
            Logging.i(TAG,
                "changeCaptureFormat failure, " + width + "x" + height + " size unsupported.");
            return;
        }
        widthParameters = width;
        heightParameters = height;
        lastOrientation = orientation;

        // Without a display or helper, only the parameters are stored, and they take effect on the
        // next start.
        if (virtualDisplay == null) {
            return;
        }
        if (surfaceTextureHelper == null) {
            return;
        }

        int[] size = getVirtualDisplaySize();
        // Returns early only when both dimensions are unchanged; a change in just one side still
        // resizes the virtual display.
        if (virtualDisplayWidth == size[0] && virtualDisplayHeight == size[1]) {
            return;
        }

        virtualDisplayWidth = size[0];
        virtualDisplayHeight = size[1];

        // Replace the texture helper and either resize the virtual display or recreate it.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != surfaceTextureHelper) {
                        surfaceTextureHelper.stopListening();
                        surfaceTextureHelper.dispose();
                        surfaceTextureHelper = null;
                    }
                    // shouldRestartVirtualDisplay always returns false on API 34+, so 34+ always
                    // resizes in place and older versions always release and recreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && !shouldRestartVirtualDisplay()) {
                        Logging.i(TAG, "VirtualDisplay resize, "
                            + virtualDisplayWidth + " x " + virtualDisplayHeight
                            + " , orientation: " + lastOrientation
                            + " , densityDpi: " + densityDpi);
                        // The surface is detached before resizing because the helper that owned it
                        // was just disposed.
                        virtualDisplay.setSurface(null);
                        virtualDisplay.resize(virtualDisplayWidth, virtualDisplayHeight, VIRTUAL_DISPLAY_DPI);
                    } else {
                        Logging.i(TAG, "createVirtualDisplay, "
                                + virtualDisplayWidth + " x " + virtualDisplayHeight
                                + " , orientation: " + lastOrientation
                                + " , densityDpi: " + densityDpi);
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }

                    TimerSurfaceTextureHelper surfaceHelper =
                            TimerSurfaceTextureHelper.create(
                                    SCREEN_CAPTURER_THREAD_NAME, smoothCapture, EglBaseProvider.instance().getLocalEglBaseContext());
                    surfaceHelper.setFrameRate(frameRate);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && !shouldRestartVirtualDisplay()) {
                        surfaceHelper.setTextureSize(virtualDisplayWidth, virtualDisplayHeight);
                        virtualDisplay.setSurface(new Surface(surfaceHelper.getSurfaceTexture()));
                    } else {
                        // createVirtualDisplay sets the texture size itself and reads the already
                        // updated virtualDisplayWidth/Height.
                        createVirtualDisplay(surfaceHelper);
                    }
                    // The field is assigned only after the new helper is listening. On a
                    // RuntimeException it stays null, and later calls return early.
                    surfaceHelper.startListening(ScreenCapture.this);
                    surfaceTextureHelper = surfaceHelper;
                } catch (RuntimeException e) {
                    Logging.e(TAG, "virtualDisplay resize error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * This logs a warning on every call made on API 34 or above.
     */
    private boolean shouldRestartVirtualDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Logging.w(TAG, "restartVirtualDisplay inappropriate, device version over 34.");
            return false;
        }
        return restartVirtualDisplay;
    }

    private int[] getVirtualDisplaySize() {
        // Swap the size by device orientation.
        if ((widthPixel > heightPixel && widthParameters < heightParameters)
            || (widthPixel < heightPixel && widthParameters > heightParameters)) {
            widthParameters ^= heightParameters;
            heightParameters ^= widthParameters;
            widthParameters ^= heightParameters;
        }

        // Keeps the requested area but uses the screen's aspect ratio, then rounds each side up to
        // a multiple of 4. For example, with 1280x720 on a 1080x2400 screen, the sides are swapped
        // to 720x1280, giving an area of 921600 and a ratio of 0.45. Then w is sqrt(414720) = 643,
        // rounded up to 644, and h is sqrt(2048000) = 1431, rounded up to 1432.
        final int target_product = widthParameters * heightParameters;
        double source_fraction = (double) widthPixel / heightPixel;
        int w = (int) Math.sqrt(target_product * source_fraction) + 3 >> 2 << 2; // & ~3
        int h = (int) Math.sqrt(target_product / source_fraction) + 3 >> 2 << 2; // & ~3
        return new int[]{w, h};
    }

    private boolean enableTextureCopy() {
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
        // Without copying, the incoming frame goes straight to the listener.
        if (!enableTextureCopy()) {
            videoListener.onFrame(frame);
        } else {
            VideoFrame.TextureBuffer textureBuffer = null;
            if (surfaceTextureHelper != null) {
                // The cast relies on frames from the surface texture helper carrying texture
                // buffers.
                textureBuffer =
                        surfaceTextureHelper.textureCopy((VideoFrame.TextureBuffer) frame.getBuffer());
            }
            if (null == textureBuffer) {
                Logging.w(TAG, "Dropped texture buffer.");
                return;
            }
            // A copy with zero size is dropped rather than forwarded.
            if (textureBuffer.getWidth() == 0 || textureBuffer.getHeight() == 0) {
                Logging.w(TAG, "Dropped texture buffer. ");
                return;
            }
            VideoFrame copyVideoFrame =
                    new VideoFrame(textureBuffer, frame.getRotation(), frame.getTimestampNs());
            videoListener.onFrame(copyVideoFrame);
            // This class releases its own reference once the listener returns.
            copyVideoFrame.release();
        }
    }
}
