package io.agora.rtc;

/**
 * Engine constants the client add-ons pass to the engine, and the states voice activity detection
 * reports.
 */
public class Constants {
    /**
     * Where an external audio source enters the engine's audio path.
     */
    public enum AudioExternalSourcePos {
        AUDIO_EXTERNAL_PLAYOUT_SOURCE(0),
        AUDIO_EXTERNAL_RECORD_SOURCE_PRE_PROCESS(1),
        AUDIO_EXTERNAL_RECORD_SOURCE_POST_PROCESS(2);

        private final int value;

        AudioExternalSourcePos(int value) {
            this.value = value;
        }

        public static int getValue(AudioExternalSourcePos pos) {
            return pos.value;
        }
    }

    /**
     * What voice activity detection says of a frame. START_SPEAKING and STOP_SPEAKING mark the one
     * frame where speech begins or ends; UNKNOWN is a frame the detector could not take.
     */
    public enum VadState {
        UNKNOWN(-1),
        NONE_SPEAKING(0),
        START_SPEAKING(1),
        SPEAKING(2),
        STOP_SPEAKING(3);

        public final int value;

        VadState(int value) {
            this.value = value;
        }
    }
}
