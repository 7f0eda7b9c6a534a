package io.agora.rtc;

/**
 * The low stream of a simulcast track: its dimensions in pixels, bitrate in bps and frame rate.
 */
public class SimulcastStreamConfig {
    private int width;
    private int height;
    private int bitrate;
    private int framerate;

    public SimulcastStreamConfig(int width, int height, int bitrate, int framerate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFramerate() {
        return framerate;
    }
}
