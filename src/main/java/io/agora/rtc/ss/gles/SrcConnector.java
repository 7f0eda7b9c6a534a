package io.agora.rtc.ss.gles;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sending end of a frame connection: what it sends reaches every connected sink.
 */
public class SrcConnector<T> {
    private final List<SinkConnector<T>> mSinks = new CopyOnWriteArrayList<>();

    public void connect(SinkConnector<T> sink) {
        mSinks.add(sink);
    }

    public void disconnect() {
        mSinks.clear();
    }

    public void onFormatChanged(Object format) {
        for (SinkConnector<T> sink : mSinks) {
            sink.onFormatChanged(format);
        }
    }

    public void onFrameAvailable(T frame, ByteBuffer byteBuffer) {
        for (SinkConnector<T> sink : mSinks) {
            sink.onFrameAvailable(frame, byteBuffer);
        }
    }
}
