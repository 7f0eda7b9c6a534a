package io.agora.rtc.ss.impl;

import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSource;

/**
 * The video source the engine takes for screen sharing: it keeps the consumer the engine hands it,
 * which the captured screen frames are given to.
 */
public class ScreenCaptureSource implements IVideoSource {
    private final int mContentHint;
    private volatile IVideoFrameConsumer mConsumer;

    public ScreenCaptureSource(int contentHint) {
        mContentHint = contentHint;
    }

    public IVideoFrameConsumer getConsumer() {
        return mConsumer;
    }

    /**
     * 0 none, 1 motion, 2 details.
     */
    public int getContentHint() {
        return mContentHint;
    }

    @Override
    public boolean onInitialize(IVideoFrameConsumer consumer) {
        mConsumer = consumer;
        return true;
    }

    @Override
    public boolean onStart() {
        return true;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDispose() {
        mConsumer = null;
    }
}
