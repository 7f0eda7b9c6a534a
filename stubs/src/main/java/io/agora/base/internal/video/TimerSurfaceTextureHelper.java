package io.agora.base.internal.video;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import io.agora.base.VideoFrame;
import io.agora.base.internal.ThreadUtils;

/**
 * Stand-in for the engine's timer-driven SurfaceTexture helper (no EGL here): it owns a capture
 * thread and a SurfaceTexture on an OES texture. While listening it latches the texture at the set
 * frame rate and passes each frame on to the sink: a texture frame of the set texture size with
 * the texture's transform and the time it was latched. textureCopy gives a frame on a new texture
 * of the same size and transform (the GL copy of the pixels is not done here).
 */
public class TimerSurfaceTextureHelper {
    private static int sNextTextureId = 1;

    private final Handler mHandler;
    private final EglBase.Context mSharedContext;
    private final int mOesTextureId;
    private final SurfaceTexture mSurfaceTexture;
    private volatile int mFrameRate = 15;
    private int mWidth;
    private int mHeight;
    private VideoSink mSink;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mSink == null) {
                return;
            }
            mSurfaceTexture.updateTexImage();
            float[] matrix = new float[16];
            mSurfaceTexture.getTransformMatrix(matrix);
            VideoFrame frame = new VideoFrame(new Texture(mWidth, mHeight, VideoFrame.TextureBuffer.Type.OES,
                    mOesTextureId, matrix), 0, SystemClock.elapsedRealtimeNanos());
            mSink.onFrame(frame);
            frame.release();
            mHandler.postDelayed(this, 1000 / Math.max(1, mFrameRate));
        }
    };

    private TimerSurfaceTextureHelper(Handler handler, EglBase.Context sharedContext) {
        mHandler = handler;
        mSharedContext = sharedContext;
        mOesTextureId = newTextureId();
        mSurfaceTexture = new SurfaceTexture(mOesTextureId);
    }

    /**
     * Smooth capture (frames repeated between screen updates) is how this one works anyway.
     */
    public static TimerSurfaceTextureHelper create(String threadName, boolean smooth, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new TimerSurfaceTextureHelper(new Handler(thread.getLooper()), sharedContext);
    }

    private static synchronized int newTextureId() {
        return sNextTextureId++;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setTextureSize(final int width, final int height) {
        ThreadUtils.invokeAtFrontUninterruptibly(mHandler, new Runnable() {
            @Override
            public void run() {
                mWidth = width;
                mHeight = height;
                mSurfaceTexture.setDefaultBufferSize(width, height);
            }
        });
    }

    public void startListening(final VideoSink sink) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSink = sink;
                mHandler.removeCallbacks(mTick);
                mHandler.post(mTick);
            }
        });
    }

    public void stopListening() {
        ThreadUtils.invokeAtFrontUninterruptibly(mHandler, new Runnable() {
            @Override
            public void run() {
                mSink = null;
                mHandler.removeCallbacks(mTick);
            }
        });
    }

    public void dispose() {
        stopListening();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSurfaceTexture.release();
                mHandler.getLooper().quit();
            }
        });
    }

    public VideoFrame.TextureBuffer textureCopy(VideoFrame.TextureBuffer buffer) {
        return new Texture(buffer.getWidth(), buffer.getHeight(), VideoFrame.TextureBuffer.Type.RGB, newTextureId(),
                buffer.getTransformMatrixArray());
    }

    private class Texture implements VideoFrame.TextureBuffer {
        private final int width;
        private final int height;
        private final Type type;
        private final int id;
        private final float[] matrix;

        Texture(int width, int height, Type type, int id, float[] matrix) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.id = id;
            this.matrix = matrix;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * Reading a texture back needs GL: null, as when a conversion fails.
         */
        @Override
        public VideoFrame.I420Buffer toI420() {
            return null;
        }

        @Override
        public void release() {
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public int getTextureId() {
            return id;
        }

        @Override
        public float[] getTransformMatrixArray() {
            return matrix;
        }

        @Override
        public int getEglContextType() {
            return ContextType.EGL_CONTEXT_14.ordinal();
        }

        @Override
        public EglBase.Context getEglBaseContext() {
            return mSharedContext;
        }
    }
}
