package io.agora.rtc;

import java.io.Serializable;

/**
 * What a screen sharing session captures: the screen (video) and the sound the device plays
 * (audio), each with its own parameters. It travels to the sharing service in the bind intent.
 */
public class ScreenCaptureParameters implements Serializable {
    public boolean captureVideo = true;
    public boolean captureAudio = false;
    public VideoCaptureParameters videoCaptureParameters = new VideoCaptureParameters();
    public AudioCaptureParameters audioCaptureParameters = new AudioCaptureParameters();

    public static class VideoCaptureParameters implements Serializable {
        /** 0 for the screen's own size. */
        public int width = 1280;
        public int height = 720;
        public int framerate = 15;
        /** 0 for the engine's standard bitrate. */
        public int bitrate = 0;
        /** 0 none, 1 motion, 2 details. */
        public int contentHint = 0;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VideoCaptureParameters)) return false;
            VideoCaptureParameters p = (VideoCaptureParameters) o;
            return width == p.width && height == p.height && framerate == p.framerate
                    && bitrate == p.bitrate && contentHint == p.contentHint;
        }

        @Override
        public int hashCode() {
            return ((((width * 31) + height) * 31 + framerate) * 31 + bitrate) * 31 + contentHint;
        }

        @Override
        public String toString() {
            return "VideoCaptureParameters{width=" + width + ", height=" + height + ", framerate=" + framerate
                    + ", bitrate=" + bitrate + ", contentHint=" + contentHint + "}";
        }
    }

    public static class AudioCaptureParameters implements Serializable {
        /** 0 to 100. */
        public int captureSignalVolume = 100;
        public int channels = 2;
        public int sampleRate = 16000;
        /** Whether the sound of this app is captured too. */
        public boolean allowCaptureCurrentApp = true;

        @Override
        public String toString() {
            return "AudioCaptureParameters{captureSignalVolume=" + captureSignalVolume + ", channels=" + channels
                    + ", sampleRate=" + sampleRate + ", allowCaptureCurrentApp=" + allowCaptureCurrentApp + "}";
        }
    }

    @Override
    public String toString() {
        return "ScreenCaptureParameters{captureVideo=" + captureVideo + ", captureAudio=" + captureAudio + ", "
                + videoCaptureParameters + ", " + audioCaptureParameters + "}";
    }
}
