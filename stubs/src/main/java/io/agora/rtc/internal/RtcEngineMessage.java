package io.agora.rtc.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the client engine's event message format (its native library is not here): the
 * records the engine sends with an event id to RtcEngineImpl.onEvent(int, byte[]). The stand-in
 * engine and the Java code that reads the events share this one format: little-endian ints,
 * shorts and doubles, a boolean as one byte, a string as a short byte count and its UTF-8 bytes.
 */
public class RtcEngineMessage {
    public abstract static class Marshallable {
        private ByteBuffer buffer;

        public byte[] marshall() {
            buffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            write();
            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        public void unmarshall(byte[] data) {
            buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            read();
        }

        protected abstract void write();

        protected abstract void read();

        protected void pushInt(int v) { buffer.putInt(v); }
        protected int popInt() { return buffer.getInt(); }
        protected void pushShort(short v) { buffer.putShort(v); }
        protected short popShort() { return buffer.getShort(); }
        protected void pushBool(boolean v) { buffer.put((byte) (v ? 1 : 0)); }
        protected boolean popBool() { return buffer.get() != 0; }
        protected void pushDouble(double v) { buffer.putDouble(v); }
        protected double popDouble() { return buffer.getDouble(); }

        protected void pushString(String v) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            buffer.putShort((short) bytes.length);
            buffer.put(bytes);
        }

        protected String popString() {
            byte[] bytes = new byte[buffer.getShort()];
            buffer.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** 101: an error. */
    public static class PError extends Marshallable {
        public int err;
        protected void write() { pushInt(err); }
        protected void read() { err = popInt(); }
    }

    /** 1002: the audio engine started the call with this codec. */
    public static class MediaCallParameters extends Marshallable {
        public String codec;
        protected void write() { pushString(codec); }
        protected void read() { codec = popString(); }
    }

    /** 1101: delay and loss of one user's audio or video transport. */
    public static class PMediaResTransportQuality extends Marshallable {
        public boolean isAudio;
        public int peer_uid;
        public short delay;
        public short lost;
        protected void write() { pushBool(isAudio); pushInt(peer_uid); pushShort(delay); pushShort(lost); }
        protected void read() { isAudio = popBool(); peer_uid = popInt(); delay = popShort(); lost = popShort(); }
    }

    /** 13001: joined (firstSuccess) or rejoined a channel. */
    public static class PMediaResJoinMedia extends Marshallable {
        public String channel;
        public int uid;
        public int elapsed;
        public boolean firstSuccess;
        protected void write() { pushString(channel); pushInt(uid); pushInt(elapsed); pushBool(firstSuccess); }
        protected void read() { channel = popString(); uid = popInt(); elapsed = popInt(); firstSuccess = popBool(); }
    }

    /** 13010: the periodic call statistics. */
    public static class PMediaResRtcStats extends Marshallable {
        public int txBytes;
        public int rxBytes;
        public double cpuAppUsage;
        protected void write() { pushInt(txBytes); pushInt(rxBytes); pushDouble(cpuAppUsage); }
        protected void read() { txBytes = popInt(); rxBytes = popInt(); cpuAppUsage = popDouble(); }
    }

    /** 14002: the first frame of a remote user's video was shown. */
    public static class PFirstRemoteVideoFrame extends Marshallable {
        public int uid;
        public int width;
        public int height;
        public int elapsed;
        protected void write() { pushInt(uid); pushInt(width); pushInt(height); pushInt(elapsed); }
        protected void read() { uid = popInt(); width = popInt(); height = popInt(); elapsed = popInt(); }
    }

    /** 14003: sent video bitrate and frame rate. */
    public static class PLocalVideoStat extends Marshallable {
        public int sentBitrate;
        public int sentFrameRate;
        protected void write() { pushInt(sentBitrate); pushInt(sentFrameRate); }
        protected void read() { sentBitrate = popInt(); sentFrameRate = popInt(); }
    }

    /** 14004: one remote user's received video. */
    public static class PRemoteVideoStat extends Marshallable {
        public int uid;
        public int delay;
        public int receivedBitrate;
        public int receivedFrameRate;
        protected void write() { pushInt(uid); pushInt(delay); pushInt(receivedBitrate); pushInt(receivedFrameRate); }
        protected void read() { uid = popInt(); delay = popInt(); receivedBitrate = popInt(); receivedFrameRate = popInt(); }
    }

    /** 14005: the first local video frame was shown. */
    public static class PFirstLocalVideoFrame extends Marshallable {
        public int width;
        public int height;
        public int elapsed;
        protected void write() { pushInt(width); pushInt(height); pushInt(elapsed); }
        protected void read() { width = popInt(); height = popInt(); elapsed = popInt(); }
    }
}
