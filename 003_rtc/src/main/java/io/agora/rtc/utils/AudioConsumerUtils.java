/*
 * Buffers 16-bit PCM pushed by a producer and paces it out to the connection as 10 ms frames,
 * timed by the wall clock. pushPcmData appends to a growing ByteBuffer that stays in write mode,
 * so its position is always the number of cached bytes. consume is meant to be polled repeatedly.
 * In direct mode it sends everything cached. Otherwise it waits for a start threshold of frames,
 * sends that as one burst, then sends only as many whole frames as the time since the start
 * allows. The public methods are synchronized because they share the buffer and the three timing
 * fields.
 */
package io.agora.rtc.utils;

import io.agora.rtc.AgoraRtcConn;
import io.agora.rtc.Constants;

import java.nio.ByteBuffer;

public class AudioConsumerUtils {
    /**
     * 开始发送的时候最大缓存18帧(180ms)
     */
    private static final int START_BY_MAX_FRAME_SIZE = 18;
    /**
     * 开始发送的时候需要的缓存最小值(60ms)
     */
    private static final int START_BY_MIN_FRAME_SIZE = 6;
    /**
     * 一帧的时间(ms)
     */
    private static final int INTERVAL_ONE_FRAME = 10;
    /**
     * PCM超过这个时间没有数据重置状态
     */
    private static final int INTERVAL_PCM_INTERRUPT = 200;
    /**
     * 每个采样的字节数
     */
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * AgoraRTCConn 对象
     */
    private AgoraRtcConn conn;
    /**
     * 声道个数
     */
    private final int numOfChannels;
    /**
     * 采样率
     */
    private final int sampleRate;
    /**
     * 每一帧数据大小
     */
    private final int oneFrameSize;
    /**
     * 开始发送的缓存阈值
     */
    private int startCacheDataSize;
    /**
     * 数据buffer
     */
    private ByteBuffer buffer;
    /**
     * 开始发送的时刻戳
     */
    private long startedTimestamp;
    /**
     * 上次发送的时刻戳
     */
    private long lastSendTimestamp;
    /**
     * 已发送的音频帧个数
     */
    private int consumedFrameCount;
    /**
     * 是否直接发送
     */
    private final boolean isDirectSend;

    /**
     * 构造
     *
     * @param conn         AgoraRTCConn
     * @param numOfChannels 声道数
     * @param sampleRate   采样率
     */
    public AudioConsumerUtils(AgoraRtcConn conn, int numOfChannels, int sampleRate) {
        this.conn = conn;
        this.numOfChannels = numOfChannels;
        this.sampleRate = sampleRate;
        // Bytes per 10 ms frame. Mono 16000 Hz gives 1*160*2 = 320; stereo 48000 Hz gives
        // 2*480*2 = 1920; mono 44100 Hz gives 1*441*2 = 882.
        this.oneFrameSize = numOfChannels * (sampleRate * INTERVAL_ONE_FRAME / 1000) * BYTES_PER_SAMPLE;
        // The start threshold is 18 frames, so mono 16000 Hz needs 18*320 = 5760 bytes before the
        // first send, and the buffer starts at 11520 bytes.
        this.startCacheDataSize = oneFrameSize * START_BY_MAX_FRAME_SIZE;
        // buffer初始容量为开始发送缓存阈值的2倍
        this.buffer = ByteBuffer.allocate(startCacheDataSize * 2);
        this.startedTimestamp = 0;
        this.lastSendTimestamp = 0;
        this.consumedFrameCount = 0;
        this.isDirectSend = conn.getCurrentAudioScenario() == 9;      // 音频场景为9时直接发送
    }

    /**
     * 返回一帧数据的大小
     *
     * @return 一帧数据的字节大小
     */
    public int getOneFrameSize() {
        return oneFrameSize;
    }

    /**
     * 返回采样数
     *
     * @param dataSize PCM数据长度
     * @return 采样数
     */
    public int getSamplesPerChannel(int dataSize) {
        // Whole samples per channel in dataSize bytes; for example, 1920 stereo bytes give
        // 1920/(2*2) = 480.
        return dataSize / (BYTES_PER_SAMPLE * numOfChannels);
    }

    /**
     * 插入本地采集音频数据(整数个以10毫秒为单位的连续PCM数据)
     *
     * @param data 音频数据
     */
    public synchronized void pushPcmData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // 非透传场景下，保证拷贝数据为oneFrameSize的整倍
            if (!isDirectSend) {
                // Pads up to the next whole frame with zero bytes, because new Java arrays are
                // zero-filled. With oneFrameSize 320 and 500 bytes in, dataLeft is 180 and the
                // copy is 640 bytes. Direct mode skips this, so its buffer can hold partial
                // frames.
                int dataLeft = data.length % oneFrameSize;
                if (dataLeft != 0) {
                    byte[] newData = new byte[data.length + (oneFrameSize - dataLeft)];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    data = newData;
                }
            }
            if (this.buffer.remaining() < data.length) {
                // 扩大至少一倍，减少扩容次数
                int newCapacity = Math.max(this.buffer.capacity() * 2, this.buffer.position() + data.length);
                ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
                // flip limits the read to the cached bytes. After the put, newBuffer's position
                // equals the old position, so write mode and the cached-byte count carry over.
                this.buffer.flip();
                newBuffer.put(buffer);
                this.buffer = newBuffer;
            }
            this.buffer.put(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消费缓存数据
     *
     * @return 0: 没有可发送的音频数据，音频数据已经全部发送完成
     * -1: buffer或者conn为null
     * -2: 缓存中数据不够开始发送的阈值
     * -3: 缓存中有数据，但当前没有需要发送的完整帧
     * -4: 未知异常(异常已打印日志)
     * >0: 本次send调用发送的帧数
     */
    public synchronized int consume() {
        if (isDirectSend) {
            return directConsume();
        } else {
            return undirectConsume();
        }
    }

    /**
     * Ignores all pacing and drains the whole buffer in one send. The return value rounds partial
     * frames down, so 500 cached bytes with 320-byte frames report 1.
     */
    private int directConsume() {
        if (buffer == null || conn == null) {
            return -1;
        }
        int dataSize = getBufferSize();
        if (dataSize == 0) {
            return 0;
        }
        byte[] data = extractData(dataSize, System.currentTimeMillis());
        return sendPcmData(data);
    }

    private int undirectConsume() {
        if (buffer == null || conn == null) {
            return -1;
        }
        long currentTime = System.currentTimeMillis();

        // 超过200ms没有发送，重置发送状态
        if (startedTimestamp != 0 && currentTime - lastSendTimestamp > INTERVAL_PCM_INTERRUPT) {
            int cacheFrameCount = getBufferSize() / oneFrameSize;
            if (cacheFrameCount < START_BY_MIN_FRAME_SIZE) {
                return -2;
            }
            int maxFrameSize = Math.min(cacheFrameCount, START_BY_MAX_FRAME_SIZE);
            startCacheDataSize = oneFrameSize * maxFrameSize;

            // After this reset the start branch below sends at once, because the cache already
            // meets the recomputed threshold. startCacheDataSize keeps that value for later
            // starts, and clear does not restore it.
            startedTimestamp = 0;
            lastSendTimestamp = 0;
            consumedFrameCount = 0;
        }

        try {
            // 开始发送前，需要缓存多帧数据才开始发送
            if (startedTimestamp == 0) {
                if (getBufferSize() >= startCacheDataSize) {
                    // The first burst (up to 18 frames, 180 ms) goes out at once while
                    // consumedFrameCount stays 0, so the sent audio stays that far ahead of the
                    // clock.
                    startedTimestamp = currentTime;
                    return sendPcmData(extractData(startCacheDataSize, currentTime));
                } else {
                    return -2;
                }
            }

            // 开始发送后，逐个发送10毫秒的音频数据
            long elapsedTime = currentTime - startedTimestamp;
            // A negative elapsed time means the clock went backwards, so the start is rebased onto
            // the last extraction time.
            if (elapsedTime < 0) {
                startedTimestamp = lastSendTimestamp;
                elapsedTime = currentTime - startedTimestamp;
            }
            // Frames due since the start. With 95 ms elapsed, 9 are due; if 6 were consumed, 3 are
            // required, and with 2 whole frames cached, 2 are sent.
            int startedAllFrameCount = (int) (elapsedTime / INTERVAL_ONE_FRAME);
            // Keeps the consumed count from running ahead of the frames due, so requiredFrameCount
            // is never negative.
            if (consumedFrameCount > startedAllFrameCount) {
                consumedFrameCount = startedAllFrameCount;
            }
            int requiredFrameCount = startedAllFrameCount - consumedFrameCount;

            int wantedFrameCount = Math.min(requiredFrameCount, getBufferSize() / oneFrameSize);

            if (wantedFrameCount > 0) {
                int requiredFrameSize = wantedFrameCount * oneFrameSize;
                // Adds the required count, not the sent count. In the example above it becomes 9
                // though only 2 frames went out, so due frames that were not cached are not sent
                // later as a catch-up.
                consumedFrameCount += requiredFrameCount;
                // The int count can wrap negative on a very long run; the schedule then restarts
                // from now.
                if (consumedFrameCount < 0) {
                    // 负数重置时间戳
                    consumedFrameCount = 0;
                    startedTimestamp = currentTime;
                }
                return sendPcmData(extractData(requiredFrameSize, currentTime));
            } else {
                // 没有可发送的完整帧
                if (getBufferSize() <= 0) {
                    // 0 means the cache is empty; -3 means bytes are cached but no whole frame is
                    // due or available.
                    return 0;
                }
                return -3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -4;
        }
    }

    /**
     * flip, get and compact remove the first size bytes and shift the rest to the front, restoring
     * write mode. size must not exceed the cached bytes, or get throws. The timestamp set here
     * drives the 200 ms gap check.
     */
    private byte[] extractData(int size, long currentTime) {
        byte[] data = new byte[size];
        buffer.flip();
        buffer.get(data);
        buffer.compact();
        lastSendTimestamp = currentTime;
        return data;
    }

    private int sendPcmData(byte[] data) {
        if (conn != null && data != null && data.length > 0) {
            conn.pushAudioPcmData(data, sampleRate, numOfChannels);
            // Whole frames sent; 5760 bytes at 320 per frame give 18.
            return data.length / oneFrameSize;
        }
        // The negated ERR_FAILED value is returned when there is nothing to send or no connection.
        return -Constants.ErrorCodeType.ERR_FAILED.getValue();
    }


    /**
     * 当前剩余缓存字节数
     *
     * @return 当前剩余缓存字节数
     */
    private synchronized int getBufferSize() {
        // Valid only because the buffer stays in write mode between calls.
        return buffer.position();
    }

    /**
     * 当前剩余缓存时长
     *
     * @return 当前剩余缓存时长
     */
    public synchronized int getRemainingCacheDurationInMs() {
        // Partial frames round down: 700 bytes at 320 per frame give 2 frames, so 20 ms.
        int cacheFrameCount = getBufferSize() / oneFrameSize;
        return cacheFrameCount * INTERVAL_ONE_FRAME;
    }

    /**
     * Drops cached audio and resets timing, so the next consume waits for the start threshold
     * again.
     */
    public synchronized void clear() {
        if (null != this.buffer) this.buffer.clear();
        startedTimestamp = 0;
        lastSendTimestamp = 0;
        consumedFrameCount = 0;
    }

    /**
     * After this, consume returns -1.
     */
    public synchronized void release() {
        clear();
        buffer = null;
    }
}
