package io.agora.rtc.ss.gles;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The receiving end of a frame connection: told of format changes and handed each frame, with a
 * CPU copy of its pixels when there is one (null for a texture-only frame).
 */
public abstract class SinkConnector<T> {
    public abstract void onFormatChanged(Object format);

    public abstract void onFrameAvailable(T frame, ByteBuffer byteBuffer);

    public abstract void setSurface(Surface surface);
}
