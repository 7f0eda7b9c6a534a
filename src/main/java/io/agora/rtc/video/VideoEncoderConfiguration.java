package io.agora.rtc.video;

/**
 * The video encoder's settings: size, frame rate, bitrate and orientation mode.
 */
public class VideoEncoderConfiguration {
    public enum ORIENTATION_MODE {
        /** The encoder follows the frames' orientation. */
        ORIENTATION_MODE_ADAPTIVE(0);

        private final int value;

        ORIENTATION_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public VideoDimensions dimensions = new VideoDimensions(640, 360);
    public int frameRate = 15;
    /** 0 for the engine's standard bitrate. */
    public int bitrate = 0;
    public ORIENTATION_MODE orientationMode = ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
}
