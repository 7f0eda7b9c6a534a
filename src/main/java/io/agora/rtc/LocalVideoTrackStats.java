/*
 * Mutable snapshot of local video track statistics, of the type passed to
 * ILocalUserObserver.onLocalVideoTrackStatistics. It holds stream count and byte totals for major
 * and minor streams, encoded frame count, SSRCs, input, encode and render frame rates, three
 * bitrates, resolution and encoder type. It is built by the fifteen-argument constructor or by the
 * no-argument constructor plus setters, then read through getters. No field is derived from
 * another inside the class.
 */
package io.agora.rtc;

public class LocalVideoTrackStats {
    /**
     * The stream count and the two byte totals are longs while all other counters are ints. Byte
     * totals can therefore pass 2,147,483,647 without wrapping.
     */
    private long numberOfStreams;                   // The number of the video streams sent
    private long bytesMajorStream;                  // The total bytes of the major streams
    private long bytesMinorStream;                  // The total bytes of the minor streams
    /**
     * As an int, this frame total holds up to 2,147,483,647 frames.
     */
    private int framesEncoded;                      // The total number of the encoded video frames
    /**
     * RTP SSRCs are unsigned 32-bit values, so in this int field any SSRC above 2,147,483,647
     * reads as negative. Integer.toUnsignedLong recovers the unsigned number.
     */
    private int ssrcMajorStream;                    // The SSRC of the major streams
    private int ssrcMinorStream;                    // The SSRC of the minor streams
    /**
     * Input, encode and render rates are reported separately. For example, input 30 with encode 24
     * shows 6 fps fewer leaving the encoder than entering it.
     */
    private int inputFrameRate;                     // The input frame rate of the video
    private int encodeFrameRate;                    // The output frame rate of the encoder, fps.
    private int renderFrameRate;                    // The render output frame rate, fps.
    /**
     * The three bitrates are in bits per second: target, actual encoder output, and total sent. As
     * ints they hold up to about 2.1 Gbps.
     */
    private int targetMediaBitrateBps;              // target media bitrate(bps)
    private int mediaBitrateBps;                    // encoder out bitrate
    private int totalBitrateBps;                    // The total bitrate(bps) of the video sent.
    private int width;                              // width of the video
    private int height;                             // Height of the video
    /**
     * A bare int code, with no mapping to encoder names defined in this class.
     */
    private int encoderType;                        // The encoder type

    /**
     * Leaves all counters, rates and sizes at 0 until setters run.
     */
    public LocalVideoTrackStats() {
    }

    /**
     * Parameters follow field order exactly: three longs, then twelve ints. Misordered ints
     * compile without error, and an int passed where a long is expected widens silently.
     */
    public LocalVideoTrackStats(long numberOfStreams, long bytesMajorStream, long bytesMinorStream, int framesEncoded, int ssrcMajorStream, int ssrcMinorStream, int inputFrameRate, int encodeFrameRate, int renderFrameRate, int targetMediaBitrateBps, int mediaBitrateBps, int totalBitrateBps, int width, int height, int encoderType) {
        this.numberOfStreams = numberOfStreams;
        this.bytesMajorStream = bytesMajorStream;
        this.bytesMinorStream = bytesMinorStream;
        this.framesEncoded = framesEncoded;
        this.ssrcMajorStream = ssrcMajorStream;
        this.ssrcMinorStream = ssrcMinorStream;
        this.inputFrameRate = inputFrameRate;
        this.encodeFrameRate = encodeFrameRate;
        this.renderFrameRate = renderFrameRate;
        this.targetMediaBitrateBps = targetMediaBitrateBps;
        this.mediaBitrateBps = mediaBitrateBps;
        this.totalBitrateBps = totalBitrateBps;
        this.width = width;
        this.height = height;
        this.encoderType = encoderType;
    }

    /**
     * The getters and setters below copy primitive values only, so a returned value is unaffected
     * by later changes to this object.
     */
    public long getNumberOfStreams() {
        return numberOfStreams;
    }

    public void setNumberOfStreams(long numberOfStreams) {
        this.numberOfStreams = numberOfStreams;
    }

    public long getBytesMajorStream() {
        return bytesMajorStream;
    }

    public void setBytesMajorStream(long bytesMajorStream) {
        this.bytesMajorStream = bytesMajorStream;
    }

    public long getBytesMinorStream() {
        return bytesMinorStream;
    }

    public void setBytesMinorStream(long bytesMinorStream) {
        this.bytesMinorStream = bytesMinorStream;
    }

    public int getFramesEncoded() {
        return framesEncoded;
    }

    public void setFramesEncoded(int framesEncoded) {
        this.framesEncoded = framesEncoded;
    }

    public int getSsrcMajorStream() {
        return ssrcMajorStream;
    }

    public void setSsrcMajorStream(int ssrcMajorStream) {
        this.ssrcMajorStream = ssrcMajorStream;
    }

    public int getSsrcMinorStream() {
        return ssrcMinorStream;
    }

    public void setSsrcMinorStream(int ssrcMinorStream) {
        this.ssrcMinorStream = ssrcMinorStream;
    }

    public int getInputFrameRate() {
        return inputFrameRate;
    }

    public void setInputFrameRate(int inputFrameRate) {
        this.inputFrameRate = inputFrameRate;
    }

    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }

    public void setEncodeFrameRate(int encodeFrameRate) {
        this.encodeFrameRate = encodeFrameRate;
    }

    public int getRenderFrameRate() {
        return renderFrameRate;
    }

    public void setRenderFrameRate(int renderFrameRate) {
        this.renderFrameRate = renderFrameRate;
    }

    public int getTargetMediaBitrateBps() {
        return targetMediaBitrateBps;
    }

    public void setTargetMediaBitrateBps(int targetMediaBitrateBps) {
        this.targetMediaBitrateBps = targetMediaBitrateBps;
    }

    public int getMediaBitrateBps() {
        return mediaBitrateBps;
    }

    public void setMediaBitrateBps(int mediaBitrateBps) {
        this.mediaBitrateBps = mediaBitrateBps;
    }

    public int getTotalBitrateBps() {
        return totalBitrateBps;
    }

    public void setTotalBitrateBps(int totalBitrateBps) {
        this.totalBitrateBps = totalBitrateBps;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getEncoderType() {
        return encoderType;
    }

    /**
     * Like the other setters, it assigns without validation.
     */
    public void setEncoderType(int encoderType) {
        this.encoderType = encoderType;
    }
}
