package io.agora.rtc.ss.gles;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the screen sharing GL renderer (its EGL context and offscreen surface draw nothing
 * here): the GL thread. init starts it and tells the listeners it is ready and of the offscreen
 * size, update tells them of a new size, requestRender has them draw a frame, quit tells them of
 * the release and ends the thread. All of it runs on the GL thread, in the order asked.
 */
public class GLRender {
    public interface GLRenderListener {
        void onReady();

        void onSizeChanged(int width, int height);

        void onDrawFrame();

        void onReleased();
    }

    private final List<GLRenderListener> mListeners = new CopyOnWriteArrayList<>();
    private HandlerThread mThread;
    private Handler mHandler;

    public void addListener(GLRenderListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(GLRenderListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The GL thread's handler; null before init and after quit.
     */
    public synchronized Handler getHandler() {
        return mHandler;
    }

    public synchronized void init(int width, int height) {
        if (mThread == null) {
            mThread = new HandlerThread("GLRender");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (GLRenderListener listener : mListeners) {
                        listener.onReady();
                    }
                }
            });
        }
        update(width, height);
    }

    public synchronized void update(final int width, final int height) {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderListener listener : mListeners) {
                    listener.onSizeChanged(width, height);
                }
            }
        });
    }

    public synchronized void requestRender() {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderListener listener : mListeners) {
                    listener.onDrawFrame();
                }
            }
        });
    }

    public synchronized void quit() {
        if (mThread == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderListener listener : mListeners) {
                    listener.onReleased();
                }
            }
        });
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }
}
