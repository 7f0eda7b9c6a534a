package standin.rtc;

/** 16-bit little-endian PCM arithmetic of the stand-in engine: volume scaling and level. */
final class Pcm {
    private Pcm() {
    }

    /** The first bytes of data with every sample scaled by volume percent (clipped). */
    static byte[] scaled(byte[] data, int bytes, int volume) {
        byte[] out = new byte[bytes];
        for (int i = 0; i + 1 < bytes; i += 2) {
            int sample = Math.max(-32768, Math.min(32767, (short) (data[i] & 0xff | data[i + 1] << 8) * volume / 100));
            out[i] = (byte) sample;
            out[i + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    /** Peak level on the engine's 0..255 scale. */
    static int level(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
        }
        return Math.min(255, peak / 128);
    }
}
