package io.agora.rtc.ss.impl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import io.agora.rtc.ss.gles.GLRender;
import io.agora.rtc.ss.gles.ImgTexFormat;
import io.agora.rtc.ss.gles.ImgTexFrame;
import io.agora.rtc.ss.gles.SrcConnector;

import java.util.concurrent.CountDownLatch;

/**
 * Captures the screen: the media projection mirrors it into a virtual display whose surface feeds
 * a SurfaceTexture on the GL thread. At the target frame rate the texture is latched and handed
 * on as a texture frame of the offscreen size to the connected sinks. The virtual display follows
 * the renderer's offscreen size (a rotation swaps it).
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements GLRender.GLRenderListener {
    private static final String TAG = ScreenCapture.class.getSimpleName();

    public static final int SCREEN_ERROR_SYSTEM_UNSUPPORTED = -1;
    public static final int SCREEN_ERROR_PERMISSION_DENIED = -2;

    public interface OnScreenCaptureListener {
        void onStarted();

        void onError(int err);
    }

    public final SrcConnector<ImgTexFrame> mImgTexSrcConnector = new SrcConnector<>();

    private final GLRender mGLRender;
    private final int mDensityDpi;
    private final MediaProjection mMediaProjection;
    private OnScreenCaptureListener mListener;
    private volatile int mFrameRate = 15;
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private ImgTexFormat mFormat;
    private VirtualDisplay mVirtualDisplay;
    private boolean mStarted;

    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.d(TAG, "media projection stopped");
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            mGLRender.requestRender();
            mGLRender.getHandler().postDelayed(this, 1000 / Math.max(1, mFrameRate));
        }
    };

    public ScreenCapture(Context context, GLRender render, int densityDpi, MediaProjection mediaProjection) {
        mGLRender = render;
        mDensityDpi = densityDpi;
        mMediaProjection = mediaProjection;
        mGLRender.addListener(this);
    }

    public void setTargetFramerate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setOnScreenCaptureListener(OnScreenCaptureListener listener) {
        mListener = listener;
    }

    /**
     * Starts on the GL thread once the renderer has its size; without a projection (consent not
     * given) it reports SCREEN_ERROR_PERMISSION_DENIED.
     */
    public void start() {
        if (mMediaProjection == null) {
            if (mListener != null) {
                mListener.onError(SCREEN_ERROR_PERMISSION_DENIED);
            }
            return;
        }
        mGLRender.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mStarted || mFormat == null) {
                    return;
                }
                mMediaProjection.registerCallback(mProjectionCallback, null);
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture", mFormat.mWidth,
                        mFormat.mHeight, mDensityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        new Surface(mSurfaceTexture), null, null);
                mStarted = true;
                if (mListener != null) {
                    mListener.onStarted();
                }
                mTick.run();
            }
        });
    }

    /**
     * Returns when the virtual display is gone and no more frames come.
     */
    public void stop() {
        final Handler handler = mGLRender.getHandler();
        if (handler == null) {
            return;
        }
        if (handler.getLooper().isCurrentThread()) {
            stopOnGLThread();
            return;
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        if (handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                stopOnGLThread();
                stopped.countDown();
            }
        })) {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopOnGLThread() {
        mStarted = false;
        Handler handler = mGLRender.getHandler();
        if (handler != null) {
            handler.removeCallbacks(mTick);
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            mMediaProjection.unregisterCallback(mProjectionCallback);
        }
    }

    public void release() {
        stop();
        mGLRender.removeListener(this);
        mImgTexSrcConnector.disconnect();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onReady() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        mSurfaceTexture = new SurfaceTexture(mTextureId);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (mSurfaceTexture == null) {
            // made after the renderer was ready
            onReady();
        }
        mFormat = new ImgTexFormat(ImgTexFormat.COLOR_EXTERNAL_OES, width, height);
        mSurfaceTexture.setDefaultBufferSize(width, height);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.resize(width, height, mDensityDpi);
        }
        mImgTexSrcConnector.onFormatChanged(mFormat);
    }

    @Override
    public void onDrawFrame() {
        if (!mStarted) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        float[] matrix = new float[16];
        mSurfaceTexture.getTransformMatrix(matrix);
        mImgTexSrcConnector.onFrameAvailable(new ImgTexFrame(mFormat, mTextureId, matrix, SystemClock.elapsedRealtime()), null);
    }

    @Override
    public void onReleased() {
        stopOnGLThread();
    }
}
